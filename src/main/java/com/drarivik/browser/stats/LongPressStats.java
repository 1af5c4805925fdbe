/*
 * Reports one long-press event carrying the given type and action numbers as decimal strings, with
 * no other fields.
 */
package com.drarivik.browser.stats;

import com.drarivik.browser.StatsReporter;

import java.util.HashMap;

public class LongPressStats {
    public static void reportLongPress(int types, int action) {
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("types", Integer.toString(types));
        data.put("action", Integer.toString(action));
        StatsReporter.reportEvent("armorfly_long_press", data);
    }
}
