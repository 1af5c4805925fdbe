package com.drarivik.browser.utils;

import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemProperties;
import android.provider.Browser;
import android.text.TextUtils;
import android.util.Base64;

import com.drarivik.browser.entity.UrlEntity;
import com.drarivik.browser.content.widget.url.UrlFormatter;
import com.drarivik.browser.entity.UrlPatternHolder;
import com.drarivik.browser.env.AppEnvUtils;
import com.drarivik.browser.env.LanguageCountry;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.download_refactor.DownloadActivityLauncher;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * URLs from intents and from the address bar, the one normal form in which URLs are stored and
 * compared (bookmarks, history), the URLs that the browser blocks or hands to other apps, and the
 * file names and extensions taken from URLs.
 */
public class UrlUtils {
    /** getInputType: text to search for. */
    public static final int INPUT_TEXT = 0;
    /** getInputType: a URI with a scheme the browser opens. */
    public static final int INPUT_URI = 1;
    /** getInputType: a host name or IP address, with an optional port and path. */
    public static final int INPUT_HOST = 2;

    private static final Pattern HOST_INPUT = Pattern.compile(
            "(?i)^(localhost|(\\d{1,3}\\.){3}\\d{1,3}|([a-z0-9]([a-z0-9-]*[a-z0-9])?\\.)+[a-z][a-z0-9-]*[a-z0-9])(:\\d{1,5})?([/?#].*)?$",
            Pattern.DOTALL);

    /**
     * The URL an intent asks to open: the data of a view intent (a content: URI gets its mime type
     * appended after "?"), or the query of a search intent when that query is a URL, else the
     * default engine's search for it. The referer comes from the intent's header bundle. Empty when
     * there is none, or when the intent was relaunched from the recent apps list.
     */
    public static UrlEntity fromIntent(ContentResolver resolver, Intent intent) {
        String url = "";
        String referer = null;
        if (intent != null && (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
            String action = intent.getAction();
            if (Intent.ACTION_VIEW.equals(action) || PageSaveUtils.ACTION_VIEW_SAVED_PAGE.equals(action)) {
                String data = intent.getDataString();
                if (data != null) {
                    url = data.trim();
                    if (url.startsWith("content:") && resolver != null) {
                        String mimeType = intent.resolveType(resolver);
                        if (mimeType != null) {
                            url = url + "?" + mimeType;
                        }
                    }
                }
                Bundle headers = intent.getBundleExtra(Browser.EXTRA_HEADERS);
                if (headers != null) {
                    referer = headers.getString("Referer");
                }
            } else if (Intent.ACTION_SEARCH.equals(action) || Intent.ACTION_WEB_SEARCH.equals(action)
                    || "android.intent.action.MEDIA_SEARCH".equals(action)) {
                String query = intent.getStringExtra(SearchManager.QUERY);
                if (query != null) {
                    query = normalizeInput(query).trim();
                    url = getInputType(query) != INPUT_TEXT ? query
                            : PrefSettingsModel.getInstance().getDefaultSearchItem().buildSearchUrl(query);
                }
            }
        }
        UrlEntity entity = new UrlEntity(url);
        entity.referer = referer;
        return entity;
    }

    public static UrlEntity parseIntent(ContentResolver resolver, Intent intent) {
        return fromIntent(resolver, intent);
    }

    public static UrlEntity getUrlEntityFromIntent(ContentResolver resolver, Intent intent) {
        return fromIntent(resolver, intent);
    }

    /** Full-width forms (as typed with CJK keyboards) become their ASCII letters and marks. */
    public static String normalizeInput(String input) {
        if (input == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(input.length());
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            if (c >= '\uFF01' && c <= '\uFF5E') {
                c = (char) (c - 0xFEE0);
            } else if (c == '\u3000') {
                c = ' ';
            } else if (c == '\u3002') {
                c = '.';
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /** INPUT_URI, INPUT_HOST or INPUT_TEXT for trimmed address-bar input. */
    public static int getInputType(String input) {
        if (TextUtils.isEmpty(input) || input.indexOf(' ') >= 0) {
            return INPUT_TEXT;
        }
        if (UrlPatternHolder.urlPattern.matcher(input).matches()) {
            return INPUT_URI;
        }
        if (HOST_INPUT.matcher(input).matches()) {
            return INPUT_HOST;
        }
        return INPUT_TEXT;
    }

    /**
     * The stored and compared form of a URL, as UrlFormatter.normalizeUrl makes it. Null for null
     * or blank input.
     */
    public static String normalize(String url) {
        return UrlFormatter.normalizeUrl(url);
    }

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

    /**
     * Lower-case extension of the last path segment, without query or fragment; "" when the
     * segment has no dot or the URL has no path.
     */
    public static String getExtension(String url) {
        if (url == null) {
            return "";
        }
        String path = url;
        int cut = path.indexOf('#');
        if (cut >= 0) {
            path = path.substring(0, cut);
        }
        cut = path.indexOf('?');
        if (cut >= 0) {
            path = path.substring(0, cut);
        }
        int scheme = path.indexOf("://");
        if (scheme >= 0 && path.indexOf('/', scheme + 3) < 0) {
            return "";
        }
        String segment = path.substring(path.lastIndexOf('/') + 1);
        int dot = segment.lastIndexOf('.');
        if (dot < 0) {
            return "";
        }
        return Uri.decode(segment.substring(dot + 1)).toLowerCase(Locale.US);
    }

    /** The name from the Content-Disposition header or the url; the mime type is not consulted. */
    public static String guessFileName(String contentDisposition, String url, boolean useMimeType) {
        return UrlFormatter.guessFileName(url, contentDisposition, null, useMimeType);
    }

    /** The decoded last path segment of the url, or "" when it has none. */
    public static String extractFileName(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        String segment = Uri.parse(url).getLastPathSegment();
        return segment == null ? "" : segment;
    }

    /**
     * A name for a new file in dir: fileName itself when free (or when overwrite is true), else
     * "name(1).ext", "name(2).ext" ... An empty name stays empty.
     */
    public static String resolveFileName(String dir, String fileName, boolean overwrite) {
        if (overwrite || TextUtils.isEmpty(fileName) || TextUtils.isEmpty(dir)) {
            return fileName;
        }
        return DownloadActivityLauncher.getUniqueFileName(fileName, dir);
    }
}
