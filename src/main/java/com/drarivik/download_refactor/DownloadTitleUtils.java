package com.drarivik.download_refactor;

import android.text.TextUtils;

import java.io.File;

public class DownloadTitleUtils {

    /**
     * The file name of a path, "" for an empty path.
     */
    public static String getTitleFromPath(String path) {
        if (TextUtils.isEmpty(path)) {
            return "";
        }
        return new File(path).getName();
    }

    /**
     * True when dir (or dir/sub when sub is given) is a writable folder. A missing folder is made
     * when create is set. A null or empty dir throws.
     */
    public static boolean ensureDirectory(String dir, String sub, boolean create) throws DownloadException {
        if (TextUtils.isEmpty(dir)) {
            throw new DownloadException("No download folder");
        }
        File folder = sub == null ? new File(dir) : new File(dir, sub);
        if (!folder.exists() && !(create && folder.mkdirs())) {
            return false;
        }
        return folder.isDirectory() && folder.canWrite();
    }
}
