/*
 * Scroll direction values, with STOP meaning no movement.
 */
package com.drarivik.browser.view.observable;

public enum ScrollDirection {
    STOP, UP, DOWN;
}
