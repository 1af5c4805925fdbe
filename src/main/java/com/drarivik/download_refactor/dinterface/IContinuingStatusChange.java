package com.drarivik.download_refactor.dinterface;

/**
 * A task reports each change of its internal status code (189 starting, 190 pending, 192 running,
 * 193/194 paused, 195 waiting for network, 196 queued for Wi-Fi, 197 canceled, 200 done, 4xx/49x
 * failed; see StatusMapper).
 */
public interface IContinuingStatusChange {
    void onTaskStatusChange(long taskId, int status);
}
