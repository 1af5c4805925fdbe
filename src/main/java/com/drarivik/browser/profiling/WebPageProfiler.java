/*
 * Measures page-load milestones relative to a start timestamp and forwards them to
 * WebViewPerfStats. startPage opens a window for a new valid URL: it first flushes the previous
 * page's figures, then resets every milestone to -1. Each mark method then records its elapsed
 * time once. Synchronized methods on the single shared instance guard this state, and the static
 * enabled switch turns every public method into a no-op.
 */
package com.drarivik.browser.profiling;

import android.util.Log;

import com.drarivik.browser.stats.WebViewPerfStats;
import com.drarivik.debug.DebugLog;

public class WebPageProfiler {
    private String url;
    private long startTime;
    // -1 means the timing has not been recorded yet for the current page
    private long whiteScreenTime;
    private long domReadyTime;
    private long firstScreenTime;
    private long pageLoadTime;

    private WebPageProfiler() {
    }

    private static class InstanceHolder {
        private static final WebPageProfiler INSTANCE = new WebPageProfiler();
    }

    public static WebPageProfiler getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Every public method checks this flag first; while it is false, no state changes and nothing
     * is reported.
     */
    public static boolean enabled = false;

    /**
     * Rejects null, anything starting with "javascript" and exactly "about:blank". Such loads
     * neither open a new window nor set the white-screen time.
     */
    private boolean isValidUrl(String url) {
        return !(url == null || url.startsWith("javascript")
                || url.equals("about:blank"));
    }

    private void reportTimings() {
        // The report is sent only if some milestone exceeds 0. Milestones still at -1 are sent as
        // -1.
        if (whiteScreenTime > 0 || domReadyTime > 0 || firstScreenTime > 0
                || pageLoadTime > 0) {
            if (DebugLog.enabled)
                Log.d("WebViewProfiling", "URL: " + url
                        + ", white screen time: " + whiteScreenTime
                        + "ms, DOM ready time: " + domReadyTime
                        + "ms, first screen time: " + firstScreenTime
                        + "ms, page load time: " + pageLoadTime);

            WebViewPerfStats.reportWebViewPerf(url, whiteScreenTime,
                    domReadyTime, firstScreenTime, pageLoadTime);
        }
    }

    public synchronized void markDomReady(long timestamp) {
        if (!enabled) {
            return;
        }
        // Fields start at 0 before the first startPage, so marks arriving earlier fail this check
        // and are dropped. After a reset, only the first mark counts.
        if (domReadyTime < 0) {
            domReadyTime = timestamp - startTime;
        }
    }

    public synchronized void startPage(String url, long startTime) {
        if (!enabled) {
            return;
        }
        if (isValidUrl(url)) {
            reportTimings();

            this.url = url;
            this.startTime = startTime;

            whiteScreenTime = -1;
            domReadyTime = -1;
            firstScreenTime = -1;
            pageLoadTime = -1;
        }
    }

    public synchronized void markFirstScreen(long timestamp) {
        if (!enabled) {
            return;
        }
        if (firstScreenTime < 0) {
            firstScreenTime = timestamp - startTime;
        }
    }

    public synchronized void markWhiteScreen(String url, long timestamp) {
        if (!enabled) {
            return;
        }
        if (isValidUrl(url)) {
            if (whiteScreenTime < 0) {
                whiteScreenTime = timestamp - startTime;
            }
        }
    }

    public synchronized void markPageLoaded(long timestamp) {
        if (!enabled) {
            return;
        }
        if (pageLoadTime < 0) {
            pageLoadTime = timestamp - startTime;
        }
    }
}
