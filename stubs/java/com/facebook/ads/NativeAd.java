package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * Stand-in for Facebook Audience Network's NativeAd (com.facebook.ads, the 4.x SDK is not on Maven
 * Central). Plain: no ad is fetched, so loadAd() ends in onError(NO_FILL) and the ad has no
 * content.
 */
public class NativeAd implements Ad {
    /** An image of the ad (cover, icon, AdChoices icon). */
    public static class Image {
        private final String url;

        Image(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }

    private final String placementId;
    private AdListener listener;

    public NativeAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onError(NativeAd.this, AdError.NO_FILL);
                }
            }
        });
    }

    public void registerViewForInteraction(View view) {
    }

    public void unregisterView() {
    }

    public Image getAdCoverImage() {
        return new Image(null);
    }

    public Image getAdIcon() {
        return new Image(null);
    }

    public Image getAdChoicesIcon() {
        return new Image(null);
    }

    public String getAdChoicesLinkUrl() {
        return null;
    }

    public String getAdTitle() {
        return null;
    }

    public String getAdBody() {
        return null;
    }

    public String getAdCallToAction() {
        return null;
    }
}
