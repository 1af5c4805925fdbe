/*
 * Sends one browsing-password statistics event through StatsReporter, carrying the given page and
 * action as named parameters.
 */
package com.drarivik.browser.password;

import com.drarivik.browser.StatsReporter;

import java.util.HashMap;

public class PasswordStats {
	static public void report(String page, String action){
		HashMap<String, String> map = new HashMap<String, String>();
        map.put("page", page);
        map.put("action", action);
        StatsReporter.reportEvent("armorfly_browsing_password", map);
	}
}
