package com.cmcm.push;

import android.content.Context;

/**
 * Stand-in for the push library (com.cmcm.push), plain: the device is never registered with the
 * push service, so there is no registration id or time.
 */
public class PushConfig {
    private static PushConfig instance;

    public static synchronized PushConfig getInstance(Context context) {
        if (instance == null) {
            instance = new PushConfig();
        }
        return instance;
    }

    /** "": not registered. */
    public String getRegId() {
        return "";
    }

    /** 0: not registered. */
    public long getRegTime() {
        return 0L;
    }
}
