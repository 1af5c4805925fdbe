package nativesdk.ad.common.task;

import java.util.List;

/**
 * Stand-in for the ad SDK's list-load callback (nativesdk.ad.common.task.AdListLoadTaskListener,
 * not published).
 */
public interface AdListLoadTaskListener<T> {
    void onListLoaded(List<T> result);

    void onStart();

    void onError(Error error);
}
