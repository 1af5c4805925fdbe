/*
 * Reports a file count for one type code. The name field is always empty and the version is fixed
 * at 2.
 */
package com.drarivik.browser.stats;

import com.drarivik.browser.StatsReporter;

import java.util.HashMap;

public class FileNumStats {
    public static void reportFileNum(byte types, int num) {
        HashMap<String, String> data = new HashMap<>();
        data.put("types", String.valueOf(types));
        data.put("num", String.valueOf(num));
        data.put("name", "");
        data.put("version", String.valueOf(2));
        StatsReporter.reportEvent("armorfly_browsing_file_num", data);
    }
}
