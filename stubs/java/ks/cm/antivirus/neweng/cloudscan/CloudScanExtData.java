package ks.cm.antivirus.neweng.cloudscan;

/**
 * Stand-in for the outside cloud-scan engine's extra request data.
 */
public class CloudScanExtData {
    public String installValue;
    public long startTime;
}
