package nativesdk.ad.common;

import android.content.Context;

import nativesdk.ad.common.utils.SdkInternal;

public class AdSdk {
    /**
     * This will start the SDK loading.
     *
     * @param context - Activity or Application context for initialize SDK
     */
    public static void init(Context context) {
        // Only starts the loader; no app key or listener is supplied here.
        SdkInternal.startLoader(context);

    }

    /**
     * This will initialize the SDK with the given application key.
     *
     * @param context          - Activity or Application context for initialize SDK
     * @param appkey           - developer's application key
     * @param adSdkListener SDK callback object.
     */
    public static void load(final Context context, final String appkey,
                            IAdSdkListener adSdkListener) {
        // This is the step that takes the app key and the result listener.
        SdkInternal.init(context, appkey, adSdkListener);
    }

}
