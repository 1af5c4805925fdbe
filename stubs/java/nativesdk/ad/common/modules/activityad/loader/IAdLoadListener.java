package nativesdk.ad.common.modules.activityad.loader;

/**
 * Stand-in for the ad SDK's load callback (nativesdk.ad.common.modules.activityad.loader
 * .IAdLoadListener, not published).
 */
public interface IAdLoadListener {
    void onLoadAdSuccess();

    void onLoadAdStart();

    void onLoadAdFail(Error error);
}
