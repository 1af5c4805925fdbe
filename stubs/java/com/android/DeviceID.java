package com.android;

import android.os.Build;

/**
 * Stand-in for the device-identification helper com.android.DeviceID, which the code calls where
 * it wants the device's name (its model: "LAVA", "SM-N900", "M040" ...): returns Build.MODEL.
 */
public class DeviceID {
    public static String DevicecID() {
        return Build.MODEL == null ? "" : Build.MODEL;
    }
}
