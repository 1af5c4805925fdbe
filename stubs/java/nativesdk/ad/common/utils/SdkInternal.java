package nativesdk.ad.common.utils;

import android.content.Context;

import nativesdk.ad.common.IAdSdkListener;

/**
 * Stand-in for the ad SDK's start-up (nativesdk.ad.common.utils.SdkInternal, not published).
 * Plain: it keeps the app key and reports ready; no loader fetches ads.
 */
public class SdkInternal {
    public static void startLoader(Context context) {
    }

    public static void init(Context context, String appKey, IAdSdkListener listener) {
        SdkUtils.setAppId(context, appKey);
        if (listener != null) {
            listener.onReady();
        }
    }
}
