package com.drarivik.stats.report;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for the activity-report library com.drarivik.stats.report. The real library reports
 * the browser's active use to its service; this one counts it, in the "stats_report"
 * preferences: the main screen's creations and resumes and the time of the last one. It sends
 * nothing.
 */
public class ReportManager {
    private static ReportManager instance;
    private final SharedPreferences prefs;
    private boolean started;

    private ReportManager(Context context) {
        prefs = context.getSharedPreferences("stats_report", Context.MODE_PRIVATE);
    }

    public static synchronized ReportManager getInstance(Context context) {
        if (instance == null) {
            instance = new ReportManager(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return instance;
    }

    public synchronized boolean isStarted() {
        return started;
    }

    public synchronized void start() {
        started = true;
    }

    public void onActivityCreated() {
        count("created");
    }

    public void onActivityResumed() {
        count("resumed");
    }

    private void count(String what) {
        prefs.edit().putInt(what, prefs.getInt(what, 0) + 1)
                .putLong("last_active", System.currentTimeMillis()).apply();
    }
}
