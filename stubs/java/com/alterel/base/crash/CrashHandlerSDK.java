package com.alterel.base.crash;

import android.content.Context;

/**
 * Stand-in for the crash-report library's (com.alterel.base.crash) configuration: the product id,
 * channel and data version that crash reports carry.
 */
public enum CrashHandlerSDK {
    INSTANCE;

    private String productId;
    private String channelId;
    private int dataVersion;

    public void init(Context context, String productId) {
        this.productId = productId;
    }

    public void setChannelIdString(String channelId) {
        this.channelId = channelId;
    }

    public void setDataVersionInt(int dataVersion) {
        this.dataVersion = dataVersion;
    }

    /** "product=..,channel=..,data=.." for the head of a crash file. */
    String describe() {
        return "product=" + productId + ",channel=" + channelId + ",data=" + dataVersion;
    }
}
