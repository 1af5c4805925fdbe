package com.alterel.security.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

/**
 * Device identity.
 */
public class DeviceUtils {
    /** The device's ANDROID_ID, or "" when it cannot be read. */
    public static String GetAndroidID(Context context) {
        try {
            String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            return id == null ? "" : id;
        } catch (RuntimeException e) {
            return "";
        }
    }

    /** True on devices made by Samsung. */
    public static boolean isSumsung() {
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
    }
}
