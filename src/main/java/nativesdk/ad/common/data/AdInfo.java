/*
 * Serializable, mutable record of one ad, built field by field from a fetched server ad. The
 * mapping constructor copies most values as they are. It keeps only the first impression URL,
 * turns cache time from seconds into milliseconds, and parses the click id and share group out of
 * the ad's extra payload. A few fields are left for other code to fill. toString dumps nearly
 * every field for logging.
 */
package nativesdk.ad.common.data;

import java.io.Serializable;

import nativesdk.ad.common.common.network.data.FetchAdResult;
import nativesdk.ad.common.modules.activityad.parser.ExtraParser;

/**
 * 广告实体类
 * 
 */

public class AdInfo implements Serializable, Cloneable {

    public String noticeUrl;
    public String clickUrl;
    /**
     * The mapping constructor never sets this, so it stays null until assigned.
     */
    public String loadedClickUrl;
    public String title;
    public String description;
    public String icon;
    public String imageUrl;
    public int isDisplay;
    public String type;
    public String campaignId;
    public String payOut;
    public String packageName;
    public String appCategory;
    public String appRating;
    public String appReviewNum;
    public String appInstalls;
    /**
     * Reset to 0 by the mapping constructor.
     */
    public long preclickTime;
    public String impUrl;
    public String connectionType;
    public String deviceType;
    public int clickMode;
    /**
     * Stored in milliseconds once built by the mapping constructor.
     */
    public long cacheTime;
    /**
     * Not set by either constructor, so it starts at 0.
     */
    public long cacheExpire;
    public String appSize;
    public String countries;
    public String clickId;
    public String shareGroup;
    public String videoUrl;
    public String videoResolution;
    public String videoSize;
    public String videoLength;
    public long videoExpire;

    /**
     * Leaves every field at its default, null or 0, for callers that fill fields directly.
     */
    public AdInfo() {
    }

    /**
     * Dereferences ad without a check, so a null ad throws NullPointerException. adType is stored
     * as given in type.
     */
    public AdInfo(FetchAdResult.Ad ad, String adType) {
        this.campaignId = ad.campaignID;
        this.payOut = ad.payOut;
        this.packageName = ad.packageName;
        this.title = ad.title;
        this.description = ad.description;
        this.clickUrl = ad.clickURL;
        this.icon = ad.icon;
        this.appCategory = ad.appCategory;
        this.appRating = ad.appRating;
        this.appReviewNum = ad.appReviewNum;
        this.appInstalls = ad.appInstalls;

        // Only the first impression URL is kept. For example, a list [u1, u2] gives u1, and a null
        // or empty list gives null.
        if (ad.impurls != null && ad.impurls.size() > 0) {
            this.impUrl = ad.impurls.get(0);
        } else {
            this.impUrl = null;
        }

        // Example of the cache time step below: a cacheTime of 30 seconds becomes 30000 ms. The
        // 1000L literal makes the product a long.
        this.preclickTime = 0;
        this.noticeUrl = ad.noticeUrl;
        this.clickMode = ad.clickMode;
        // 秒转毫秒
        this.cacheTime = ad.cacheTime * 1000L;
        this.appSize = ad.appSize;
        this.connectionType = ad.connectiontype;
        this.countries = ad.countries;
        this.deviceType = ad.devicetype;
        // Click id and share group both come from the same extra payload, each through its own
        // ExtraParser call.
        this.clickId = ExtraParser.parseClickId(ad.extra);
        this.shareGroup = ExtraParser.parseShareGroup(ad.extra);
        this.imageUrl = ad.imageUrl;
        this.videoUrl = ad.videoUrl;
        this.videoSize = ad.videoSize;
        this.videoLength = ad.videoLength;
        this.videoResolution = ad.videoResolution;
        this.type = adType;
        this.isDisplay = ad.isDisplay;
        this.videoExpire = ad.videoExpire;
    }

    @Override
    public String toString() {
        // Keys use short lowercase names such as pkgname and clkurl rather than the field names.
        // Every value is wrapped in single quotes, numbers included, and null prints as null.
        // impUrl and cacheExpire are left out.
        return "AdInfo{" + "campaignid='" + campaignId + '\''
                + ", payout='" + payOut + '\''
                + ", pkgname='" + packageName + '\''
                + ", title='" + title + '\''
                + ", description='" + description + '\''
                + ", clkurl='" + clickUrl + '\''
                + ", icon='" + icon + '\''
                + ", appcategory='" + appCategory + '\''
                + ", apprating='" + appRating + '\''
                + ", appreviewnum='" + appReviewNum + '\''
                + ", appinstalls='" + appInstalls + '\''
                + ", loadedclickurl='" + loadedClickUrl + '\''
                + ", preclickTime='" + preclickTime + '\''
                + ", noticeUrl='" + noticeUrl + '\''
                + ", clickMode='" + clickMode + '\''
                + ", cacheTime='" + cacheTime + '\''
                + ", appsize='" + appSize + '\''
                + ", connectiontype='" + connectionType + '\''
                + ", countries='" + countries + '\''
                + ", devicetype='" + deviceType + '\''
                + ", clkid='" + clickId + '\''
                + ", sharegp='" + shareGroup + '\''
                + ", imageurl='" + imageUrl + '\''
                + ", videourl='" + videoUrl + '\''
                + ", videosize='" + videoSize + '\''
                + ", videolength='" + videoLength + '\''
                + ", videoresolution='" + videoResolution + '\''
                + ", videoreexpire='" + videoExpire + '\''
                + ", type='" + type + '\''
                + ", isDisplay='" + isDisplay + '\''
                + '}';
    }

}
