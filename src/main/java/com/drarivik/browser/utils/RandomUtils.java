/*
 * Provides a string check that returns true for null and for zero length.
 */
package com.drarivik.browser.utils;

import java.util.Random;

public class RandomUtils {

    private static Random random = null;
    private static Object lock = new Object();
    private static char[] chars = null;

    public static boolean isEmpty(String string) {
        return string == null || string.length() == 0;
    }
}
