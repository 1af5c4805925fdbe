package com.drarivik.cloudconfig.core;

import android.content.Context;

import com.drarivik.cloudconfig.deepcloudconfig.DeepCloudConfigLoader;

/**
 * Stand-in for the cloud-config library (com.drarivik.cloudconfig). The real library downloads
 * the app's configuration from its service; this one reads it from
 * &lt;files&gt;/cloud_config.json, a JSON object {"&lt;function&gt;": {"&lt;section&gt;":
 * {"&lt;key&gt;": value}}} (function is the number given to CloudConfigDataGetter). Without the
 * file every value is the caller's default.
 */
public class CloudConfigSdk {
    private static Context context;
    private static String channel;
    private static String product;

    public static synchronized boolean isInitialized() {
        return context != null;
    }

    public static synchronized void init(Context ctx) {
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
    }

    public static synchronized Context getContext() {
        return context;
    }

    public static synchronized void setChannelInfo(String channelId, String productName) {
        channel = channelId;
        product = productName;
    }

    /** Loads the stored configuration. */
    public static void start() {
        DeepCloudConfigLoader.getInstance().load();
    }
}
