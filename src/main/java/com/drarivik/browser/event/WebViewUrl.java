/*
 * Immutable pair of a WebView and a URL, exposed as public final fields and getters.
 * AdBlockerRelay forwards instances of it to the ad blocker.
 */
package com.drarivik.browser.event;

import android.webkit.WebView;

public class WebViewUrl {
    public final WebView webView;
    public final String url;

    public WebViewUrl(WebView webView, String url) {
        this.webView = webView;
        this.url = url;
    }

    public WebView getWebView() {
        return webView;
    }

    public String getUrl() {
        return url;
    }
}
