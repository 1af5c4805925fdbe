package nativesdk.ad.common.utils;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import nativesdk.ad.common.common.network.data.FetchAppConfigResult;

/**
 * Stand-in for the ad SDK's server-side config (nativesdk.ad.common.utils.AdConfig, not published).
 * Plain: no config is fetched, so the SDK defaults hold and there is no native-ad source.
 */
public class AdConfig {
    private static AdConfig instance;

    public static synchronized AdConfig getInstance(Context context) {
        if (instance == null) {
            instance = new AdConfig();
        }
        return instance;
    }

    public long getJumpTimeout() {
        return 10000L;
    }

    public long getImmediateJumpDelay() {
        return 0L;
    }

    public int getJumpMode() {
        return 0;
    }

    public String getServerUrl() {
        return "";
    }

    public long getCacheDuration() {
        return 3600000L;
    }

    public List<FetchAppConfigResult.DKConfig> getConfigs() {
        return new ArrayList<FetchAppConfigResult.DKConfig>();
    }
}
