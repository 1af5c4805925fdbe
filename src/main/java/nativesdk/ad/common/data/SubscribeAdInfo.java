/*
 * Plain record of one subscription-type ad with public fields. It can be duplicated through copy
 * or clone, and both return a shallow copy made by Object.clone.
 */
package nativesdk.ad.common.data;

import java.io.Serializable;

/**
 * 订阅类广告实体类
 */

public class SubscribeAdInfo implements Serializable, Cloneable {

    public String noticeUrl;
    public String clickUrl;
    public String title;
    public String description;
    public String imageUrl;
    public String campaignId;
    public String appPackage;
    public String carrier;
    public String countries;
    public String kpi;
    public String incent;
    public long cacheTime;

    /**
     * Shallow copy: the new object shares the same String instances. Any Throwable is caught and
     * printed, so a failure returns null.
     */
    public SubscribeAdInfo copy() {
        SubscribeAdInfo copy = null;
        try {
            copy = (SubscribeAdInfo) super.clone();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return copy;
    }

    /**
     * Made public so code outside the class can clone; it simply delegates to copy.
     */
    @Override
    public Object clone() {

        return copy();
    }

    @Override
    public String toString() {
        // Leaves out appPackage and ends with a fixed type entry that does not come from any
        // field.
        return "SubscribeAdInfo{" + "campaignid='" + campaignId + '\''
                + ", title='" + title + '\''
                + ", description='" + description + '\''
                + ", clkurl='" + clickUrl + '\''
                + ", noticeUrl='" + noticeUrl + '\''
                + ", cacheTime='" + cacheTime + '\''
                + ", carrier='" + carrier + '\''
                + ", kpi='" + kpi + '\''
                + ", incent='" + incent + '\''
                + ", countries='" + countries + '\''
                + ", imageurl='" + imageUrl + '\''
                + ", type='16843169'" + '}';
    }

}
