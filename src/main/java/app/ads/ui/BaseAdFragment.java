package app.ads.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import nativesdk.ad.common.R;
import nativesdk.ad.common.adapter.INativeAd;
import nativesdk.ad.common.adapter.INativeAdLoadListener;
import nativesdk.ad.common.data.AdInfo;

/**
 * Base of the ad fragments. fragmentType, set by the subclass in onCreate, is the ad type that
 * AppWallLoader.getAds takes (1 all, 2 outside the user's categories, 3 inside them); the view
 * shows the loading layout until an ad is bound to it.
 */
public class BaseAdFragment extends Fragment {
    protected BaseAdFragment fragmentInstance;
    protected int fragmentType;
    protected View rootView;
    protected List<AdInfo> ads;
    protected boolean hasClicked;

    protected INativeAdLoadListener nativeAdListener = new INativeAdLoadListener() {
        @Override
        public void onLoadSuccess() {
        }

        @Override
        public void onLoadFailed(String errMsg) {
        }

        @Override
        public void onAdsLoaded(List<INativeAd> nativeAds) {
        }

        @Override
        public void onAdLoaded(INativeAd nativeAd) {
            if (rootView != null) {
                nativeAd.registerView(rootView);
            }
        }

        @Override
        public void onAdClick(INativeAd nativeAd) {
            hasClicked = true;
        }

        @Override
        public void onAdImpression(INativeAd nativeAd) {
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.anative_advanced_native_ad_progressbar, container, false);
        ads = AppWallLoader.getInstance(getActivity()).getAds(fragmentType);
        return rootView;
    }
}
