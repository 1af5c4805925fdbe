package com.drarivik.browser.utils;

import android.net.Uri;

import java.util.Locale;

/**
 * The file extension of a URL's path.
 */
public class UrlUtils2 {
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

    public static String getFileExtension(String path) {
        return getExtension(path);
    }
}
