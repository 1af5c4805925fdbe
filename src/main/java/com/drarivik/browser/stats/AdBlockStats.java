/*
 * Reports ad-block activity as one event whose action field is one of the numbered codes declared
 * here, together with the ad counts and the page URL.
 */
package com.drarivik.browser.stats;

import com.drarivik.browser.StatsReporter;

import java.util.HashMap;

public class AdBlockStats {

    /**
     * These are the values callers pass to reportAdBlock as its action. Each name matches its
     * number, except ACTION_CUSTOM_BLOCK, which is 20.
     */
    public static int ACTION_0 = 0;
    public static int ACTION_1 = 1;
    public static int ACTION_2 = 2;
    public static int ACTION_3 = 3;
    public static int ACTION_4 = 4;
    public static int ACTION_5 = 5;
    public static int ACTION_6 = 6;
    public static int ACTION_7 = 7;
    public static int ACTION_8 = 8;
    public static int ACTION_9 = 9;
    public static int ACTION_10 = 10;
    public static int ACTION_11 = 11;
    public static int ACTION_12 = 12;
    public static int ACTION_13 = 13;
    public static int ACTION_14 = 14;
    public static int ACTION_15 = 15;
    public static int ACTION_16 = 16;
    public static int ACTION_17 = 17;
    public static int ACTION_18 = 18;
    public static int ACTION_19 = 19;
    public static int ACTION_CUSTOM_BLOCK = 20;
    
    public static void reportAdBlock(int action, int adtotal, int adnum, String url) {
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("action", Integer.toString(action));
        data.put("adtotal", Integer.toString(adtotal));
        data.put("adnum", Integer.toString(adnum));
        // The URL is stored as given, with no truncation or null replacement, unlike the download
        // reporters.
        data.put("url", url);
        StatsReporter.reportEvent("armorfly_ad_block", data);
    }
}
