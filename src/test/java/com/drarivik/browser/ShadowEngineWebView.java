package com.drarivik.browser;

import android.os.Bundle;
import android.os.Message;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Robolectric's WebView with the two engine answers the browser asks for that it lacks: whether
 * the page can step back or forward (ElementWebView asks canGoBackOrForward), following the
 * shadow's own back state, and the focused node's link for a long-press entry (the hit-test
 * result's target, as the engine fills it in for the anchor under the finger).
 */
@Implements(WebView.class)
public class ShadowEngineWebView extends ShadowWebView {

    @Implementation
    protected boolean canGoBackOrForward(int steps) {
        return steps < 0 ? canGoBack() : steps > 0 && canGoForward();
    }

    @Implementation
    protected void requestFocusNodeHref(Message hrefMsg) {
        WebView.HitTestResult hit = getHitTestResult();
        if (hrefMsg != null && hit != null) {
            Bundle data = hrefMsg.getData();
            data.putString("url", hit.getExtra());
            data.putString("title", "");
            data.putString("src", hit.getExtra());
            hrefMsg.sendToTarget();
        }
    }
}
