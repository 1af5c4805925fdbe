/*
 * Sends a tab page event whose only field is the caller's action code, turned into a decimal
 * string.
 */
package com.drarivik.browser.stats;

import com.drarivik.browser.StatsReporter;

import java.util.HashMap;

public class TabPageStats {
    public static void reportTabPage(int action) {
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("action", Integer.toString(action));

        StatsReporter.reportEvent("armorfly_tab_page", data);
    }
}
