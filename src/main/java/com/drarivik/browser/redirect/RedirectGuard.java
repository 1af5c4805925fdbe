package com.drarivik.browser.redirect;

import com.drarivik.browser.core.glue.KWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * Stops redirect loops. Every page start of one load (from prepareForLoad, a new navigation, to
 * onPageFinished) is recorded; a url that the load has already started twice, or a chain longer
 * than MAX_CHAIN, is blocked.
 */
public class RedirectGuard {
    private static final int MAX_CHAIN = 10;
    private static RedirectGuard instance;

    private KWebView webView;
    private final List<String> chain = new ArrayList<String>();

    public static synchronized RedirectGuard getInstance() {
        if (instance == null) {
            instance = new RedirectGuard();
        }
        return instance;
    }

    public boolean isEnabled() {
        return true;
    }

    /** A new navigation begins in view: its chain starts empty. */
    public synchronized void prepareForLoad(KWebView view) {
        webView = view;
        chain.clear();
    }

    public synchronized void onPageStarted(KWebView view, String url) {
        if (view != webView) {
            webView = view;
            chain.clear();
        }
        if (url != null) {
            chain.add(url);
        }
    }

    public synchronized void onPageFinished(KWebView view) {
        if (view == webView) {
            chain.clear();
        }
    }

    /** True when the current load has started url more than once, or has redirected too often. */
    public synchronized boolean shouldBlock(String url) {
        if (chain.size() > MAX_CHAIN) {
            return true;
        }
        int starts = 0;
        for (String u : chain) {
            if (u.equals(url)) {
                starts++;
            }
        }
        return starts > 1;
    }

    /** Stops the looping load. */
    public synchronized void blockUrl(KWebView view, String url) {
        if (view != null) {
            view.stopLoading();
        }
        if (view == webView) {
            chain.clear();
        }
    }
}
