/*
 * Declares the contract for download observers: one method returns a task's DownloadCallback by
 * id, and the others deliver events about status, scan results, progress and the loading, adding
 * and removal of tasks.
 */
package com.drarivik.download_refactor.dinterface;

import com.drarivik.download_refactor.DownloadCallback;
import com.drarivik.download_refactor.DownloadItemInfo;

import java.util.ArrayList;

/**
 * What DownloadController tells its observers (the download list, the notifier).
 */
public interface IDownloadObserver {
    DownloadCallback getCallback(long taskId);

    void onStatusChanged(long taskId, int status, int reason);

    void onTaskDetailChanged(long taskId, int checkResult, String md5, long scanTime);

    void onTaskProgress(long taskId, long currentBytes, long totalBytes, long speed);

    void onTasksLoaded(ArrayList<DownloadItemInfo> tasks);

    void onTaskAdded(boolean added, long taskId, DownloadItemInfo info);

    void onTasksRemoved(boolean removed, long[] taskIds);
}
