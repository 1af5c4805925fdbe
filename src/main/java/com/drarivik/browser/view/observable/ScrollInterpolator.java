package com.drarivik.browser.view.observable;

/**
 * Limits a value to the range from min to max.
 */
public class ScrollInterpolator {

    public static float clamp(float value, float min, float max) {
        return Math.min(Math.max(value, min), max);
    }
}
