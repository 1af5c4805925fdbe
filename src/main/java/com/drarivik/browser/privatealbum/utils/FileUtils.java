package com.drarivik.browser.privatealbum.utils;

import android.text.TextUtils;

import java.io.File;

public class FileUtils {

    /**
     * Deletes the file at the path; a null, empty or missing path gives false.
     */
    public static boolean deleteFile(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        File file = new File(path);
        return file.exists() && file.delete();
    }
}
