package com.drarivik.download_refactor;

import com.drarivik.browser.model.impl.PrefSettingsModel;

/**
 * How many downloads run at once; the others wait as pending until a slot frees.
 */
public class DownloadConfig {
    private static int threadCount = -1;

    public static synchronized void setThreadCount(int count) {
        threadCount = Math.max(1, count);
        DownloadCallback.onSlotsChanged();
    }

    public static synchronized int getThreadCount() {
        if (threadCount < 1) {
            threadCount = Math.max(1, PrefSettingsModel.getInstance().getMaxDlFileNum());
        }
        return threadCount;
    }
}
