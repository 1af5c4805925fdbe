package nativesdk.ad.common.task;

import android.content.Context;

import nativesdk.ad.common.async.base.BackgroundTask;
import nativesdk.ad.common.common.support.Logger;

/**
 * Stand-in for the ad SDK's click-tracking request (nativesdk.ad.common.task.AdClickTask, not
 * published). Plain: no ad network is contacted.
 */
public class AdClickTask extends BackgroundTask<Void, Void> {
    private final String url;

    public AdClickTask(Context context, String url, int clickMode, boolean download, String extraA, String extraB,
                       long preclickTime, String extraC) {
        this.url = url;
    }

    @Override
    protected Void doInBackground(Void... params) {
        Logger.debug("AdClickTask", "not sent: " + url);
        return null;
    }
}
