/*
 * Keeps a process-wide queue of recently used views, ordered from least to most recent, with a
 * size limit read once from preferences when the singleton is built.
 */
package com.drarivik.browser.core.kandroidwebview;

import com.drarivik.browser.model.impl.PrefSettingsModel;

import java.util.LinkedList;
import java.util.Queue;

public class WebViewRecycler {
    private static final WebViewRecycler INSTANCE = new WebViewRecycler();
    public int maxSize = 10;
    private Queue<ElementWebView> recentViews = new LinkedList<ElementWebView>();

    private WebViewRecycler() {
        maxSize = PrefSettingsModel.getInstance().getKeyWebViewRefCacheMax();
    }

    public static WebViewRecycler getInstance() {
        return INSTANCE;
    }

    /**
     * A repeated view moves to the tail instead of being stored twice. The trim runs once the size
     * reaches maxSize, so with a limit of 10 the queue holds at most nine views.
     */
    public void recordUse(ElementWebView view) {
        if (recentViews.contains(view)) {
            recentViews.remove(view);
        }
        recentViews.add(view);
        if (recentViews.size() >= maxSize) {
            recentViews.poll();
        }
    }

    public void removeView(ElementWebView view) {
        recentViews.remove(view);
    }
}
