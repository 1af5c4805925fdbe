/*
 * Contract for an ad source taking a requested count and a load listener.
 */
package nativesdk.ad.common.adapter;

public interface IAdvancedNativeAd {

    public void setCount(int count);

    public void setLoadListener(INativeAdLoadListener nativeAdLoadListener);
}
