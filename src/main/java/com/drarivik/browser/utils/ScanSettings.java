package com.drarivik.browser.utils;

import com.drarivik.browser.model.impl.PrefSettingsModel;

/**
 * The download virus-scan switch.
 */
public class ScanSettings {
    /** Downloads are scanned while web protection is on. */
    public static boolean isScanDisabled() {
        return !PrefSettingsModel.getInstance().isWebProtection();
    }
}
