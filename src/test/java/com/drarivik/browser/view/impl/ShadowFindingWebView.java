package com.drarivik.browser.view.impl;

import android.webkit.WebView;

import com.drarivik.browser.ShadowEngineWebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/**
 * The browser's test WebView with the engine's find-in-page calls, which Robolectric's WebView
 * drops: the searches and steps asked for are kept in order, and the find listener is kept for
 * the test to answer as the engine would.
 */
@Implements(WebView.class)
public class ShadowFindingWebView extends ShadowEngineWebView {

    private final List<String> finds = new ArrayList<>();
    private WebView.FindListener findListener;

    public List<String> getFinds() {
        return finds;
    }

    public WebView.FindListener getFindListener() {
        return findListener;
    }

    @Implementation
    protected void setFindListener(WebView.FindListener listener) {
        findListener = listener;
    }

    @Implementation
    protected void findAllAsync(String find) {
        finds.add("find " + find);
    }

    @Implementation
    protected void findNext(boolean forward) {
        finds.add(forward ? "next" : "previous");
    }

    @Implementation
    protected void clearMatches() {
        finds.add("clear");
    }
}
