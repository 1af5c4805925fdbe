/*
 * Sends one event per matched ad-block rule, carrying the rule hash, the ad URL's host and the
 * referer. A null ad URL or referer is sent as an empty string.
 */
package com.drarivik.browser.stats;

import android.net.Uri;

import com.drarivik.browser.StatsReporter;

import java.util.HashMap;

/**
 * Report matched rules and corresponding AD hosts.
 */
public class AdBlockMatchStats {
    public static void reportAdBlockMatchedRule(String md5, String adUrl, String referer) {
        HashMap<String,String> data = new HashMap<String,String>();
        data.put("rulemd5", md5);
        data.put("adhost", adUrl != null ? Uri.parse(adUrl).getHost() : "");
        data.put("referer", referer != null ? referer : "");
        StatsReporter.reportEvent("armorfly_adblock_matched_rule", data);
    }
}
