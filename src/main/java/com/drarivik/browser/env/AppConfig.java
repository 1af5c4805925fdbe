/*
 * Holds process-wide constants and flags for the app. The three build flags are fixed to true in
 * the static initializer, which runs once when the class is first loaded.
 */
package com.drarivik.browser.env;

import com.drarivik.browser.BrowserEngine;
import com.drarivik.browser.KApplication;

public class AppConfig {
	/**
	 * Read during class loading, so the KApplication instance must already exist when any member
	 * of AppConfig is first touched.
	 */
	public static final String packageName = KApplication.getInstance().getPackageName();
	public static int launchCount = 0;
	public static final String[] browserPackages = {"com.android.browser", "com.google.android.browser" };
	public static final boolean isPremium;
	public static final boolean isTestBuild;
	public static final boolean isCrashReportEnabled;

	static {
		isPremium = true;
		isTestBuild = true;
		isCrashReportEnabled = true;
		BrowserEngine.getAppContext();
	}
}
