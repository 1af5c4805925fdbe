package com.drarivik.download_refactor.dinterface;

/**
 * A running task reports its byte counts and its speed in bytes per second.
 */
public interface IProgressChange {
    void onTaskProgressUpdate(long taskId, long downloadBytes, long totalBytes, long speed);
}
