package nativesdk.ad.common.common.support;

import android.util.Log;

import nativesdk.ad.common.SdkConfig;

/**
 * Stand-in for the ad SDK's log helper (nativesdk.ad.common.common.support.Logger, not published):
 * writes to logcat under the tag "AdSdk"; debug lines only while SdkConfig.DEBUG_ENABLED is set.
 */
public class Logger {
    private static final String TAG = "AdSdk";

    public static boolean isDebugEnabled() {
        return SdkConfig.DEBUG_ENABLED;
    }

    public static void debug(String msg) {
        if (isDebugEnabled()) {
            Log.d(TAG, msg);
        }
    }

    public static void debug(String tag, String msg) {
        if (isDebugEnabled()) {
            Log.d(TAG, tag + " " + msg);
        }
    }

    public static void error(String msg) {
        Log.e(TAG, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(TAG, tag + " " + msg);
    }

    public static void w(String msg) {
        Log.w(TAG, msg);
    }
}
