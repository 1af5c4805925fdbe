package com.drarivik.browser.task;

/**
 * Scan work held back until the browser's UI is up; startPending is called once the main screen
 * is ready. Nothing in the browser queues such work, so there is none to start.
 */
public class ScanTaskRunner {
    private static ScanTaskRunner instance;

    public static synchronized ScanTaskRunner getInstance() {
        if (instance == null) {
            instance = new ScanTaskRunner();
        }
        return instance;
    }

    public void startPending() {
    }
}
