/*
 * Checks how AlbumStorage moves the download folder when the lock setting changes, and where
 * StoragePaths puts external folders. The first test creates a folder holding one file and records
 * it in PrefSettingsModel as the download folder and in the folder list. It calls initStorage,
 * then turns the passcode lock on and off, calling switchLockStatus after each change. The move
 * runs off the test thread, so waitFor polls for the expected file.
 */
package com.drarivik.browser.privatealbum.utils;

import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.download_refactor.DownloadController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Setting a lock hides the download folders (a dot name and .nomedia); removing it shows them
 * again. The external folders are in the app's own package directory.
 */
@RunWith(RobolectricTestRunner.class)
public class AlbumStorageTest {

    /**
     * Polls up to 500 times at 20 ms, about 10 seconds, and returns without failing; a timeout
     * shows up in the assertions that follow.
     */
    private static void waitFor(File file, boolean exists) throws InterruptedException {
        for (int i = 0; i < 500 && file.exists() != exists; i++) {
            Thread.sleep(20);
        }
    }

    @Test
    public void lockChangeHidesAndShowsTheDownloadFolder() throws Exception {
        // What the browser's start does (AppStartupManager.initDownloader): the download rows
        // follow the moved folders.
        DownloadController.getInstance().init(RuntimeEnvironment.getApplication());
        File root = RuntimeEnvironment.getApplication().getCacheDir();
        File visible = new File(root, "MyDownloads");
        File hidden = new File(root, ".MyDownloads");
        visible.mkdirs();
        new File(visible, "a.jpg").createNewFile();
        PrefSettingsModel prefs = PrefSettingsModel.getInstance();
        prefs.saveDownloadFolder(visible.getPath());
        prefs.saveDownloadFolderList(new ArrayList<String>(Collections.singletonList(visible.getPath())));
        // initStorage is called after the folder settings are saved, so the settings are in place
        // when it runs.
        AlbumStorage.initStorage();

        prefs.savePasscode("1234");
        prefs.saveApplockUsePasscode(true);
        // With a passcode set and enabled, switchLockStatus renames MyDownloads to .MyDownloads,
        // carries a.jpg along and adds .nomedia inside.
        AlbumStorage.switchLockStatus();
        waitFor(new File(hidden, ".nomedia"), true);
        assertTrue(new File(hidden, "a.jpg").exists());
        assertTrue(new File(hidden, ".nomedia").exists());
        assertFalse(visible.exists());

        // Disabling the passcode and switching again restores the visible name and removes
        // .nomedia.
        prefs.saveApplockUsePasscode(false);
        AlbumStorage.switchLockStatus();
        waitFor(new File(visible, "a.jpg"), true);
        assertTrue(new File(visible, "a.jpg").exists());
        waitFor(new File(visible, ".nomedia"), false);
        assertFalse(new File(visible, ".nomedia").exists());
    }

    @Test
    public void externalFoldersAreInTheAppsPackageDirectory() {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        // Both paths end under Android/data/<package>/files and differ only by the leading dot of
        // the last segment.
        assertTrue(StoragePaths.getExternalDownloadPath().endsWith("/Android/data/" + pkg + "/files/Download"));
        assertTrue(StoragePaths.getExternalHiddenDownloadPath().endsWith("/Android/data/" + pkg + "/files/.Download"));
    }
}
