package com.drarivik.browser.utils;

import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.Base64;

import com.drarivik.browser.env.AppEnvUtils;
import com.drarivik.browser.env.LanguageCountry;

public class UrlUtils4 {
    /**
     * These are prefixes, not whole urls: "about:" blocks every about: page, about:blank included.
     */
    private static final String[] blockedUrls = {
            "http://cb.telbenex.com/webpage/risky.html",
            "http://cb.telbenex.com/webpage/unsafe.html",
            "http://cb.telbenex.com/webpage/welcomefeatures",
            "file:///android_asset/welcome.html",
            "about:"
    };

    public final static String[] externalSchemes = {"file:",
            "ftp:", "market:", "about:", "wtai:", "data:"};

    public static boolean isBlockedUrl(String url) {
        return matchesPrefix(url, blockedUrls);
    }


    /**
     * Case-insensitive prefix match against each entry; a null url matches nothing.
     */
    private static boolean matchesPrefix(String url, String[] list) {
        if (url != null) {
            int num = list.length;
            for (int i = 0; i < num; i++) {
                String item = list[i];
                if (url.regionMatches(true, 0, item, 0, item.length()))
                    return true;
            }
        }
        return false;
    }


    /**
     * 是否是外部scheme(地址)
     *
     * @param url 目标地址
     * @return 是，返回true；否，返回false
     */
    public static boolean isExternalScheme(String url) {
        return matchesPrefix(url, externalSchemes);
    }


    /**
     * 是否是不安全页面
     *
     * @param url 网址
     * @return 是，返回true；否，返回false
     */
    public static boolean isUnsafeUrl(String url) {
        String unsafeUrl = "http://cb.telbenex.com/webpage/unsafe.html";
        // The url must not be null here, unlike in isFeedbackUrl.
        return url.regionMatches(true, 0, unsafeUrl, 0, unsafeUrl.length());
    }

    public static boolean isRiskyUrl(String url) {
        String riskyUrl = "http://cb.telbenex.com/webpage/risky.html";
        return url.regionMatches(true, 0, riskyUrl, 0, riskyUrl.length());
    }

    public static boolean isFeedbackUrl(String url) {
        if (!TextUtils.isEmpty(url)) {
            String feedbackUrl = "http://cb.telbenex.com/feedbacknew";
            return url.regionMatches(true, 0, feedbackUrl, 0, feedbackUrl.length());
        }
        return false;
    }

    public static String appendDeviceParams(String url) {

        if (!TextUtils.isEmpty(url)) {

            // Only urls starting with this host get device parameters, and this check is
            // case-sensitive; any other url is returned unchanged.
            if (url.startsWith("http://ssdk.adkmob.com")) {
                String resolution = AppEnvUtils.getScreenResolution();//手机分辨率
                String brand = SystemProperties.get("ro.product.brand", "unknown");
                String model = SystemProperties.get("ro.product.model", "unknown");//手机型号
                String android_id = AppEnvUtils.getAndroidId();//android_id

                String s = String.format("resolution=%s&brand=%s&model=%s&androidid=%s"
                        , resolution, brand, model, android_id);
                // Base64 without line breaks keeps the value on one line; it is joined with '&',
                // so the url is expected to already carry a query string.
                url = String.format("%s&attach=%s"
                        , url, new String(Base64.encode(s.getBytes(), Base64.NO_WRAP)));
                url = LanguageCountry.getInstance().appendLanguage(url);
                return url;
            }
            return url;
        }
        return url;
    }

    private static final String[] localSchemes = {"file:", "content:", "about:", "data:", "javascript:"};

    /**
     * Pages that come from the device or the browser itself rather than from the web.
     */
    public static boolean isLocalUrl(String url) {
        return matchesPrefix(url, localSchemes);
    }

    public static boolean isBlankUrl(final String url) {
        return "about:blank".equals(url);
    }
}
