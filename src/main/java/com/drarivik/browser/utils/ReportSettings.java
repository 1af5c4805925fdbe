/*
 * Reads the upload settings from one private preferences file held by a single shared instance,
 * built on the first getInstance call from the application context when there is one. Only the
 * launch count is written here; the switch defaults to on and both window ends to 0.
 */
package com.drarivik.browser.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Behaviour-log upload settings ("report_settings" preferences): the switch, the time window it
 * applies to (0 = open) and the launches counted since the last upload.
 */
public class ReportSettings {
    private static ReportSettings instance;
    private final SharedPreferences prefs;

    private ReportSettings(Context context) {
        prefs = context.getSharedPreferences("report_settings", Context.MODE_PRIVATE);
    }

    public static synchronized ReportSettings getInstance(Context context) {
        if (instance == null) {
            // Keeping the application context instead of an activity stops the static field from
            // holding that activity alive.
            instance = new ReportSettings(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return instance;
    }

    public boolean isReportEnabled() {
        return prefs.getBoolean("report_enabled", true);
    }

    public long getStartTime() {
        return prefs.getLong("start_time", 0L);
    }

    public long getEndTime() {
        return prefs.getLong("end_time", 0L);
    }

    public int getLaunchCount() {
        return prefs.getInt("launch_count", 0);
    }

    public void setLaunchCount(int count) {
        // apply updates memory at once and writes the file later, so a following read already sees
        // count.
        prefs.edit().putInt("launch_count", count).apply();
    }
}
