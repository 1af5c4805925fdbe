/*
 * Builds folder paths for downloads and the private album as plain strings, by adding a fixed
 * folder name to a storage root from PathUtil.getStoragePath. No directory is created here. Each
 * folder has a dot-prefixed twin, for example Download and .Download, or privatealbum and
 * .privatealbum.
 */
package com.drarivik.browser.privatealbum.utils;

import com.drarivik.browser.BrowserEngine;
import com.drarivik.download_refactor.PathUtil;

import java.io.File;

public class StoragePaths {

    public static String getHiddenDownloadPath() {
        return PathUtil.getStoragePath(BrowserEngine.getAppContext(), true) + File.separator + ".Download";
    }

    /**
     * The external variants use the other root and the app's own package directory under Android/data.
     */
    public static String getExternalHiddenDownloadPath() {
        // Unlike the other paths, this one uses literal "/" separators and nests the folder under
        // the package name, for example <root>/Android/data/<package>/files/.Download.
        return PathUtil.getStoragePath(BrowserEngine.getAppContext(), false)
                + "/Android/data/" + BrowserEngine.getAppContext().getPackageName() + "/files/.Download";
    }

    public static String getPrivateAlbumHiddenPath() {
        return PathUtil.getStoragePath(BrowserEngine.getAppContext(), true)
                + File.separator + ".privatealbum";
    }

    public static String getDownloadPath() {
        return PathUtil.getStoragePath(BrowserEngine.getAppContext(), true) + File.separator + "Download";
    }

    public static String getExternalDownloadPath() {
        return PathUtil.getStoragePath(BrowserEngine.getAppContext(), false)
                + "/Android/data/" + BrowserEngine.getAppContext().getPackageName() + "/files/Download";
    }

    /**
     * Uses the same root as getPrivateAlbumHiddenPath, differing only in the leading dot.
     */
    public static String getPrivateAlbumPath() {
        return PathUtil.getStoragePath(BrowserEngine.getAppContext(), true)
                + File.separator + "privatealbum";
    }
}
