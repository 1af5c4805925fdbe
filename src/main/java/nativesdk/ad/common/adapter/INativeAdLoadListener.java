/*
 * Callbacks for native ad loading: success or a failure message, delivery of many ads or one, and
 * per-ad clicks and impressions.
 */
package nativesdk.ad.common.adapter;

import java.util.List;

public interface INativeAdLoadListener {

    public void onLoadSuccess();

    public void onLoadFailed(String errMsg);

    public void onAdsLoaded(List<INativeAd> nativeAds);

    public void onAdLoaded(INativeAd nativeAd);

    public void onAdClick(INativeAd nativeAd);

    public void onAdImpression(INativeAd nativeAd);
}
