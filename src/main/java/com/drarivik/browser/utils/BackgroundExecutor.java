package com.drarivik.browser.utils;

import android.os.HandlerThread;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackgroundExecutor {
    private static HandlerThread backgroundThread;
    
    static {
        // Started when the class loads, so getLooper has a running thread; it runs at the lowest
        // priority.
        backgroundThread = new HandlerThread("BackgroundHandler", Thread.MIN_PRIORITY);
        backgroundThread.start();
    }
    
    /**
     * Unbounded cached pool: a task may start a new thread whenever none is idle.
     */
    private static ExecutorService executorService = Executors.newCachedThreadPool();
    
    public static ExecutorService getExecutorService() {
        return executorService;
    }

    public static void execute(Runnable task) {
        executorService.execute(task);
    }

    public static Looper getLooper() {
        return backgroundThread.getLooper();
    }
}
