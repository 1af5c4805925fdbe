package nativesdk.ad.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the ad SDK's settings helper (nativesdk.ad.common.utils.SdkUtils, not published):
 * the app key given to AdSdk.load, kept in the SDK's preferences, and a session id per process.
 * No category interests or test devices are known.
 */
public class SdkUtils {
    private static final String PREF = "sdk_preference";
    private static String sessionId;

    static void setAppId(Context context, String appId) {
        prefs(context).edit().putString("app_id", appId).apply();
    }

    public static String getAppId(Context context) {
        return prefs(context).getString("app_id", null);
    }

    public static List<String> getCategories(Context context) {
        return new ArrayList<String>();
    }

    public static List<String> getTestDevices(Context context) {
        return new ArrayList<String>();
    }

    public static synchronized String getSessionId(Context context) {
        if (sessionId == null) {
            sessionId = UUID.randomUUID().toString();
        }
        return sessionId;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }
}
