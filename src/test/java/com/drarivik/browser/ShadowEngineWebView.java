package com.drarivik.browser;

import android.os.Bundle;
import android.os.Message;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Robolectric's WebView with the two engine answers the browser asks for that it lacks: whether
 * the page can step back or forward (ElementWebView asks canGoBackOrForward), following the
 * shadow's own back state, and the focused node's link for a long-press entry (the hit-test
 * result's target, as the engine fills it in for the anchor under the finger), and the page's
 * title. A "javascript:"
 * URL runs in the page and leaves its address as it is; the scripts are kept in order.
 */
@Implements(WebView.class)
public class ShadowEngineWebView extends ShadowWebView {

    private final List<String> scripts = new ArrayList<>();
    private String title;

    /** The title of the page now shown, as the engine reports it with onReceivedTitle. */
    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    @Implementation
    protected String getTitle() {
        return title != null ? title : super.getTitle();
    }

    public List<String> getScripts() {
        return scripts;
    }

    @Override
    @Implementation
    protected void loadUrl(String url) {
        loadUrl(url, null);
    }

    @Override
    @Implementation
    protected void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        if (url != null && url.startsWith("javascript:")) {
            scripts.add(url);
        } else {
            super.loadUrl(url, additionalHttpHeaders);
        }
    }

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
