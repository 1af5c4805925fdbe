package com.drarivik.download_refactor;

import java.io.File;

public class DownloadFileUtils {

    /**
     * Makes the folder one level at a time, for storage where mkdirs of the whole path fails.
     */
    public static boolean makeDirs(File dir) {
        if (dir.exists()) {
            return dir.isDirectory();
        }
        File parent = dir.getParentFile();
        if (parent != null && !makeDirs(parent)) {
            return false;
        }
        return dir.mkdir() || dir.isDirectory();
    }
}
