/*
 * Caches MD5 hex strings for files and for lowercased text behind one lazily created singleton
 * whose methods are synchronized. File entries are keyed by path and redone when the file's
 * modification time moves forward. File hashes come from the native AntiVirusFunc; if its library
 * fails to load, every file lookup returns null.
 */
package ks.cm.antivirus.neweng;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.hoi.antivirus.AntiVirusFunc;

import java.io.File;
import java.util.Map;

import ks.cm.antivirus.pkgutil.Md5Util;

/**
 * 文件及文本MD5缓存
 */
public class HashCache {
    private static HashCache instance;

    private static AntiVirusFunc antiVirus;

    private final Map<String, HashEntry> entries;
    private final Map<String, String> md5Cache;

    private HashCache() {
        entries = new ArrayMap<String, HashEntry>();
        md5Cache = new ArrayMap<String, String>();

        try {
            // An UnsatisfiedLinkError is caught so text hashing still works; antiVirus then stays
            // null.
            antiVirus = new AntiVirusFunc();
        } catch (UnsatisfiedLinkError e1) {
            e1.printStackTrace();
        }
    }

    public static synchronized HashCache getInstance() {
        if (null == instance) {
            instance = new HashCache();
        }

        return instance;
    }

    private class HashEntry {
        private String md5;
        private long lastModified;
    }

    /**
     * File.lastModified returns 0 for a missing file, so a missing path looks never modified.
     */
    private long getFileTime(String path) {
        long lastModified = 0;
        try {
            File file = new File(path);
            lastModified = file.lastModified();
        } catch (Exception e) {
            // ignore
        }
        return lastModified;
    }

    /**
     * 获取文件MD5.<br>
     * 1. 参数为文件路径<br>
     * 2. 可能返回null
     *
     */
    synchronized String getFileMd5(String arg) {
        if (TextUtils.isEmpty(arg)) {
            return null;
        }

        // 尝试从缓存中读取
        boolean needUpdate = false;
        HashEntry entry = entries.get(arg);

        long lastModified = getFileTime(arg);
        // A new hash is computed when there is no entry, the stored hash is empty, or the file is
        // newer than the stored time. For example, an entry stored at time 1000 is reused at 1000
        // but recomputed at 2000, while a file whose time moved back keeps its old hash.
        if (null == entry
                || TextUtils.isEmpty(entry.md5)
                || entry.lastModified < lastModified) {
            entry = new HashEntry();
            if (antiVirus != null) {
                entry.md5 = antiVirus.calcHashMd5(arg);
            }
            entry.lastModified = lastModified;
            needUpdate = true;
        }

        // 校验
        if (TextUtils.isEmpty(entry.md5) || entry.md5.length() != 32)  {
            return null;
        }

        if (needUpdate) {
            entries.put(arg, entry);
        }
        return entry.md5;
    }

    /**
     * 获取文本MD5.<br>
     * 1. 无效时返回空字符串
     */
    public synchronized String getTextMd5(String text) {
        if (TextUtils.isEmpty(text)) {
            return "";
        }
        // Lowercasing first makes "ABC" and "abc" share one entry and one hash.
        text = text.toLowerCase();
        // 尝试从缓存中读取, 补充
        String md5 = md5Cache.get(text);
        boolean needUpdate = false;

        if (TextUtils.isEmpty(md5)) {
            md5 = Md5Util.hashString(text);
            needUpdate = true;
        }

        // 校验
        if (TextUtils.isEmpty(md5) || md5.length() != 32) {
            md5 = "";
            return md5;
        }

        if (needUpdate) {
            // Entries are never removed from either map.
            md5Cache.put(text, md5);
        }
        return md5;
    }

}
