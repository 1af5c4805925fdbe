package com.drarivik.browser.utils;

/**
 * Home page web view options.
 */
public class DeviceUtils3 {
    /**
     * The home page's web view sends the browser's name and version after the default user agent,
     * so the home page service can tell the browser apart.
     */
    public static boolean isUserAgentSuffixEnabled() {
        return true;
    }
}
