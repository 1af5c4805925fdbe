/*
 * Singleton that keeps one load time per URL and, once enough are collected, reports their integer
 * average as a behavior-log event and starts over.
 */
package com.drarivik.browser;

import com.drarivik.browser.model.impl.manager.UserBehaviorLogManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Collects page load times and reports their average.
 */
public class LoadTimeRecorder {
    private Map<String, Long> loadTimes = null;
    private static LoadTimeRecorder instance = null;

    private LoadTimeRecorder() {
        resetTimes();
    }

    public synchronized static LoadTimeRecorder getInstance() {
        if (null == instance) {
            instance = new LoadTimeRecorder();
        }
        return instance;
    }

    public void recordLoadTime(String url, long time) {
        // Times of 200 or less are dropped, and a repeated URL overwrites its earlier time.
        if (null != loadTimes && time > 200) {
            loadTimes.put(url, time);
        }
    }

    public void reportAverageLoadTime() {
        // Needs at least six URLs. Example: six times summing to 1301 give 1301/6 = 216 by long
        // division, so the reported label is "216".
        if (null != loadTimes && loadTimes.size() > 5) {
            long total = 0;
            for (Map.Entry<String, Long> e : loadTimes.entrySet()) {
                total += e.getValue();
            }
            int avg = Math.round(total/loadTimes.size());
            UserBehaviorLogManager.reportWithLabel("76", "0", String.valueOf(avg));
            loadTimes.clear();
        }
    }

    public void resetTimes() {
        if (null == loadTimes) {
            loadTimes = new HashMap<String, Long>();
        } else {
            loadTimes.clear();
        }
    }
}
