/*
 * Starts an activity from a context and reports success as a boolean instead of letting launch
 * exceptions escape.
 */
package com.drarivik.browser.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

public class ActivityLauncher {
    /**
     * startActivity without throwing exceptions
     * @return true succeeded
     */
    public static boolean startActivitySafely(Context context, Intent intent) {
        // Stays false if startActivity throws; every Exception is printed and swallowed.
        boolean success = false;
        try {
            context.startActivity(intent);
            success = true;
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return success;
    }
}
