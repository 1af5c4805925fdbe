/*
 * Keeps the crash library's feedback counts and times in the private "crash_prefs" preferences of
 * the running application, and works out when the process started. Every call looks the
 * preferences up again through KApplication.getInstance().
 */
package com.cmcm.crash.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Process;
import android.os.SystemClock;

import com.drarivik.browser.KApplication;

/**
 * The crash library's times and counts, in the "crash_prefs" preferences.
 */
public class CrashPrefs {

    private static SharedPreferences prefs() {
        return KApplication.getInstance().getSharedPreferences("crash_prefs", Context.MODE_PRIVATE);
    }

    /** When this process started, in ms since the epoch. */
    public static long getAppStartTime() {
        // Subtracts the process's uptime from the wall clock: at 1,000,000 ms now, with 50,000 ms
        // since boot and the process started 20,000 ms after boot, the result is 970,000.
        return System.currentTimeMillis() - (SystemClock.elapsedRealtime() - Process.getStartElapsedRealtime());
    }

    public static int getLastBugFeedCount() {
        // 0 when no count has been stored yet.
        return prefs().getInt("last_bug_feed_count", 0);
    }

    public static void setLastBugFeedCount(int count) {
        prefs().edit().putInt("last_bug_feed_count", count).apply();
    }

    public static long getLastBugFeedTime() {
        return prefs().getLong("last_bug_feed_time", 0L);
    }

    public static void setLastBugFeedTime(long time) {
        prefs().edit().putLong("last_bug_feed_time", time).apply();
    }

    public static long getLastCrashFeedbackTime() {
        return prefs().getLong("last_crash_feedback_time", 0L);
    }

    public static void setLastCrashFeedbackTime(long time) {
        prefs().edit().putLong("last_crash_feedback_time", time).apply();
    }

    /** Written at once: it is called while the process crashes. */
    public static void saveRecentCrashTime(long time) {
        prefs().edit().putLong("recent_crash_time", time).commit();
    }
}
