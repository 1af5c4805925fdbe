package ks.cm.antivirus.neweng.cloudscan;

/**
 * Stand-in for the outside cloud-scan engine's answer. Status: 1 safe, 2 unknown, 3 malicious.
 */
public class ScanResult implements IScanResult {
    public static final int STATUS_SAFE = 1;
    public static final int STATUS_UNKNOWN = 2;
    public static final int STATUS_MALICIOUS = 3;

    private final IScanData data;
    private final int status;
    private final int scanType;
    private final String virusName;

    public ScanResult(IScanData data, int status, int scanType, String virusName) {
        this.data = data;
        this.status = status;
        this.scanType = scanType;
        this.virusName = virusName;
    }

    public int getStatus() {
        return status;
    }

    @Override
    public String getPackageName() {
        return data.getPackageName();
    }

    @Override
    public String getFilePath() {
        return data.getFilePath();
    }

    @Override
    public boolean isPending() {
        return false;
    }

    @Override
    public int getResultCode() {
        return 0;
    }

    @Override
    public int getScanType() {
        return scanType;
    }

    @Override
    public String getFileSign() {
        return data.getMd5();
    }

    @Override
    public String getVirusName() {
        return virusName;
    }

    @Override
    public String getBehavior() {
        return null;
    }
}
