package com.cmcm.push;

import android.content.Context;

/**
 * Stand-in for an obfuscated class of the push library (com.cmcm.push.e), plain: a() is the
 * device's current push token and b() the identity last posted for it; with no registration both
 * are empty.
 */
public class e {
    private static e instance;

    public static synchronized e a(Context context) {
        if (instance == null) {
            instance = new e();
        }
        return instance;
    }

    public String a() {
        return "";
    }

    public String b() {
        return "";
    }
}
