package com.facebook.ads;

import android.content.Context;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for Facebook Audience Network's AdSettings (com.facebook.ads, not on Maven Central):
 * keeps the test-device hashes it is given. Plain: no device is ever in test mode.
 */
public class AdSettings {
    private static final Set<String> testDevices = new HashSet<String>();

    public static void addTestDevices(List<String> devices) {
        testDevices.addAll(devices);
    }

    public static boolean isTestMode(Context context) {
        return false;
    }
}
