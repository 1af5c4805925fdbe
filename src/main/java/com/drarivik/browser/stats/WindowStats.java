/*
 * Reports a window event carrying its window type, the action taken and the method that triggered
 * it, each as a decimal string.
 */
package com.drarivik.browser.stats;

import com.drarivik.browser.StatsReporter;

import java.util.HashMap;

public class WindowStats {

    public static void reportWindow(int windowtype, int action, int triggermethod) {
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("windowtype", Integer.toString(windowtype));
        data.put("action", Integer.toString(action));
        data.put("triggermethod", Integer.toString(triggermethod));
        StatsReporter.reportEvent("armorfly_browsing_window", data);
    }
}
