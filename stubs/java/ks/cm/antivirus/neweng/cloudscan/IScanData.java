package ks.cm.antivirus.neweng.cloudscan;

/**
 * Stand-in for the outside cloud-scan engine's query item: one installed package.
 */
public interface IScanData {
    String getPackageName();

    String getFilePath();

    String getMd5();
}
