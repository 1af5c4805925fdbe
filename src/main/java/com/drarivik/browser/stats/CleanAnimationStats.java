/*
 * Sends a single event carrying the given clean-animation type number as its types field, with no
 * other fields.
 */
package com.drarivik.browser.stats;

import com.drarivik.browser.StatsReporter;

import java.util.HashMap;

/**
 * report clean animation
 */
public class CleanAnimationStats {

    public static void reportCleanAnimation(int types) {
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("types", String.valueOf(types));
        StatsReporter.reportEvent("armorfly_browsing_clean_animation", data);
    }
}
