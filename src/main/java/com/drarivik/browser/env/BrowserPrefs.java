/*
 * Wraps the private "KBrowser" SharedPreferences file with typed accessors for launch, crash, tab
 * and first-use state; init must run before any other call. Every write goes through apply, which
 * returns before the change reaches disk. The first-launch answer is cached in memory for the rest
 * of the process.
 */
package com.drarivik.browser.env;

import android.content.Context;
import android.content.SharedPreferences;

import com.drarivik.browser.model.impl.PrefSettingsModel;

import java.util.Date;

public class BrowserPrefs {
	private static SharedPreferences prefs;
	/**
	 * -1 means not yet read, 1 means first launch and 0 means not first launch; markLaunch forces
	 * 0 without rereading the stored flag.
	 */
	private static int launchState = -1;
	public static boolean menuBarEnabled = true;
	public static int crashThreshold = 3;

	public static int getMaxTabValue() {
		return 65535;
	}
	public static void setTabType(int value) {
		putInt("tab_type", value);
	}
	public static void setLastCrashTime(long value) {
		putLong("last_crash_time", value);
	}
	public static void init(Context context) {
		prefs = context.getSharedPreferences("KBrowser", Context.MODE_PRIVATE);
	}
	public static void putInt(String k, int v) {
		prefs.edit().putInt(k, v).apply();
	}
	public static void putLong(String k, long v) {
		prefs.edit().putLong(k, v).apply();
	}
	public static void putBoolean(String k, boolean v) {
		prefs.edit().putBoolean(k, v).apply();
	}
	public static void setFirstEditQuickAccess(boolean value) {
		putBoolean("first_edit_quick_access", value);
	}
	public static void markLaunch(boolean lunchOnly, boolean markTime) {
		if (lunchOnly) {
			launchState = 0;
		} else {
			// Persisting launch=false makes later processes see a non-first launch; the lunchOnly
			// branch changes only the in-memory state for this process.
			putBoolean("launch", false);
			if (markTime) {
				putLong("first_lunch_time", System.currentTimeMillis());
			}
			launchState = 0;
		}
	}
	public static void setCrashCount(int value) {
		putInt("crash_count", value);
	}
	public static void setFirstLoadVideo(boolean value) {
		putBoolean("first_load_video", value);
	}
	public static boolean isFirstEditQuickAccess() {
		return prefs.getBoolean("first_edit_quick_access", true);
	}
	public static void setRestoreTabCount(int value) {
		putInt("restore_tab_count", value);
	}
	public static boolean isFirstLaunch() {
		if (launchState == -1) {
			launchState = prefs.getBoolean("launch", true) ? 1 : 0;
		}
		// Every call that finds a first launch sets the video scan flag again, not just the first
		// call.
		if (launchState == 1) {
			PrefSettingsModel.getInstance().saveNeedFirstScanVideos(true);
		}
		return launchState == 1;
	}
	public static boolean isAgreementAccepted() {
		return prefs.getBoolean("aggrement", false);
	}
	public static void setAgreementAccepted() {
		putBoolean("aggrement", true);
	}
	public static boolean isFirstLoadVideo() {
		return prefs.getBoolean("first_load_video", true);
	}
	public static int getTabType() {
		return prefs.getInt("tab_type", 0);
	}
	public static boolean hasSavedTabs() {
		return getTabType() != 0;
	}
	public static long getLastCrashTime() {
		return prefs.getLong("last_crash_time", 0);
	}
	public static int getCrashCount() {
		return prefs.getInt("crash_count", 0);
	}
	public static int getRestoreTabCount() {
		return prefs.getInt("restore_tab_count", 0);
	}
	public static boolean checkFirstShowMenuBar() {
		// Returns true only on the first call for this preferences file, because the flag is
		// stored as soon as it is found unset.
		boolean first = !prefs.getBoolean("browser_first_show_menu_bar", false);
		if (first) {
			putBoolean("browser_first_show_menu_bar", true);
		}
		return first;
	}
	public static void recordDailyLaunch() {
		putLong("daily_first_launch_time", System.currentTimeMillis());
	}
	@SuppressWarnings("deprecation")
	public static boolean isNewDay() {
		long timeLunch = prefs.getLong("daily_first_launch_time", 0);
		Date dateLast = new Date(timeLunch);
		Date dateNow = new Date(System.currentTimeMillis());
		// Compares calendar fields in the default time zone; with no stored time, 0 maps to the
		// epoch, whose date differs from today, so a new day is reported.
		return (dateNow.getYear() != dateLast.getYear() || dateNow.getMonth() != dateLast.getMonth() || dateNow.getDate() != dateLast.getDate());
	}
}
