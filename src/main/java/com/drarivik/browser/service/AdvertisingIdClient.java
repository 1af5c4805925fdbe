/*
 * Fetches the advertising ID from Google Play Services on a background thread and publishes it in
 * static state on the UI thread. fetchAsync starts a worker that runs fetchInfo. fetchInfo binds
 * to the identifier service, waits for its binder through ServiceConnectionWaiter, reads the ID
 * and the limit-tracking flag with raw Parcel transactions, and unbinds. Any failure is caught in
 * the worker, so deliverInfo then receives null. deliverInfo stores the result, marks the client
 * connected and notifies listeners, after which getAdvertisingId returns the stored ID.
 */
package com.drarivik.browser.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import com.drarivik.browser.utils.ListenerList;

import java.io.IOException;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;

import org.chromium.base.ThreadUtils;

/**
 * A class for accessing Google Play Services' advertising client, which provides AAID. This is a
 * purely asynchronous API.
 */
public final class AdvertisingIdClient {

    public static String TAG = "AdvertisingIdClient";

    /**
     * A delegate interface for notifications during fetching of the ad info.
     */
    public interface Listener {
        /**
         * Callback called on UI thread after asynchronously fetching the id.
         */
        public void onAdvertisingIdReady(AdvertisingIdClient adInfo);
    }

    private static boolean sConnected;
    /**
     * Notified on the UI thread by deliverInfo and then set to null, so each listener gets at most
     * one callback.
     */
    private static ListenerList<Listener> sListeners;
    private static AdInfo sInfo;

    /**
     * Null until a delivery arrives, and null again after a delivery from a failed fetch, since
     * deliverInfo overwrites sInfo with whatever it gets.
     */
    public static String getAdvertisingId() {
        return sInfo != null ? sInfo.getId() : null;
    }

    public static void fetchAsync(final Context context) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                AdInfo adInfo = null;
                try {
                    adInfo = fetchInfo(context);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                deliverInfo(adInfo);
            }
        });
        thread.setPriority(Thread.NORM_PRIORITY - 1);
        thread.start();
    }

    private static final class AdInfo {
        private final String id;
        @SuppressWarnings("unused")
        private final boolean limitAdTracking;

        AdInfo(String id, boolean limitAdTracking) {
            this.id = id;
            this.limitAdTracking = limitAdTracking;
        }

        public String getId() {
            return this.id;
        }
    }

    /**
     * A hand-written client proxy for the binder. Each call writes the interface token, transacts
     * synchronously with flags 0, lets readException rethrow any error the service reported, and
     * then reads the result in the order the service wrote it.
     */
    private static final class AdvertisingIdService implements IInterface {
        private IBinder binder;

        public AdvertisingIdService(IBinder pBinder) {
            binder = pBinder;
        }

        @Override
        public IBinder asBinder() {
            return binder;
        }

        public String getId() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            String id;
            try {
                data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal" +
                        ".IAdvertisingIdService");
                binder.transact(1, data, reply, 0);
                reply.readException();
                id = reply.readString();
            } finally {
                reply.recycle();
                data.recycle();
            }
            return id;
        }

        public boolean isLimitAdTrackingEnabled(boolean paramBoolean) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            boolean limitAdTracking;
            try {
                data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal" +
                        ".IAdvertisingIdService");
                // The boolean argument travels as an int, and the reply is read back the same way:
                // any nonzero int means true.
                data.writeInt(paramBoolean ? 1 : 0);
                binder.transact(2, data, reply, 0);
                reply.readException();
                limitAdTracking = 0 != reply.readInt();
            } finally {
                reply.recycle();
                data.recycle();
            }
            return limitAdTracking;
        }
    }

    /**
     * Hands the binder from the connection callback to the blocked worker thread through a queue
     * that holds at most one element.
     */
    private static final class ServiceConnectionWaiter implements ServiceConnection {
        private final LinkedBlockingQueue<IBinder> binderQueue =
                new LinkedBlockingQueue<IBinder>(1);
        boolean connected = false;

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                binderQueue.put(service);
            } catch (InterruptedException e) {
                // This will behave as if this method is never called.
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {}

        /**
         * Single use: a second call throws IllegalStateException. take() blocks until
         * onServiceConnected has put the binder.
         */
        public IBinder takeBinder() throws InterruptedException {
            if (this.connected) {
                throw new IllegalStateException();
            }
            this.connected = true;
            return this.binderQueue.take();
        }

    }

    private static AdInfo fetchInfo(Context context) {
        try {
            // The worker blocks in takeBinder while the connection callback is delivered on the
            // main thread, so running this on the main thread could never receive the binder.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                throw new IllegalStateException("Cannot be called from the main thread");
            }
            try {
                // getPackageInfo throws when the package is not installed, and that exception ends
                // the fetch.
                context.getPackageManager().getPackageInfo("com.android.vending", 0);
            } catch (Exception e) {
                throw e;
            }
            AdvertisingIdClient.ServiceConnectionWaiter conn =
                    new AdvertisingIdClient.ServiceConnectionWaiter();
            Intent intent =
                    new Intent("com.google.android.gms.ads.identifier.service" + ".START");
            intent.setPackage("com.google.android.gms");
            // A false result becomes an IOException before any wait begins, so the worker never
            // blocks on a binding that was refused.
            boolean bind = context.bindService(intent, conn, Context.BIND_AUTO_CREATE);
            if (!bind) {
                throw new IOException("Google Play connection failed");
            }
            try {
                AdvertisingIdClient.AdvertisingIdService advertisingIdService =
                        new AdvertisingIdClient.AdvertisingIdService(conn.takeBinder());
                return new AdInfo(advertisingIdService.getId(), advertisingIdService
                        .isLimitAdTrackingEnabled(true));
            } catch (Exception exception) {
                throw exception;
            } finally {
                context.unbindService(conn);
            }
        } catch (Throwable t) {
            // Every throwable, checked ones included, leaves through rethrowUnchecked, so
            // fetchInfo need not declare them; the caller in fetchAsync catches Exception.
            throw rethrowUnchecked(t);
        }
    }

    private static void deliverInfo(final AdInfo info) {
        // Fetching the ad info is asynchronous, but the associated process of delivering the result
        // to the listeners should happen on the UI thread.
        ThreadUtils.postOnUiThread(new Runnable() {
            @Override
            public void run() {
                sConnected = true;
                sInfo = info;

                if (sListeners != null) {
                    sListeners.beginIteration();
                    try {
                        Iterator<Listener> it = sListeners.iterator();
                        while (it.hasNext()) {
                            Listener listener = it.next();
                            if (listener != null) listener.onAdvertisingIdReady(null);
                        }
                    } finally {
                        sListeners.endIteration();
                        sListeners = null;
                    }
                }
            }
        });
    }

    /**
     * The cast to the inferred type parameter lets the compiler accept throwing a checked
     * Throwable without a throws clause. The method never returns; its RuntimeException return
     * type lets callers write throw rethrowUnchecked(t).
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
        throw (T)t;
    }
}
