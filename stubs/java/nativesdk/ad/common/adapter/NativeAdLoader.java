package nativesdk.ad.common.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the ad SDK's native-ad loader (nativesdk.ad.common.adapter.NativeAdLoader, not
 * published). Plain: no ad network is asked, so every load ends in onLoadFailed("No fill").
 */
public class NativeAdLoader {
    private final List<String> sources = new ArrayList<String>();
    private INativeAdLoadListener listener;

    public NativeAdLoader(Context context) {
    }

    public void addSource(String source, String placementId, long cacheTime) {
        sources.add(source + ":" + placementId);
    }

    public void setLoadListener(INativeAdLoadListener listener) {
        this.listener = listener;
    }

    public void load(int count) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onLoadFailed("No fill");
                }
            }
        });
    }
}
