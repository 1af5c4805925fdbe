package com.drarivik.browser.stats;

import com.drarivik.browser.StatsReporter;

import java.util.HashMap;

/**
 * 菜单项点击统计
 */
public class MenuClickStats {
    /**
     * value is 1 when the item turns a mode on or adds, 2 when it turns it off or removes, and 0
     * for items without a state.
     */
    public static void report(int action, int value) {
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("action", Integer.toString(action));
        data.put("value", Integer.toString(value));
        StatsReporter.reportEvent("armorfly_menu_click", data);
    }
}
