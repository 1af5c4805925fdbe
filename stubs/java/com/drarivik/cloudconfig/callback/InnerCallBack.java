package com.drarivik.cloudconfig.callback;

/**
 * Stand-in for the cloud-config library (com.drarivik.cloudconfig): what the host app tells it
 * about itself.
 */
public interface InnerCallBack {
    String getPackageName();

    String getExtraParams();

    String getChannelId();

    String getAppVersion();
}
