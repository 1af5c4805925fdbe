/*
 * Reports an onboarding action together with the given page number, both sent as decimal strings
 * in a single event.
 */
package com.drarivik.browser.stats;

import com.drarivik.browser.StatsReporter;

import java.util.HashMap;

/**
 * 首次启动欢迎界面
 */
public class OnboardingStats {

    public static void reportOnboarding(int action, int page) {
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("action", Integer.toString(action));
        data.put("page", Integer.toString(page));
        StatsReporter.reportEvent("armorfly_browsing_onboarding", data);
    }
}
