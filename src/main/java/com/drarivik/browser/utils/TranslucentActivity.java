package com.drarivik.browser.utils;

/**
 * An activity drawn under translucent system bars; WindowInsetsUtils.fitSystemWindows makes the
 * views it names keep clear of the bars it asks for.
 */
public interface TranslucentActivity {
    int[] getFitSystemWindowsViewIds();

    boolean shouldFitStatusBar();

    boolean shouldFitNavigationBar();
}
