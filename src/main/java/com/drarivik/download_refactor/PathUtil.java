package com.drarivik.download_refactor;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.support.v4.content.ContextCompat;

import com.drarivik.browser.BrowserEngine;
import com.drarivik.browser.privatealbum.utils.AlbumStorage;

import java.io.File;

/**
 * Storage roots and their sizes.
 */
public class PathUtil {

    /**
     * The root of the primary storage (true) or of the removable one (false); "" when there is none.
     */
    public static String getStoragePath(Context context, boolean primary) {
        if (primary) {
            File root = Environment.getExternalStorageDirectory();
            return root == null ? "" : root.getPath();
        }
        File[] dirs = ContextCompat.getExternalFilesDirs(context, null);
        if (dirs != null && dirs.length > 1 && dirs[1] != null) {
            String path = dirs[1].getPath();
            int index = path.indexOf("/Android/data/");
            return index > 0 ? path.substring(0, index) : path;
        }
        return "";
    }

    public static long getTotalSize(String path) {
        try {
            StatFs stat = new StatFs(path);
            return (long) stat.getBlockSize() * stat.getBlockCount();
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }

    /**
     * Bytes free for this app under path, 0 when the path cannot be read.
     */
    public static long getAvailableSize(String path) {
        try {
            StatFs stat = new StatFs(path);
            return (long) stat.getBlockSize() * stat.getAvailableBlocks();
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }

    /** Where new photos are saved: the album's folder. */
    public static String getPhotoDir() {
        return AlbumStorage.getStorageDir();
    }

    /** Where video thumbnails are kept, hidden from the media scanner. */
    public static String getMediaDir() {
        Context context = BrowserEngine.getAppContext();
        return getStoragePath(context, true) + "/Android/data/" + context.getPackageName() + "/thumb";
    }

    /**
     * Lets the media scanner pick up a finished download.
     */
    public static void onFileDownloaded(Context context, String path) {
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(path))));
    }
}
