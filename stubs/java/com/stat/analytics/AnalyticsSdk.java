package com.stat.analytics;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the analytics library com.stat.analytics. The real library sends events to its
 * collection service; this one logs each event (tag "AnalyticsSdk") and sends nothing.
 */
public class AnalyticsSdk {
    private static AnalyticsSdk instance;

    public static synchronized AnalyticsSdk getInstance(Context context) {
        if (instance == null) {
            instance = new AnalyticsSdk();
        }
        return instance;
    }

    public void sendEvent(String category, String action, String label, String value, String extra) {
        Log.i("AnalyticsSdk", category + "/" + action + " label=" + label + " value=" + value + " extra=" + extra);
    }
}
