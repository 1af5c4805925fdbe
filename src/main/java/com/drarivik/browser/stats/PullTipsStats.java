/*
 * Reports a pull-tips action code as one event, tagging every report with the fixed version "1".
 */
package com.drarivik.browser.stats;

import com.drarivik.browser.StatsReporter;

import java.util.HashMap;

public class PullTipsStats {
    public static void reportPullTips(int action) {
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("action", Integer.toString(action));
        data.put("version", "1");
        StatsReporter.reportEvent("armorfly_browsing_pull_tips", data);
    }
}
