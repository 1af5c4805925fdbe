package com.drarivik.browser.data_manage;

import android.os.Looper;

import com.drarivik.browser.utils.BackgroundExecutor;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs a step on the data handler thread (2), where every provider does its database work, after
 * the work already queued there, then delivers the messages it posted to the main looper.
 */
public final class DataThread {
    private DataThread() {
    }

    public static <T> T call(Callable<T> step) throws Exception {
        FutureTask<T> task = new FutureTask<T>(step);
        BackgroundExecutor.post(2, task);
        T result = task.get(30, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    public static void sync() throws Exception {
        call(new Callable<Object>() {
            @Override
            public Object call() {
                return null;
            }
        });
    }
}
