/*
 * Reads feature switches, counts and strings from cloud configuration through
 * CloudConfigDataGetter, and each read falls back to a default when no cloud value is present.
 * initialize sets up the cloud config SDK and registers this receiver for the config-update
 * broadcast. When that broadcast arrives, a background task compares the stored recommended-site
 * version with the cloud version. If the cloud version is newer, the task downloads the file from
 * the configured URL, writes it to a local path, saves the new version in preferences and restarts
 * the loader. The static getters keep no state; the instance holds a lazily created singleton and
 * a cached ad-block value.
 */
package com.drarivik.browser;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.cmcm.agent.ReportUtils;
import com.cmcm.support.base.StringUtils;
import com.drarivik.browser.data_manage.DataManager;
import com.drarivik.browser.data_manage.manager.update.UpdateManager;
import com.drarivik.browser.env.AppEnvUtils;
import com.drarivik.browser.http.HttpUtils;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.browser.utils.BackgroundExecutor;
import com.drarivik.cloudconfig.callback.InnerCallBack;
import com.drarivik.cloudconfig.callback.InnerCallBackHolder;
import com.drarivik.cloudconfig.core.CloudConfigSdk;
import com.drarivik.cloudconfig.deepcloudconfig.CloudConfigDataGetter;
import com.drarivik.cloudconfig.deepcloudconfig.DeepCloudConfigLoader;
import com.drarivik.cloudconfig.deepcloudconfig.DeepCloudConfigManager;
import com.drarivik.debug.DebugLog;

import ks.cm.antivirus.common.utils.FileUtils;

/**
 * 云控配置
 */
public class CloudConfig extends BroadcastReceiver {

    private static CloudConfig instance;

    /**
     * Lazily creates the shared instance on the first call; later calls return that same object.
     */
    public static CloudConfig getInstance() {
        if (instance == null) {
            instance = new CloudConfig();
        }
        return instance;
    }

    public static boolean isHotwordsBarEnabled() {
        String prefix = AppEnvUtils.getDeviceIdPrefix();
        String supportedOp = "310,311,312,313,314,315,316";
        // The default is true when the device prefix is empty or is found as a substring of the
        // comma-joined list. For example, prefix "312" matches, and so does any shorter piece of
        // an entry, such as "31".
        boolean calculatedVal = TextUtils.isEmpty(prefix) || supportedOp.contains(prefix) || supportedOp.equals("All");

        // A cloud value stored under this section and key overrides the computed default.
        return CloudConfigDataGetter.getBooleanValue(Integer.valueOf(4),
                "cmb_hotwords_bar_cfg",
                "cmb_hotwords_bar_switch",
                calculatedVal);
    }

    public static boolean isHotwordsInSearchEnabled() {
        String prefix = AppEnvUtils.getDeviceIdPrefix();
        String supportedOp = "208,214,222,234,235,262,310,311,312,313,314,315,316,334,404,405,406,525,724,510";
        // Uses a longer list than the hotwords bar switch. An empty prefix still defaults to
        // enabled.
        boolean calculatedVal = TextUtils.isEmpty(prefix) || supportedOp.contains(prefix);

        return CloudConfigDataGetter.getBooleanValue(Integer.valueOf(4),
                "cmb_hotwords_insearch_cfg",
                "cmb_hotwords_insearch_switch",
                calculatedVal);
    }

    /**
     * Uses the same list and default rule as the in-search switch, but reads its own section and
     * key.
     */
    public static boolean isHotwordsHomepageEnabled() {
        String prefix = AppEnvUtils.getDeviceIdPrefix();
        String supportedOp = "208,214,222,234,235,262,310,311,312,313,314,315,316,334,404,405,406,525,724,510";
        boolean calculatedVal = TextUtils.isEmpty(prefix) || supportedOp.contains(prefix);

        return CloudConfigDataGetter.getBooleanValue(Integer.valueOf(4),
                "cmb_hotwords_homepage_cfg",
                "cmb_hotwords_homepage_swtich",
                calculatedVal);
    }

    /**
     * Disabled unless the cloud config turns it on.
     */
    public static boolean isTrendingInSearchStyle() {
        return CloudConfigDataGetter.getBooleanValue(Integer.valueOf(3),
                "cmb_trending_cfg",
                "cmb_trending_insearch_style",
                false);
    }

