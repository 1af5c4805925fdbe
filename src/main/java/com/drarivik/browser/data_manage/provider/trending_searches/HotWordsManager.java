/*
 * Decides when to fetch trending searches and sends result events. One shared instance keeps the
 * time of its last request in memory. updateData posts a HotWordsFetcher through MainThreadPoster
 * only when both that request and the last saved data are more than two whole hours old;
 * updateDataOnColdStart posts one on the instance's first call without any check.
 */
package com.drarivik.browser.data_manage.provider.trending_searches;

import com.drarivik.browser.StatsReporter;
import com.drarivik.browser.data_manage.manager.MainThreadPoster;
import com.drarivik.browser.env.AppEnvUtils;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.browser.utils.Logger;

import java.util.HashMap;

public class HotWordsManager {
    private static HotWordsManager instance = null;
    private long lastUpdateTime;
    private boolean isFirstLoad = true;
    public static RequestListener listener;

    private HotWordsManager() {
    }

    public static HotWordsManager getInstance(RequestListener requestListener) {
        if (instance == null) {
            instance = new HotWordsManager();
        }
        // Overwrites the shared listener on every call, including with null, so the latest
        // caller's listener is the one later fetchers get.
        listener = requestListener;
        return instance;
    }

    public static void reportResult(int action, int reason) {
        Logger.log("HotWords", "---report---mcc=" + AppEnvUtils.getDeviceIdPrefix());
        Logger.log("HotWords", "action="+action+" reason="+reason);
        Logger.log("HotWords", "------------------");
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("action", "" + action);
        params.put("fail_reason", "" + reason);
        params.put("createtime", "" + (System.currentTimeMillis() / 1000));
        StatsReporter.reportEventFlagged("cmbrowser_search_hotword_ad", params,false);
    }

    /**
     * True only for the exact strings "310" through "316"; null or any other value gives false.
     */
    public static boolean isUsMcc(String mcc) {
        if ("310".equals(mcc) || "311".equals(mcc) || "312".equals(mcc) || "313".equals(mcc) || "314".equals(mcc) || "315".equals(mcc) || "316".equals(mcc)) {
            return true;
        }
        return false;
    }

    /**
     * Whole hours since each timestamp, and the smaller one wins. Example: a request 5 h ago and
     * data saved 3 h 40 min ago give min(5, 3) = 3, which passes the > 2 test; 2 h 59 min
     * truncates to 2 and does not. lastUpdateTime starts at 0, so until the first request only the
     * saved data time counts.
     */
    private int getUpdateIntervalHours() {
        long time = System.currentTimeMillis()/1000;
        long lastDataTime = PrefSettingsModel.getInstance().getTrendingSearchUpdateTime();
        int timerInterval = (int) (time - lastUpdateTime) / 3600;
        int dataInterval = (int) (time - lastDataTime) / 3600;
        return Math.min(timerInterval, dataInterval);
    }

    public void updateData() {
        if (getUpdateIntervalHours() > 2) {
            // Set before posting, so further calls within three hours are skipped even while the
            // fetch is still pending.
            lastUpdateTime = System.currentTimeMillis()/1000;
            Logger.log("HotWords", "TrendingSearchesManager:updateData");
            MainThreadPoster.post(new HotWordsFetcher(HotWordsManager.listener, AppEnvUtils.getDeviceIdPrefix()));
        }
    }

    public void updateDataOnColdStart() {
        if (this.isFirstLoad) {
            this.isFirstLoad = false;
            lastUpdateTime = System.currentTimeMillis()/1000;
            Logger.log("HotWords", "TrendingSearchesManager:updateDataForColdStart");
            MainThreadPoster.post(new HotWordsFetcher(HotWordsManager.listener, AppEnvUtils.getDeviceIdPrefix()));
        }
    }


}
