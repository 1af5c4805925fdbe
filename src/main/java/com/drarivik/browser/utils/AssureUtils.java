/*
 * Logs a message under the "ASSURE fail" tag when a checked condition is false, without throwing.
 */
package com.drarivik.browser.utils;

/**
 * ASSURE
 */
public class AssureUtils {
    /**
     * @param message 消息
     */
    public static void logAssureFailure(String message) {
        Logger.logMessage("ASSURE fail", message);
    }

    
    /**
     * @param bol 布尔值
     */
    public static void assureTrue(boolean bol) {
        if (!bol) {
            AssureUtils.logAssureFailure("AssureTrue");
        }
    }
}
