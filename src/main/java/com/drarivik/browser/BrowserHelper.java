package com.drarivik.browser;

/**
 * A helper that MainController holds and releases when it is destroyed.
 */
public interface BrowserHelper {
    void release();
}
