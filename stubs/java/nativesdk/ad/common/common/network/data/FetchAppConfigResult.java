package nativesdk.ad.common.common.network.data;

/**
 * Stand-in for the ad SDK's app-config answer (nativesdk.ad.common.common.network.data
 * .FetchAppConfigResult, not published): one native-ad source of the config.
 */
public class FetchAppConfigResult {
    public static class DKConfig {
        public int priority;
        public String source;
        public String id;
        public long cacheTime;
    }
}
