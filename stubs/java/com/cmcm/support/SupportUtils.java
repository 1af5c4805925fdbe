package com.cmcm.support;

import android.content.Context;
import android.os.Build;

/**
 * Stand-in for the event-reporting client library (com.cmcm.support): device facts the events
 * carry.
 */
public class SupportUtils {
    /** The hardware serial as the platform reports it to apps ("unknown" on recent Android). */
    @SuppressWarnings("deprecation")
    public static String getSerial() {
        return Build.SERIAL == null ? "unknown" : Build.SERIAL;
    }

    /** The mobile country code of the network operator, or 0 when there is none. */
    public static int getMcc(Context context) {
        return DeviceInfo.getMcc(context);
    }
}
