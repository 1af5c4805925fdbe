/*
 * Static access to an application Context obtained from BrowserEngine, plus a placeholder getter
 * that returns null.
 */
package com.drarivik.duba.ibattery.util;

import android.content.Context;

import com.drarivik.browser.BrowserEngine;

public class ContextProvider {
    public static String getPlaceholder() {
        return null;
    }

    public static Context getContext() {
        return BrowserEngine.getAppContext();
    }

}
