package com.drarivik.safe;

import android.content.Context;

/**
 * Stand-in for the outside safe-scan starter. start() reads SafeService's local list ahead of the
 * first page, on a background thread.
 */
public class SafeScanner {
    private static SafeScanner instance;

    public static synchronized SafeScanner getInstance(Context context) {
        if (instance == null) {
            instance = new SafeScanner();
        }
        return instance;
    }

    public void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                SafeService.getInstance().loadLevels();
            }
        }, "SafeScanner").start();
    }
}
