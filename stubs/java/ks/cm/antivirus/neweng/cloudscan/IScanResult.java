package ks.cm.antivirus.neweng.cloudscan;

/**
 * Stand-in for the outside cloud-scan engine's answer for one package.
 */
public interface IScanResult {
    String getPackageName();

    String getFilePath();

    boolean isPending();

    int getResultCode();

    int getScanType();

    String getFileSign();

    String getVirusName();

    String getBehavior();
}
