package com.cmcm.push.gcm.sdk;

import android.content.Context;

/**
 * Stand-in for an obfuscated class of the push library's GCM part (com.cmcm.push.gcm.sdk.a_2),
 * plain: f(context) tells whether the library's own push channel is in use; it never is.
 */
public class a_2 {
    public static boolean f(Context context) {
        return false;
    }
}
