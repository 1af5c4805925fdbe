/*
 * Soft checks that log an error under the class's canonical name instead of throwing when a
 * condition fails, except checkAPILevel, which throws UnsupportedOperationException when the
 * running SDK level is outside the inclusive min..max range.
 */
package com.alterel.security.util;

import android.os.Build;
import android.util.Log;

public final class Validate {

    private static final String TAG = Validate.class.getCanonicalName();

    public static void assertNull(Object object, String message) {
        if (null != object) {
            Log.e(TAG, message);
        }
    }

    public static void assertTrue(boolean citeration, String message) {
        if (!citeration) {
            Log.e(TAG, message);
        }
    }

    /**
     * Both bounds are inclusive: with min 21 and max 28, level 28 passes and 29 throws.
     */
    public static void checkAPILevel(int minApiLevel, int maxApiLevel) {
        if (Build.VERSION.SDK_INT < minApiLevel) {
            throw new UnsupportedOperationException("API level invalid: Current=" + Build.VERSION.SDK_INT + " min=" + minApiLevel + " max=" + maxApiLevel);
        } else if (Build.VERSION.SDK_INT > maxApiLevel) {
            throw new UnsupportedOperationException("API level invalid: Current=" + Build.VERSION.SDK_INT + " min=" + minApiLevel + " max=" + maxApiLevel);
        }
    }

    public static void notNull(Object object, String message) {
        if (null == object) {
            Log.e(TAG, message);
        }
    }
}
