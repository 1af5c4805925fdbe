/*
 * Resolves a file path to its MD5 through the shared HashCache, as the single IQuery instance.
 */
package ks.cm.antivirus.neweng;

/**
 * 扫描引擎MD5查询类
 */
public class ScanQuery implements ScanInterface.IQuery {

    private final HashCache	hashCache;

    private ScanQuery() {
        hashCache = HashCache.getInstance();
    }

    /**
     * 获取引擎单实例
     */
    public static ScanQuery getInstance() {
        return InstanceHolder.INSTANCE;
    }
    @Override
    public String resolve(String key) {
        return hashCache.getFileMd5(key);
    }

    /**
     * Class initialization runs once, so the instance is built on the first getInstance call.
     */
    private static class InstanceHolder {
        private static final ScanQuery INSTANCE = new ScanQuery();
    }
}
