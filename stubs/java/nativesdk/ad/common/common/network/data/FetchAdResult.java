package nativesdk.ad.common.common.network.data;

import java.io.Serializable;
import java.util.List;

/**
 * Stand-in for the ad SDK's ad-list answer (nativesdk.ad.common.common.network.data.FetchAdResult,
 * not published): the fields of one ad that AdInfo copies.
 */
public class FetchAdResult {
    public static class Ad implements Serializable {
        public String campaignID;
        public String payOut;
        public String packageName;
        public String title;
        public String description;
        public String clickURL;
        public String icon;
        public String appCategory;
        public String appRating;
        public String appReviewNum;
        public String appInstalls;
        public List<String> impurls;
        public String noticeUrl;
        public int clickMode;
        public long cacheTime;
        public String appSize;
        public String connectiontype;
        public String countries;
        public String devicetype;
        public String extra;
        public String imageUrl;
        public String videoUrl;
        public String videoSize;
        public String videoLength;
        public String videoResolution;
        public int isDisplay;
        public long videoExpire;
    }
}
