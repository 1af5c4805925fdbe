/*
 * Maps search engine display names to fixed numeric ids and sends statistics events when a setting
 * changes. getEngineId returns 13, the "General search" id, for any name not in the table,
 * including null, since containsKey(null) is false here. reportSetting sends its three integers as
 * strings under the keys item, item1 and state.
 */
package com.drarivik.toolkit;

import com.drarivik.browser.StatsReporter;

import java.util.HashMap;
import java.util.Map;

public class SearchEngineHelper {
    private static Map<String, Integer> engineIds = new HashMap<>();

    static {
        engineIds.put("Yahoo", 11);
        engineIds.put("Google", 12);
        engineIds.put("General search", 13);
        engineIds.put("Bing", 14);
        engineIds.put("YouTube", 15);
        engineIds.put("Amazon", 16);
        engineIds.put("Yandex", 17);
        engineIds.put("Baidu", 18);
        engineIds.put("DuckDuckGo", 19);
        engineIds.put("Naver", 20);
    }

    public static int getEngineId(String key) {
        return engineIds.containsKey(key) ? engineIds.get(key) : 13;
    }

    public static void reportSetting(int settingId, int itemId, int state) {
        HashMap<String, String> data = new HashMap<>();
        data.put("item", Integer.toString(settingId));
        data.put("item1", Integer.toString(itemId));
        data.put("state", Integer.toString(state));
        StatsReporter.reportEvent("armorfly_setting", data);
    }
}
