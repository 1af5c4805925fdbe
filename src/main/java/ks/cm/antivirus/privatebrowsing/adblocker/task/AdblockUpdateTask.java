/*
 * Decides when ad-block rule files should be refreshed and hands the actual work to the shared
 * AdblockFileDownloader. The time of the last update is kept in milliseconds in the "adblock"
 * SharedPreferences. checkUpdate compares the seconds since then with a minimum interval picked by
 * update mode and network type; when the interval has passed, it calls downloadAll and records the
 * new time. start stores the mode, schedules the downloader's update, then checks at once. Rule
 * registration, the callback and file deletion pass straight through to the downloader.
 */
package ks.cm.antivirus.privatebrowsing.adblocker.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.alterel.security.util.NetworkUtil;
import com.alterel.security.util.Singleton;
import com.drarivik.browser.KApplication;
import com.drarivik.debug.DebugLog;

import ks.cm.antivirus.privatebrowsing.adblocker.AdBlockUtils.RuleType;

public class AdblockUpdateTask {

    private static Singleton<AdblockUpdateTask> singleton = new Singleton<AdblockUpdateTask>() {
        @Override
        protected AdblockUpdateTask create() {
            return new AdblockUpdateTask();
        }
    };

    public static AdblockUpdateTask getInstance() {
        return singleton.get();
    }
    public static enum UpdateMode {
        UPDATE_MODE_EMERGECY,
        UPDATE_MODE_NORMAL,
    }

    private UpdateMode updateMode = UpdateMode.UPDATE_MODE_NORMAL;
    AdblockFileDownloader downloader;
    Context context;
    // Minimum seconds between updates for each mode, on Wi-Fi and on other networks.
    private static final long[] wifiIntervals;
    private static final long[] mobileIntervals;
    static {
        // Indexed by enum ordinal, so the mode order must match. Emergency allows an update at any
        // time on Wi-Fi and after 259200 s on mobile networks; normal mode waits 259200 s on Wi-Fi
        // and 604800 s on mobile networks.
        wifiIntervals = new long[2];
        wifiIntervals[UpdateMode.UPDATE_MODE_EMERGECY.ordinal()] = 0L;
        wifiIntervals[UpdateMode.UPDATE_MODE_NORMAL.ordinal()] = 3 * 24 * 3600L;
        mobileIntervals = new long[2];
        mobileIntervals[UpdateMode.UPDATE_MODE_EMERGECY.ordinal()] = 3 * 24 * 3600L;
        mobileIntervals[UpdateMode.UPDATE_MODE_NORMAL.ordinal()] = 7 * 24 * 3600L;
    }

    public AdblockUpdateTask() {
        downloader = AdblockFileDownloader.getInstance();
        context = KApplication.getInstance().getApplicationContext();
        SharedPreferences sp = context.getSharedPreferences("adblock", Context.MODE_PRIVATE);
        // With no stored time yet, the current time is saved, so the first update waits a full
        // interval unless the mode is emergency on Wi-Fi.
        long ts = sp.getLong("update_last_time", -1L);
        if (ts == -1L) {
            saveLastUpdateTime();
        }
    }
    private void saveLastUpdateTime() {
        SharedPreferences sp = context.getSharedPreferences("adblock", Context.MODE_PRIVATE);
        Long ts = System.currentTimeMillis();
        Editor editor = sp.edit();
        editor.putLong("update_last_time", ts.longValue()).commit();
    }
    private long getLastUpdateTime() {
        SharedPreferences sp = context.getSharedPreferences("adblock", Context.MODE_PRIVATE);
        return sp.getLong("update_last_time", 0L);
    }
    private boolean shouldUpdate(UpdateMode mode) {
        // The millisecond difference is turned into seconds. With a last update 4 days ago, 345600
        // s is at least 259200, so normal mode updates on Wi-Fi but not on a mobile network, which
        // needs 604800 s.
        long currentTs = (System.currentTimeMillis() - getLastUpdateTime()) / 1000L;
        if (NetworkUtil.IsWifiNetworkAvailable(context)) {
            if (currentTs < wifiIntervals[mode.ordinal()]) {
                return false;
            }
        } else if (NetworkUtil.IsNetworkAvailable(context)) {
            if (currentTs < mobileIntervals[mode.ordinal()]) {
                return false;
            }
        } else {
            // Without any network, no update is attempted.
            return false;
        }
        return true;
    }

    public void addRule(RuleType ruleType) {
        downloader.addRule(ruleType);
    }
    public void setDownloadCallback(AdblockFileDownloader.DownloadCallback callback) {
        downloader.setCallback(callback);
    }

    public void deleteRuleFile(RuleType rule) {
        DebugLog.log("AdblockFileUpdateTask", "deleteRuleFile");
        downloader.deleteRuleFile(rule);
    }

    public void start(UpdateMode mode) {
        DebugLog.log("AdblockFileUpdateTask", "start mode:" + mode);
        updateMode = mode;
        downloader.scheduleUpdate();
        checkUpdate(updateMode);
    }

    public void checkUpdate(UpdateMode mode) {
        DebugLog.log("AdblockFileUpdateTask", "check update mode:" + mode);
        // Synchronized so that two concurrent checks cannot both pass before the new time is
        // saved.
        synchronized (this) {
            if (shouldUpdate(mode)) {
                downloader.downloadAll();
                // The time is recorded as soon as downloadAll returns, so the next interval counts
                // from this attempt.
                saveLastUpdateTime();
            }
        }
    }
}
