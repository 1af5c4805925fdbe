package nativesdk.ad.common.modules.activityad.loader;

/**
 * Stand-in for the ad SDK's loader interface (nativesdk.ad.common.modules.activityad.loader
 * .BaseLoaderInterface, not published): the load calls AppWallLoader implements.
 */
public interface BaseLoaderInterface {
    void load();

    void load(IAdLoadListener listener, boolean forceReload, boolean permc, long waitTime, int cacheTime);

    void load(IAdLoadListener listener, boolean forceReload, boolean permc, String referrer, int cacheTime);
}
