/*
 * Pairs a WebView with a URL at construction; only the URL is exposed, through getUrl, and both
 * are fixed once set.
 */
package com.drarivik.browser.event;

import android.webkit.WebView;

public class UrlHolder {

    private final WebView webView;
    private final String url;


    public UrlHolder(WebView webView, String url) {
        this.webView = webView;
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
