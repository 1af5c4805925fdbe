/*
 * Passes page-side JavaScript timing callbacks to the shared WebPageProfiler. Each exposed method
 * takes the current wall-clock time, logs it when debug logging is on, and hands it to the
 * matching mark method.
 */
package com.drarivik.browser.profiling;

import android.util.Log;
import android.webkit.JavascriptInterface;

import com.drarivik.debug.DebugLog;

public class ProfilingJsInterface {
    @JavascriptInterface
    public void onUpdateDomReadyTime() {
        if (DebugLog.enabled)
            Log.d("WebViewProfiling", "onUpdateDomReadyTime: " + System.currentTimeMillis());

        WebPageProfiler.getInstance().markDomReady(System.currentTimeMillis());
    }

    @JavascriptInterface
    public void onUpdateFirstScreenTime(long deductionTime) {
        if (DebugLog.enabled)
            Log.d("WebViewProfiling", "onUpdateFirstScreenTime: "
                    + System.currentTimeMillis() + ", deductionTime: " + deductionTime);

        // deductionTime is subtracted from now, so the first-screen moment can be dated earlier:
        // with now at 10,000 and a deduction of 300, the recorded timestamp is 9,700.
        WebPageProfiler.getInstance().markFirstScreen(
                System.currentTimeMillis() - deductionTime);
    }

    @JavascriptInterface
    public void onUpdatePageLoadTime() {
        if (DebugLog.enabled)
            Log.d("WebViewProfiling", "onUpdatePageLoadTime: " + System.currentTimeMillis());

        WebPageProfiler.getInstance().markPageLoaded(System.currentTimeMillis());
    }
}
