package ks.cm.antivirus.neweng.cloudscan;

/**
 * Stand-in for the outside cloud-scan engine's plain query item.
 */
public class SimpleScanData implements IScanData {
    private final String filePath;
    private final String md5;
    private final String packageName;

    public SimpleScanData(String filePath, String md5, String packageName) {
        this.filePath = filePath;
        this.md5 = md5;
        this.packageName = packageName;
    }

    @Override
    public String getPackageName() {
        return packageName;
    }

    @Override
    public String getFilePath() {
        return filePath;
    }

    @Override
    public String getMd5() {
        return md5;
    }
}
