package com.drarivik.download_refactor.netstatus_manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import java.util.concurrent.Executor;

/**
 * Watches connectivity and tells its listeners when the network comes back or goes away.
 */
public class NetworkStatusManager {
    private static NetworkStatusManager instance;
    private final ManagerUIHandler handler = new ManagerUIHandler();
    private Executor executor;
    private boolean registered;
    private Boolean connected;
    private String networkType;

    public static synchronized NetworkStatusManager getInstance() {
        if (instance == null) {
            instance = new NetworkStatusManager();
        }
        return instance;
    }

    /**
     * Registers for connectivity changes once; the check runs on executor.
     */
    public synchronized void init(Context context, Executor executor) {
        this.executor = executor;
        if (registered) {
            return;
        }
        registered = true;
        context.getApplicationContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                NetworkStatusManager.this.executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        checkNetwork();
                    }
                });
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public void addListener(ManagerUIHandler.IDelegate listener) {
        handler.addDelegate(listener);
    }

    /**
     * The first reading only records the state. After that, a network coming up or changing type
     * (Wi-Fi to mobile and back) is reported as restored, and its loss as lost.
     */
    synchronized void checkNetwork() {
        boolean now = NetworkStatusMonitor.getInstance().isNetworkAvailable();
        String type = NetworkStatusMonitor.getInstance().getNetworkType();
        if (connected != null) {
            if (now && (!connected || !type.equals(networkType))) {
                handler.sendEmptyMessage(ManagerUIHandler.NETWORK_RESTORED);
            } else if (!now && connected) {
                handler.sendEmptyMessage(ManagerUIHandler.NETWORK_LOST);
            }
        }
        connected = now;
        networkType = type;
    }
}
