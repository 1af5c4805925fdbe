/*
 * Answers questions about the current network by reading the active NetworkInfo anew on every
 * call, with nothing cached. A missing ConnectivityManager or an inactive network counts as no
 * connection throughout.
 */
package com.drarivik.download_refactor.netstatus_manager;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.drarivik.browser.BrowserEngine;

/**
 * Reads the active network from ConnectivityManager.
 */
public class NetworkStatusMonitor {
    private static NetworkStatusMonitor instance;

    public static synchronized NetworkStatusMonitor getInstance() {
        if (instance == null) {
            instance = new NetworkStatusMonitor();
        }
        return instance;
    }

    private NetworkInfo activeNetwork() {
        // Uses the application context from BrowserEngine, so no Context needs to be passed in.
        Context context = BrowserEngine.getAppContext();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null service gives null, which every caller treats as offline.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public boolean isNetworkAvailable() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    public boolean isWifiConnected() {
        NetworkInfo info = activeNetwork();
        // Connected and of Wi-Fi type; mobile data gives false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** "wifi", "mobile", another type name, or "none". */
    public String getNetworkType() {
        NetworkInfo info = activeNetwork();
        if (info == null || !info.isConnected()) {
            return "none";
        }
        return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi"
                : info.getType() == ConnectivityManager.TYPE_MOBILE ? "mobile" : String.valueOf(info.getTypeName());
    }

    /** The mobile subtype name (LTE, HSPA ...), "" on other networks. */
    public String getNetworkSubtype() {
        NetworkInfo info = activeNetwork();
        // Both no network and a null subtype name give "".
        return info == null || info.getSubtypeName() == null ? "" : info.getSubtypeName();
    }
}
