/*
 * Callbacks a scrolling view reports: offset changes, direction changes, stops.
 */
package com.drarivik.browser.view.observable;

public interface ObservableScrollViewCallbacks {
    void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging);
    void onScrollDirectionChanged(ScrollDirection scrollDirection);
    void onScrollStopped();
}
