package com.drarivik.browser.utils;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shared threads of the app. The id given to post/postDelayed/submit/execute/getHandler/
 * getExecutor/cancel names the thread: 0 the UI thread, 1 "io" (files and databases), 2 "data"
 * (the data managers, cloud config, network state), 3 "download" (the download engine). Each
 * runs its tasks one after another, in the order posted. execute(Runnable) and
 * getExecutorService() use a separate unbounded pool.
 */
public class BackgroundExecutor {
    private static HandlerThread backgroundThread;
    
    static {
        // Started when the class loads, so getLooper has a running thread; it runs at the lowest
        // priority.
        backgroundThread = new HandlerThread("BackgroundHandler", Process.THREAD_PRIORITY_LOWEST);
        backgroundThread.start();
    }
    
    /**
     * Unbounded cached pool: a task may start a new thread whenever none is idle.
     */
    private static ExecutorService executorService = Executors.newCachedThreadPool();

    private static final String[] HANDLER_NAMES = {"ui", "io", "data", "download"};
    private static final Handler[] handlers = new Handler[HANDLER_NAMES.length];
    private static final Executor[] executors = new Executor[HANDLER_NAMES.length];
    
    public static ExecutorService getExecutorService() {
        return executorService;
    }

    public static void execute(Runnable task) {
        executorService.execute(task);
    }

    public static Looper getLooper() {
        return backgroundThread.getLooper();
    }

    /** Starts the handler threads now rather than on first use. */
    public static void init() {
        for (int i = 0; i < handlers.length; i++) {
            getHandler(i);
        }
    }

    /** Stops the background handler threads; tasks not yet run are dropped. */
    public static synchronized void shutdown() {
        for (int i = 1; i < handlers.length; i++) {
            if (handlers[i] != null) {
                handlers[i].getLooper().quit();
                handlers[i] = null;
            }
        }
    }

    public static synchronized Handler getHandler(int id) {
        if (id < 0 || id >= handlers.length) {
            id = 1;
        }
        if (handlers[id] == null) {
            if (id == 0) {
                handlers[id] = new Handler(Looper.getMainLooper());
            } else {
                HandlerThread thread = new HandlerThread(HANDLER_NAMES[id]);
                thread.start();
                handlers[id] = new Handler(thread.getLooper());
            }
        }
        return handlers[id];
    }

    public static void post(int id, Runnable task) {
        getHandler(id).post(task);
    }

    public static void post(int id, Runnable task, long delayMillis) {
        postDelayed(id, task, delayMillis);
    }

    public static void postDelayed(int id, Runnable task, long delayMillis) {
        getHandler(id).postDelayed(task, delayMillis);
    }

    public static void submit(int id, Runnable task) {
        post(id, task);
    }

    public static void submit(int id, Runnable task, long delayMillis) {
        postDelayed(id, task, delayMillis);
    }

    /** Drops the tasks posted to thread id that have not run yet. */
    public static void cancel(int id) {
        getHandler(id).removeCallbacksAndMessages(null);
    }

    /** An Executor that posts to thread id. */
    public static synchronized Executor getExecutor(final int id) {
        int index = id < 0 || id >= executors.length ? 1 : id;
        if (executors[index] == null) {
            executors[index] = new Executor() {
                @Override
                public void execute(Runnable command) {
                    post(id, command);
                }
            };
        }
        return executors[index];
    }

    public static void execute(int id, Runnable task) {
        getExecutor(id).execute(task);
    }
}
