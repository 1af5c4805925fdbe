/*
 * Reports WebView page load timings for one URL, doing nothing when the URL is null.
 */
package com.drarivik.browser.stats;

import com.drarivik.browser.StatsReporter;

import java.util.HashMap;

public class WebViewPerfStats {
    public static void reportWebViewPerf(String url,long whiteScreenTime, long domReadyTime,
           long firstScreenTime,  long pageLoadTime) {
        if(url==null) {
            return;
        }

        HashMap<String, String> data = new HashMap<String, String>();
        // URLs of 256 characters or more are cut to their first 255, so a 300-character URL is
        // sent as 255 characters.
        data.put("url", url.length() >=256 ? url.substring(0, 255):url);
        // Each timing of zero or below is sent as "0".
        data.put("white_screen_time", whiteScreenTime > 0 ? Long.toString(whiteScreenTime) : "0");
        data.put("dom_ready_time", domReadyTime > 0 ? Long.toString(domReadyTime) : "0");
        data.put("first_screen_time", firstScreenTime > 0 ? Long.toString(firstScreenTime) : "0");
        data.put("page_load_time", pageLoadTime > 0 ? Long.toString(pageLoadTime) : "0");
        StatsReporter.reportEvent("armorfly_perf_webview", data);
    }
}
