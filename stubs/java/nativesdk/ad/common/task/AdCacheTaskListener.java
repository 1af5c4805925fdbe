package nativesdk.ad.common.task;

import java.util.List;

/**
 * Stand-in for the ad SDK's cache callback (nativesdk.ad.common.task.AdCacheTaskListener, not
 * published).
 */
public interface AdCacheTaskListener<T> {
    void onCacheLoaded(List<T> result);
}
