package com.drarivik.browser.utils;

import com.drarivik.browser.BrowserEngine;

/**
 * App resources without a context at hand.
 */
public class ResUtils {
    public static String getString(int resId) {
        return BrowserEngine.getAppContext().getString(resId);
    }
}
