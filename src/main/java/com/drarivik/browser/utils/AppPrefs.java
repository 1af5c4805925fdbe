package com.drarivik.browser.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Crash-report state kept in the "app_prefs" preferences: the device id the reports carry, the
 * version that last reported, and whether the last run crashed.
 */
public class AppPrefs {
    private static AppPrefs instance;
    private final SharedPreferences prefs;

    private AppPrefs(Context context) {
        prefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
    }

    public static synchronized AppPrefs get(Context context) {
        if (instance == null) {
            instance = new AppPrefs(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return instance;
    }

    /** The saved id, or "" when none has been saved. */
    public String getImei() {
        return prefs.getString("imei", "");
    }

    public void saveImei(String id) {
        prefs.edit().putString("imei", id).apply();
    }

    /** The version code recorded as last run, or "" when none is. */
    public String getLastVersion() {
        return prefs.getString("last_version", "");
    }

    /** Written at once: the process is about to die. */
    public void setCrashFlag(boolean crashed) {
        prefs.edit().putBoolean("crash_flag", crashed).commit();
    }
}
