package org.chromium.base;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.FutureTask;

/**
 * Stand-in for Chromium's base library class org.chromium.base.ThreadUtils (not published on
 * Maven Central): the UI-thread helpers the browser calls, over the main looper.
 */
public class ThreadUtils {
    private static Handler uiHandler;

    private static synchronized Handler getUiThreadHandler() {
        if (uiHandler == null) {
            uiHandler = new Handler(Looper.getMainLooper());
        }
        return uiHandler;
    }

    public static Looper getUiThreadLooper() {
        return Looper.getMainLooper();
    }

    public static boolean runningOnUiThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /** Runs r now on the UI thread, else posts it there. */
    public static void runOnUiThread(Runnable r) {
        if (runningOnUiThread()) {
            r.run();
        } else {
            getUiThreadHandler().post(r);
        }
    }

    public static void postOnUiThread(Runnable r) {
        getUiThreadHandler().post(r);
    }

    public static void postOnUiThreadDelayed(Runnable r, long delayMillis) {
        getUiThreadHandler().postDelayed(r, delayMillis);
    }

    /** Drops every task posted through this class that has not run yet. */
    public static void removeCallbacksAndMessages() {
        getUiThreadHandler().removeCallbacksAndMessages(null);
    }

    /** Runs r on the UI thread and returns once it has run. */
    public static void runOnUiThreadBlocking(Runnable r) {
        if (runningOnUiThread()) {
            r.run();
            return;
        }
        FutureTask<Void> task = new FutureTask<Void>(r, null);
        getUiThreadHandler().post(task);
        try {
            task.get();
        } catch (Exception e) {
            throw new RuntimeException("Exception occurred while waiting for runnable", e);
        }
    }
}
