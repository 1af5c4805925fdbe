/*
 * Wraps a Facebook Audience Network NativeAd behind the SDK's native-ad interfaces. setCount
 * validates the requested number, registers any configured test devices, then builds the Facebook
 * ad and starts loading it. Until that happens, the wrapped ad is null, so the getters return null
 * and the view methods do nothing to it. The SDK's load, click and impression callbacks are passed
 * to the stored listener with this adapter as the ad. The listener field is read only when a
 * callback fires, so a listener set after loading finishes misses onAdLoaded.
 */
package nativesdk.ad.common.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSettings;
import com.facebook.ads.NativeAd;

import java.util.List;

import nativesdk.ad.common.common.support.Logger;
import nativesdk.ad.common.utils.SdkUtils;

/**
 * Native ad adapter backed by the Facebook Audience Network SDK.
 */
public class FacebookNativeAd extends BaseNativeAd implements IAdvancedNativeAd {

    private Context context;

    private INativeAdLoadListener loadListener;
    /**
     * This is null until createNativeAd runs, and each call to setCount replaces it.
     */
    private NativeAd facebookAd;

    public FacebookNativeAd(Context context, String placementId) {
        this.context = context;
        this.placementId = placementId;
    }

    /**
     * Each call builds a new NativeAd for the same placement and starts loading it.
     */
    private void createNativeAd() {
        facebookAd = new NativeAd(context, placementId);
        facebookAd.setAdListener(new AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // The load time is written to the inherited timestamp field, replacing its initial
                // -1.
                timestamp = System.currentTimeMillis();
                if (loadListener != null) {
                    loadListener.onAdLoaded(FacebookNativeAd.this);
                }
            }

            @Override
            public void onAdClicked(Ad ad) {
                if (loadListener != null) {
                    loadListener.onAdClick(FacebookNativeAd.this);
                }
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                if (loadListener != null) {
                    loadListener.onAdImpression(FacebookNativeAd.this);
                }
            }
        });
        facebookAd.loadAd();
    }

    @Override
    public void setCount(int count) {
        // The bounds are inclusive: 1 and 100 pass, while 0 or 101 throw before any SDK call is
        // made.
        if (count < 1 || count > 100) {
            throw new IllegalArgumentException("Wrong ad num: " + count + ", should be in [1, 100]");
        }

        // Test devices are added before the ad is created and loaded below.
        List<String> testDevices = SdkUtils.getTestDevices(context.getApplicationContext());
        if (testDevices != null && testDevices.size() != 0) {
            Logger.w("FB test devices: " + testDevices.toString());
            AdSettings.addTestDevices(testDevices);
        }

        Logger.w("is FB Test Device ? " + AdSettings.isTestMode(context));

        createNativeAd();
    }

    @Override
    public void registerView(View view) {
        // Calling super first keeps the base impression counter in step with each registration.
        super.registerView(view);

        if (facebookAd != null) {
            facebookAd.registerViewForInteraction(view);
        }
    }

    @Override
    public void setLoadListener(INativeAdLoadListener loadListener) {
        this.loadListener = loadListener;
    }

    @Override
    public String getTitle() {
        // This returns a fixed source label, not the ad's headline; getDescription supplies the
        // body text.
        return "facebook";
    }

    @Override
    public String getDescription() {
        return facebookAd == null ? null : facebookAd.getAdBody();
    }

    @Override
    public void unregisterView(View view) {
        if (facebookAd != null) {
            facebookAd.unregisterView();
        }
        // Clicking opens the AdChoices link in a browser
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The link is read at click time from the current ad, and the click does nothing
                // if there is no ad or no link.
                if (facebookAd != null && facebookAd.getAdChoicesLinkUrl() != null) {
                    Intent browseIntent = new Intent();
                    browseIntent.setAction(Intent.ACTION_VIEW);
                    browseIntent.setData(Uri.parse(facebookAd.getAdChoicesLinkUrl()));
                    // FLAG_ACTIVITY_NEW_TASK is needed because the stored context may not be an
                    // Activity, and Android requires this flag to start an activity from outside
                    // one.
                    browseIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    context.startActivity(browseIntent);
                }
            }
        });
    }

    @Override
    public String getIconUrl() {
        return facebookAd == null ? null : facebookAd.getAdIcon().getUrl();
    }

    @Override
    public String getImageUrl() {
        return facebookAd == null ? null : facebookAd.getAdCoverImage().getUrl();
    }

    @Override
    public String getCallToAction() {
        return facebookAd == null ? null : facebookAd.getAdCallToAction();
    }

    @Override
    public Object getNativeData() {
        // Returns the raw Facebook NativeAd, which is null before loading, for callers that need
        // SDK-specific fields.
        return facebookAd;
    }

    @Override
    public String getPackageName() {
        return facebookAd == null ? null : facebookAd.getAdBody();
    }

    @Override
    public String getCategory() {
        return facebookAd == null ? null : facebookAd.getAdChoicesIcon().getUrl();
    }
}
