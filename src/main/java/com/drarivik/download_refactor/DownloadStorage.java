package com.drarivik.download_refactor;

import android.content.Context;

import java.io.File;

/**
 * Free-space check for the folder a download writes to.
 */
public class DownloadStorage {
    private final Context context;

    public DownloadStorage(Context context) {
        this.context = context;
    }

    /**
     * True when the folder holding filePath has room for the given number of bytes.
     */
    public boolean hasSpace(String filePath, long bytes) {
        if (filePath == null || bytes <= 0) {
            return true;
        }
        File dir = new File(filePath).getParentFile();
        if (dir == null || !dir.exists()) {
            return true;
        }
        return PathUtil.getAvailableSize(dir.getPath()) > bytes;
    }
}
