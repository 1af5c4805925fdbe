/*
 * Gives the download code named settings and passes each read and write on to the
 * PrefSettingsModel singleton. The singleton is looked up on every call, and this class keeps no
 * state apart from its own instance.
 */
package com.drarivik.browser.model.impl;

/**
 * The download and album settings of the download code, kept in PrefSettingsModel: the badges are
 * the toolbar reminders and the newest paths are the latest download names.
 */
public class BrowserSettings {

    private static BrowserSettings instance;

    /**
     * Created on first call; synchronized so that two threads cannot each create an instance.
     */
    public static synchronized BrowserSettings getInstance() {
        if (instance == null) {
            instance = new BrowserSettings();
        }
        return instance;
    }

    private PrefSettingsModel prefs() {
        return PrefSettingsModel.getInstance();
    }

    public boolean isUploadAllowed() {
        // Upload is allowed exactly when isJoinUe is true; there is no separate upload key.
        return prefs().isJoinUe();
    }

    public boolean isAutoDownloadEnabled() {
        // Defaults to true when the key has never been written.
        return prefs().getPrefBool("auto_download_enabled", true);
    }

    public boolean isAlbumBadgeSuppressed() {
        // Defaults to false when the key is absent.
        return prefs().getPrefBool("album_badge_suppressed", false);
    }

    public void setAlbumBadge(boolean show) {
        // The album badge is stored as the toolbar menu reminder.
        prefs().saveToolbarMenuHasRemind(show);
    }

    public void setPicBadge(boolean show) {
        prefs().saveToolbarImageHasRemind(show);
    }

    public void setVideoBadge(boolean show) {
        prefs().saveToolbarVideoHasRemind(show);
    }

    public void setFileBadge(boolean show) {
        // The file badge is stored as the toolbar download reminder.
        prefs().saveToolbarDownloadHasRemind(show);
    }

    public String getNewPicPath() {
        return prefs().getLatestDownloadImageName();
    }

    public void setNewPicPath(String path) {
        prefs().saveLatestDownloadImageName(path);
    }

    public String getNewVideoPath() {
        return prefs().getLatestDownloadVideoName();
    }

    public void setNewVideoPath(String path) {
        prefs().saveLatestDownloadVideoName(path);
    }

    public String getNewFilePath() {
        return prefs().getLatestDownloadFileName();
    }

    public void setNewFilePath(String path) {
        prefs().saveLatestDownloadFileName(path);
    }

    /**
     * The finished sniffed download joins the list the rating prompt counts.
     */
    public void setLastDownloadedFileName(String fileName) {
        // Adds the name to a list rather than replacing a single stored value.
        prefs().addVideoDownloadName(fileName);
    }
}
