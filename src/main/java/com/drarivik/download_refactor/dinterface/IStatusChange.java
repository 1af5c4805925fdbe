package com.drarivik.download_refactor.dinterface;

/**
 * A running task reports its percent done (0 to 100) here.
 */
public interface IStatusChange {
    void onStatusChange(long taskId, int progress);
}