    /**
     * Always returns false, whatever the cloud config holds.
     */
    public static boolean isAlwaysOff() {
        return false;
    }

    /**
     * Shown by default; only a cloud value of false hides it.
     */
    public static boolean isHomeSearchShown() {
        return CloudConfigDataGetter.getBooleanValue(Integer.valueOf(3),
                "cmb_homesearch_cfg",
                "cmb_homesearch_show",
                true);
    }

    /**
     * The four pull-tips getters read one shared section. Their defaults are 0 for the switch, 3
     * for the count and the time, and an empty string for the words.
     */
    public static int getPullTipsSwitch() {
        return CloudConfigDataGetter.getIntValue(Integer.valueOf(3),
                "armorfly_pop-up_pull_tips",
                "pull_tips_switch",
                0);
    }

    public static int getPullTipsNum() {
        return CloudConfigDataGetter.getIntValue(Integer.valueOf(3),
                "armorfly_pop-up_pull_tips",
                "pull_tips_num",
                3);
    }

    public static int getPullTipsTime() {
        return CloudConfigDataGetter.getIntValue(Integer.valueOf(3),
                "armorfly_pop-up_pull_tips",
                "pull_tips_time",
                3);
    }

    public static String getPullTipsWords() {
        return CloudConfigDataGetter.getStringValue(Integer.valueOf(3),
                "armorfly_pop-up_pull_tips",
                "pull_tips_words",
                "");
    }

    /**
     * Always returns false, whatever the cloud config holds.
     */
    public static boolean isDisabledFlag() {
        return false;
    }

    /**
     * Forces the version to 0 when no URL is configured, so a version without a URL never starts a
     * download. For example, cloud version 5 with an empty URL returns 0, and
     * updateRecommendedSite then takes its else branch.
     */
    private int getRecommendedSiteVersion() {
        int ver = CloudConfigDataGetter.getIntValue(Integer.valueOf(3),
                "armorfly_recommended_site_cloud_config",
                "armorfly_recommended_site_version_config",
                0);
        final String url = CloudConfigDataGetter.getStringValue(Integer.valueOf(3),
                "armorfly_recommended_site_cloud_config",
                "armorfly_recommended_site_url_config",
                null);


        if (StringUtils.isNullOrEmpty(url)) {
            ver = 0;
        }

        return ver;
    }

    private String getRecommendedSiteUrl() {
        final String url = CloudConfigDataGetter.getStringValue(Integer.valueOf(3),
                "armorfly_recommended_site_cloud_config",
                "armorfly_recommended_site_url_config",
                null);

        return url;
    }

    /**
     * 0xFFFFFFFF is -1 as an int. getAdblockRule treats it as "not yet loaded".
     */
    private int adblockValue = 0xFFFFFFFF;

    /**
     * Runs on the background executor, because it performs a blocking HTTP fetch and a file write.
     */
    private void updateRecommendedSite() {
        PrefSettingsModel psm = PrefSettingsModel.getInstance();
        int oldVer = psm.getRecommendCloudJsonVer();
        int newVer = getRecommendedSiteVersion();
        if (DebugLog.enabled)
            DebugLog.log("CloudConfig", "recommend cloud config: old ver:" + oldVer + ", cloud ver:" + newVer);
        // Downloads only when the cloud version is positive and above the stored one. For example,
        // stored 2 and cloud 3 downloads; stored 3 and cloud 3, or cloud 0, does not.
        if (newVer > 0 && oldVer < newVer) {
            //download file now
            final String url = getRecommendedSiteUrl();
            if (!TextUtils.isEmpty(url)) {
                UpdateManager um = UpdateManager.getInstance();
                String path = um.getFilePath(3);
                String s = HttpUtils.fetchText(url);
                if (DebugLog.enabled)
                    DebugLog.log("CloudConfig", "recommend config local path:" + path);
                try {
                    // The version and flags are saved only after the write succeeds. If the write
                    // throws, the stored version stays old, so the next refresh tries the download
                    // again.
                    FileUtils.writeToFile(s, path, false);
                    psm.saveRecommendCloudJsonVer(newVer);
                    psm.saveRecommendCloudUpdated(true);
                    psm.saveRecommendCloudPending(false);
                    // The loader is restarted last, so it reads the file that was just written.
                    DataManager.getInstance().getRecommendCloudProvider().getLoader().startup();
                } catch (Exception e) {
                    if (DebugLog.enabled)
                        DebugLog.log("CloudConfig", "download recommend cloud config file failed!");
                    //do nothing now
                }
            }
        } else {
            //if first launch, insert firstly
            if (psm.isFreshUser() && psm.getRecommendCloudDbVer() == 0) {
                // Reached when no newer version is available. Default sites are inserted only for
                // a fresh user whose recommended database version is still 0.
                DataManager.getInstance().getRecommendProvider().insertDefaultSites();
            }
        }
    }

