package com.drarivik.browser.utils;

import android.content.Context;
import android.provider.Settings;

/**
 * The system's screen brightness.
 */
public class ScreenUtils2 {
    /** The system brightness setting, 0 to 255 (255 when it cannot be read). */
    public static int getSystemBrightness(Context context) {
        return Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 255);
    }
}
