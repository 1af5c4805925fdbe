/*
 * A broadcast receiver that, on each delivery, looks up the active network and passes it to every
 * listener in a static list shared by all instances. Listeners are called while holding the static
 * LOCK, so the whole list walk runs under that monitor.
 */
package com.news.base.http;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.news.base.NewsLogger;

import java.util.ArrayList;
import java.util.List;

public class NetworkStateObserver extends BroadcastReceiver {
    private static Integer[] LOCK = new Integer[0];
    private static NetworkStateObserver instance = null;
    private static List<NetworkStateListener> listeners = new ArrayList<>();

    public static NetworkInfo getNetworkInfo(Context context) {
        ConnectivityManager manager = null;
        // A null context yields null instead of reaching getSystemService.
        if (context == null) {
            return null;
        }
        manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Can be null when no network is active, and listeners receive that null unchanged.
        return manager.getActiveNetworkInfo();
    }

    private void notifyListeners(NetworkInfo networkInfo) {
        synchronized (LOCK) {
            for (NetworkStateListener listener : listeners) {
                // Null entries in the list are skipped.
                if (listener != null) {
                    listener.onNetworkStateChanged(networkInfo);
                }
            }
        }
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        NewsLogger.debug("NetworkStateObserver", "Network status changed.");
        NetworkInfo networkInfo = getNetworkInfo(ctx);
        NewsLogger.debug("NetworkStateObserver", "networkInfo:" + networkInfo);
        notifyListeners(networkInfo);
    }

    public interface NetworkStateListener {
        void onNetworkStateChanged(NetworkInfo networkInfo);
    }
}