    /**
     * Requests the deep config update on background executor 2 rather than on the calling thread.
     */
    public void startDeepCloudSync() {
        BackgroundExecutor.execute(2, new Runnable() {
            @Override
            public void run() {
                DeepCloudConfigManager.getInstance().requestUpdate();
            }
        });
    }

    public void initialize(final Context context) {
        // Initialization runs only once. With a null context, or once the SDK is initialized, the
        // call does nothing, so the receiver is registered at most once.
        if (context != null && !CloudConfigSdk.isInitialized()) {
            final String channel = ReportUtils.getChannel(context);
            BackgroundExecutor.cancel(0);
            CloudConfigSdk.init(context);
            CloudConfigSdk.setChannelInfo(channel, "armorfly");
            // The callback hands the SDK the package name, the channel read above and the app
            // version name. It keeps a reference to the context passed in here.
            InnerCallBackHolder.set(new InnerCallBack() {
                @Override
                public String getPackageName() {
                    return context.getPackageName();
                }

                @Override
                public String getExtraParams() {
                    return "";
                }

                @Override
                public String getChannelId() {
                    return channel;
                }

                @Override
                public String getAppVersion() {
                    return AppEnvUtils.getVersionName();
                }
            });
            // The deep config manager is initialized before the SDK starts. The receiver is
            // registered after the start, so update broadcasts reach onReceive from then on.
            DeepCloudConfigManager.getInstance().initialize();
            CloudConfigSdk.start();

            context.registerReceiver(this, new IntentFilter("com.cmplay.activesdk.cloud_cfg.update"));

            BackgroundExecutor.execute(2, new Runnable() {
                @Override
                public void run() {
                    // Loads the deep cloud config on executor 2, away from the caller's thread.
                    DeepCloudConfigLoader.getInstance().load();
                }
            });
        }
    }

    /**
     * In debug builds, the system property is read on every call and overwrites the cached value.
     * When the property is unset, its default of -1 leaves the sentinel in place, so the cloud
     * value (default 1) is read next. Once a value other than -1 is cached, the cloud config is
     * not read again.
     */
    public int getAdblockRule() {
        if (DebugLog.enabled) {
            adblockValue = (int) android.os.SystemProperties.getLong("debug.armorfly.adblock_value", 0xFFFFFFFF);
        }
        if (adblockValue == 0xFFFFFFFF) {
            adblockValue = CloudConfigDataGetter.getIntValue(Integer.valueOf(3),
                    "armorfly_adblock_rule_cloud_config",
                    "armorfly_adblock_rule_download_config",
                    1);

        }
        return adblockValue;
    }

    public void refreshRecommendedSite() {
        BackgroundExecutor.execute(2, new Runnable() {
            @Override
            public void run() {
                updateRecommendedSite();
            }
        });
    }

    /**
     * Returns the cloud value minus one, except that 0 stays 0. For example, the default 3 gives
     * 2, a cloud 5 gives 4, and a cloud 0 gives 0.
     */
    public int getGpRating() {
        int rating = CloudConfigDataGetter.getIntValue(Integer.valueOf(3),
                "armorfly_gp_rating",
                "val",
                3);
        if (rating != 0)
            return (rating - 1);
        else
            return rating;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Reacts only to the cloud config update action that initialize registers for, and starts
        // the recommended-site refresh.
        if (action.equals("com.cmplay.activesdk.cloud_cfg.update")) {
            refreshRecommendedSite();
        }
    }
    public String getAvazuAppId() {
        // Reads an app id string from the homepage icon section; when the cloud has no value, the
        // literal default is returned.
        String id = CloudConfigDataGetter.getStringValue(Integer.valueOf(3),
                "armorfly_homepage_avazu_icon",
                "app_id",
                "YOUR_AVAZU_APP_ID");
        return id;
    }

}
