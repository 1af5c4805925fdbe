package com.appsflyer;

import android.app.Activity;

/**
 * Stand-in for the AppsFlyer install-attribution library (not on Maven Central), plain:
 * a(activity), the library's session report of an opened screen under its scrubbed name, does
 * nothing.
 */
public class AppsFlyerLib {
    public static void a(Activity activity) {
    }
}
