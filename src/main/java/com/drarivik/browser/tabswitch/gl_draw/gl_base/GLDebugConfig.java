package com.drarivik.browser.tabswitch.gl_draw.gl_base;

import android.util.Log;

/**
 * Debug switches of the tab switcher. Timing toasts are on when the log tag "GLTabSwitch" is
 * loggable at DEBUG (adb shell setprop log.tag.GLTabSwitch DEBUG).
 */
public class GLDebugConfig {
    private static GLDebugConfig instance;

    public static synchronized GLDebugConfig getInstance() {
        if (instance == null) {
            instance = new GLDebugConfig();
        }
        return instance;
    }

    public boolean isTimingEnabled() {
        return Log.isLoggable("GLTabSwitch", Log.DEBUG);
    }
}
