package nativesdk.ad.common.task;

import android.content.Context;

import java.util.List;

import nativesdk.ad.common.async.base.BackgroundTask;
import nativesdk.ad.common.common.network.data.FetchAdResult;

/**
 * Stand-in for the ad SDK's ad-list request (nativesdk.ad.common.task.AdListLoadTask, not
 * published). Plain: no ad is fetched, so the listener hears onStart() and then an error.
 */
public class AdListLoadTask extends BackgroundTask<Void, List<FetchAdResult.Ad>> {
    private final AdListLoadTaskListener<FetchAdResult.Ad> listener;

    public AdListLoadTask(Context context, String appId, String category, String serverUrl, int minImageNum,
                          int page, String market, String referrer, long waitTime,
                          AdListLoadTaskListener<FetchAdResult.Ad> listener, boolean permc, String placement,
                          int count, boolean preload, int cacheTime) {
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        if (listener != null) {
            listener.onStart();
        }
    }

    @Override
    protected List<FetchAdResult.Ad> doInBackground(Void... params) {
        return null;
    }

    @Override
    protected void onPostExecute(List<FetchAdResult.Ad> result) {
        if (listener != null) {
            listener.onError(new Error("No ad"));
        }
    }
}
