/*
 * Holds one static setup call that gives UpdateManagerNew a callback for the "uas" key.
 */
package com.drarivik.browser.maintenance;

import com.drarivik.browser.BrowserEngine;
import com.drarivik.browser.model.impl.manager.UpdateManagerNew;
import com.drarivik.browser.utils.AppRuntimeUtils;
import com.drarivik.browser.utils.DeviceUtils;

import java.io.File;

/**
 * Registers an updater for "uas" that deletes the cached "uas" directory.
 */
public final class UasCacheCleaner {
    public static void registerCleanup() {
        UpdateManagerNew.registerUpdater("uas", new UpdateManagerNew.IUpdater() {
            @Override
            public void onUpdate(String macVer) {
                // macVer is ignored, and when no external directory is available nothing is
                // deleted.
                File externalAuxdir = DeviceUtils.getExternalDir(BrowserEngine.getAppContext());
                if (externalAuxdir != null) {
                    AppRuntimeUtils.deleteRecursively(externalAuxdir.getAbsolutePath() + "/uas");
                }
                // The stored "uas" version is removed even when no directory was found.
                UpdateManagerNew.removeVersion("uas");
            }
        });
    }
}
