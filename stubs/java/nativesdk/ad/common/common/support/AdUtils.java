package nativesdk.ad.common.common.support;

import android.content.Context;

import java.util.List;

import nativesdk.ad.common.data.AdInfo;

/**
 * Stand-in for the ad SDK's ad helper (nativesdk.ad.common.common.support.AdUtils, not published).
 * Plain: no ad is fetched here, so there is nothing to hand to other ad modules or to preload.
 */
public class AdUtils {
    public static void dispatchAds(Context context, String appId, List<AdInfo> ads) {
        Logger.debug("AdUtils", "dispatchAds: " + (ads == null ? 0 : ads.size()));
    }

    public static void preloadImages(Context context, List<AdInfo> ads, int count) {
        Logger.debug("AdUtils", "preloadImages: " + count);
    }
}
