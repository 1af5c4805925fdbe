/*
 * Reports interactions with default recommended sites. A fixed table maps numeric site ids to
 * URLs, and getSiteId looks a URL up in it. Each instance holds one event's fields, and
 * reportRecommend sends them with the red-dot flag fixed at 2.
 */
package com.drarivik.browser.stats;

import android.text.TextUtils;

import com.drarivik.browser.StatsReporter;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * 默认展现网址统计
 * 
 */
public class RecommendStats {

    private static Map<Integer, String> SITE_URLS = new HashMap<Integer, String>();
    static {
        SITE_URLS.put(1, "https://www.google.com");
        SITE_URLS.put(2, "https://m.facebook.com");
        SITE_URLS.put(3, "https://m.youtube.com");
        SITE_URLS.put(4, "https://wikipedia.org");
        SITE_URLS.put(5, "https://www.yahoo.com");
        SITE_URLS.put(6, "https://www.amazon.com");
        SITE_URLS.put(7, "https://m.ebay.com");
        SITE_URLS.put(8, "https://mobile.twitter.com");
        SITE_URLS.put(9, "http://www.craigslist.org");
        SITE_URLS.put(10, "http://mail.google.com");
        SITE_URLS.put(11, "https://www.tumblr.com");
        SITE_URLS.put(12, "http://Plus.google.com");
        SITE_URLS.put(13, "https://www.pinterest.com");
        SITE_URLS.put(14, "https://www.linkedin.com");
        SITE_URLS.put(15, "http://www.imgur.com");
        SITE_URLS.put(16, "http://www.500px.com");
        SITE_URLS.put(17, "http://m.flickr.com");
        SITE_URLS.put(18, "http://www.digg.com");
        SITE_URLS.put(19, "http://www.blogger.com");
        SITE_URLS.put(20, "http://mail.yahoo.com");
        SITE_URLS.put(21, "http://www.hotmail.com");
        SITE_URLS.put(22, "http://edition.cnn.com");
        SITE_URLS.put(23, "http://www.nytimes.com");
        SITE_URLS.put(24, "http://m.imdb.com");

        SITE_URLS.put(100, "armorfly://bookmarks");
        SITE_URLS.put(101, "armorfly://history");
    }

    private byte action;
    private int site;
    private byte redDot = 2;
    private int position1;
    private int position2;
    private int types;
    private int quantity;

    /**
     * redDot is not a parameter and keeps its initial value of 2.
     */
    public RecommendStats(byte action, int site, int position1, int position2,
            int types, int quantity) {
        this.action = action;
        this.site = site;
        this.position1 = position1;
        this.position2 = position2;
        this.types = types;
        this.quantity = quantity;
    }

    public static int getSiteId(String url) {
        int siteId = 0;
        Set<Entry<Integer, String>> entrys = SITE_URLS.entrySet();
        for (Entry<Integer, String> entry : entrys) {
            if (TextUtils.equals(entry.getValue(), trimTrailingSlash(url))) {
                siteId = entry.getKey();
                break;
            }
        }
        return siteId;
    }

    /**
     * Null or empty input is returned unchanged, and at most one slash is removed.
     */
    private static String trimTrailingSlash(String url) {
        String trimed = url;
        if (!TextUtils.isEmpty(url) && url.endsWith("/")) {
            trimed = url.substring(0, url.length() - 1);
        }
        return trimed;
    }

    /**
     * Each call sends the stored fields again, so repeated calls produce repeated events.
     */
    public void reportRecommend() {
        HashMap<String, String> data = new HashMap<String, String>();
        // action is a byte, so it is sent as a signed decimal value.
        data.put("action", Integer.toString(action));
        data.put("site", Integer.toString(site));
        data.put("reddot", Integer.toString(redDot));
        data.put("postion1", Integer.toString(position1));
        data.put("postion2", Integer.toString(position2));
        data.put("types", Integer.toString(types));
        data.put("quantity", Integer.toString(quantity));
        StatsReporter.reportEvent("armorfly_browsing_recommend", data);
    }
}
