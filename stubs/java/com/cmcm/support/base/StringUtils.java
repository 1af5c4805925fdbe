package com.cmcm.support.base;

/**
 * Stand-in for the event-reporting client library's string helpers (com.cmcm.support.base).
 */
public class StringUtils {
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNullOrEmpty(String s) {
        return isEmpty(s);
    }
}
