package nativesdk.ad.common.task;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import nativesdk.ad.common.async.base.BackgroundTask;
import nativesdk.ad.common.data.AdInfo;

/**
 * Stand-in for the ad SDK's ad cache reader (nativesdk.ad.common.task.CacheAdsTask, not
 * published). Plain: no ad was fetched, so the cache is always empty.
 */
public class CacheAdsTask extends BackgroundTask<Void, List<AdInfo>> {
    private final AdCacheTaskListener<AdInfo> listener;

    public CacheAdsTask(Context context, int count, String placement, int adType, AdCacheTaskListener<AdInfo> listener) {
        this.listener = listener;
    }

    @Override
    protected List<AdInfo> doInBackground(Void... params) {
        return new ArrayList<AdInfo>();
    }

    @Override
    protected void onPostExecute(List<AdInfo> result) {
        if (listener != null) {
            listener.onCacheLoaded(result);
        }
    }
}
