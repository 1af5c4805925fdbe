package com.drarivik.browser.model.impl;

import android.content.Context;
import android.text.TextUtils;

import com.drarivik.browser.privatealbum.utils.AlbumStorage;

import java.io.File;

/**
 * Where downloads may be written: resolveSavePath picks the folder a download goes to, hasAccess
 * tells whether the app can read and write a path.
 */
public class FileAccessChecker {

    /**
     * path itself when it is a folder the app can write to or create; otherwise the folder chosen
     * in the download settings; otherwise the album's download folder.
     */
    public static String resolveSavePath(String path) {
        if (isWritableFolder(path)) {
            return path;
        }
        String chosen = PrefSettingsModel.getInstance().getDownloadFilePath();
        if (isWritableFolder(chosen)) {
            return chosen;
        }
        return AlbumStorage.getStorageDir();
    }

    public static boolean hasAccess(Context context, String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        File file = new File(path);
        return file.exists() && file.canRead() && file.canWrite();
    }

    private static boolean isWritableFolder(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        File dir = new File(path);
        return dir.isDirectory() ? dir.canWrite() : dir.mkdirs();
    }
}
