package com.drarivik.download_refactor.dinterface;

import com.drarivik.download_refactor.DownloadCallback;
import com.drarivik.download_refactor.DownloadItemInfo;

import java.util.ArrayList;

/**
 * What DownloadManagerImp tells its observer (DownloadController). Statuses are the public ones
 * (1 pending, 2 running, 4 paused, 8 done, 16 failed) with their reasons.
 */
public interface IInnDownloadObserver extends IStatusChange, IScanVirus {
    void onListLoaded(ArrayList<DownloadItemInfo> items);

    void onContinuing(boolean added, long taskId, DownloadItemInfo info);

    void onProgressChange(long taskId, int status, int reason);

    void onProgressUpdate(long taskId, long downloadBytes, long totalBytes, long speed);

    void onTasksRemoved(boolean removed, long[] taskIds);

    DownloadCallback buildTaskHandle(long taskId);

    void notifyFinished();
}
