package com.alterel.security.util;

import android.os.SystemProperties;
import android.text.TextUtils;

/**
 * MIUI (Xiaomi's Android) detection.
 */
public class MiuiCommonHelper {
    /** True on MIUI, which sets the system property ro.miui.ui.version.name. */
    public static boolean isMiui() {
        return !TextUtils.isEmpty(SystemProperties.get("ro.miui.ui.version.name", ""));
    }
}
