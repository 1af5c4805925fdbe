/*
 * Keeps one lazily made instance whose application context must be set by init before start;
 * without it request reports unavailable. start hands request to UIUtil.runOnUiThread, and the
 * single-update callbacks use the main looper. The listener list is guarded by the instance lock,
 * while the requesting flag is read and written only in request and those callbacks. Notification
 * goes to whichever listeners are registered at that moment.
 */
package com.drarivik.browser.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's coarse location for the home page (weather, local content). start() answers the
 * listeners once: with a recent last-known fix (fromCache true), else with a new network fix, or
 * onLocationUnavailable when the permission or a provider is missing. Listeners are called on the
 * UI thread and usually remove themselves.
 */
public class LocationUtil {
    /** A last-known fix younger than this is used as it is. */
    private static final long MAX_CACHE_AGE_MS = 30 * 60 * 1000L;

    public interface LocationListener {
        void onLocationReceived(double latitude, double longitude, boolean loadFromCache);

        void onLocationUnavailable();
    }

    private static LocationUtil instance;
    /**
     * The application context is kept so the singleton holds no activity; it stays null until init
     * is called.
     */
    private Context context;
    private final List<LocationListener> listeners = new ArrayList<LocationListener>();
    /**
     * True while a single update is pending. A start during that time returns without notifying,
     * and listeners added meanwhile are answered when the pending update arrives.
     */
    private boolean requesting;

    public static synchronized LocationUtil getInstance() {
        if (instance == null) {
            instance = new LocationUtil();
        }
        return instance;
    }

    public void init(Context context) {
        this.context = context == null ? null : context.getApplicationContext();
    }

    public synchronized void addListener(LocationListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void removeListener(LocationListener listener) {
        listeners.remove(listener);
    }

    /**
     * Listeners are called on a copy, so a listener that removes itself in its callback does not
     * change the list being walked.
     */
    private synchronized List<LocationListener> snapshot() {
        return new ArrayList<LocationListener>(listeners);
    }

    private void notifyReceived(double latitude, double longitude, boolean fromCache) {
        for (LocationListener l : snapshot()) {
            l.onLocationReceived(latitude, longitude, fromCache);
        }
    }

    private void notifyUnavailable() {
        for (LocationListener l : snapshot()) {
            l.onLocationUnavailable();
        }
    }

    public void start() {
        UIUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                request();
            }
        });
    }

    private void request() {
        if (requesting) {
            return;
        }
        LocationManager lm = context == null ? null
                : (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Either the coarse or the fine permission is enough.
        boolean permitted = context != null
                && (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
        // Only the network provider is used, so a device with just GPS enabled is reported as
        // unavailable.
        if (lm == null || !permitted || !lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            notifyUnavailable();
            return;
        }
        try {
            Location last = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            // Example: a fix taken 20 minutes ago is 1,200,000 ms old, under 1,800,000, and is
            // sent as cached; one 40 minutes old triggers a new request.
            if (last != null && System.currentTimeMillis() - last.getTime() < MAX_CACHE_AGE_MS) {
                notifyReceived(last.getLatitude(), last.getLongitude(), true);
                return;
            }
            // The flag is set before the request so that a start arriving before the answer is
            // ignored.
            requesting = true;
            lm.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    requesting = false;
                    notifyReceived(location.getLatitude(), location.getLongitude(), false);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                    // A provider turned off while waiting ends the request as unavailable.
                    requesting = false;
                    notifyUnavailable();
                }
            }, Looper.getMainLooper());
        } catch (SecurityException | IllegalArgumentException e) {
            // The flag is cleared here so that a later start can try again, for example after the
            // permission is granted.
            requesting = false;
            notifyUnavailable();
        }
    }
}
