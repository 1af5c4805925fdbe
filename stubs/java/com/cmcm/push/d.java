package com.cmcm.push;

import android.content.Context;

/**
 * Stand-in for an obfuscated class of the push library (com.cmcm.push.d): f(context) is the
 * mobile country code the push topics are chosen by.
 */
public class d {
    public static String f(Context context) {
        return DeviceInfo.getMcc(context);
    }
}
