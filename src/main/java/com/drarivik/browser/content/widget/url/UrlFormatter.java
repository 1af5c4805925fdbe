package com.drarivik.browser.content.widget.url;

import android.text.TextUtils;
import android.util.Patterns;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import java.util.Locale;

/**
 * Formatting of typed text, urls and download file names for the address bar, its suggestions,
 * quick sites and downloads.
 */
public class UrlFormatter {

    private static final String[] LOCAL_SCHEMES = { "about:", "javascript:", "file:", "content:", "data:" };

    private static boolean hasScheme(String url) {
        if (url.contains("://")) {
            return true;
        }
        String lower = url.toLowerCase(Locale.ENGLISH);
        for (String scheme : LOCAL_SCHEMES) {
            if (lower.startsWith(scheme)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Trims the text and puts "http://" before an address without a scheme. Empty or null text is
     * returned as it is.
     */
    public static String formatUrl(String url) {
        if (url == null) {
            return null;
        }
        url = url.trim();
        if (url.length() == 0 || hasScheme(url)) {
            return url;
        }
        return "http://" + url;
    }

    /**
     * The form used to compare and store urls: formatted as by formatUrl, with a lowercase scheme
     * and without the "/" of an empty path. Null for null or blank input.
     */
    public static String normalizeUrl(String url) {
        url = formatUrl(url);
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        int schemeEnd = url.indexOf("://");
        if (schemeEnd > 0) {
            url = url.substring(0, schemeEnd).toLowerCase(Locale.ENGLISH) + url.substring(schemeEnd);
            if (url.endsWith("/") && url.indexOf('/', schemeEnd + 3) == url.length() - 1) {
                url = url.substring(0, url.length() - 1);
            }
        }
        return url;
    }

    /**
     * The url formatted for loading, or null for empty input and local pages (about:,
     * javascript:, file:, content:, data:).
     */
    public static String fixUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        String lower = url.trim().toLowerCase(Locale.ENGLISH);
        for (String scheme : LOCAL_SCHEMES) {
            if (lower.startsWith(scheme)) {
                return null;
            }
        }
        return formatUrl(url);
    }

    /**
     * The lowercase url without "http://" or "https://" and without a leading "www.", or null when
     * the url has neither prefix.
     */
    public static String stripUrlPrefix(String url) {
        if (url == null) {
            return null;
        }
        String lower = url.toLowerCase(Locale.ENGLISH);
        String rest;
        if (lower.startsWith("http://")) {
            rest = lower.substring(7);
        } else if (lower.startsWith("https://")) {
            rest = lower.substring(8);
        } else {
            return null;
        }
        return rest.startsWith("www.") ? rest.substring(4) : rest;
    }

    /**
     * True for text without spaces that has a scheme or a dot, such as "news.example".
     */
    public static boolean isUrlInput(String text) {
        if (TextUtils.isEmpty(text) || text.trim().indexOf(' ') >= 0) {
            return false;
        }
        return text.contains("://") || text.contains(".");
    }

    /**
     * The start of a LIKE pattern that finds the input right after the scheme of a stored url;
     * input that has a scheme of its own is used as it is.
     */
    public static String toLikePrefix(String input) {
        String lower = input == null ? "" : input.toLowerCase(Locale.ENGLISH);
        return lower.contains("://") ? lower : "%://" + lower;
    }

    /**
     * Typed or pasted text with its ends trimmed and line breaks and tabs turned into spaces; a web
     * address gets a scheme as formatUrl puts it.
     */
    public static String formatInput(String text) {
        if (text == null) {
            return null;
        }
        text = text.replaceAll("[\\r\\n\\t]+", " ").trim();
        return Patterns.WEB_URL.matcher(text).matches() ? formatUrl(text) : text;
    }

    /**
     * True for an address with a scheme that contains white space, which must be escaped before
     * loading.
     */
    public static boolean needsSpaceEscape(String text) {
        return text != null && text.contains("://") && text.matches("(?s).*\\s.*");
    }

    /**
     * The download file name from the Content-Disposition header or the url. When useMimeType is
     * true, the MIME type picks the extension of a name that has none.
     */
    public static String guessFileName(String url, String contentDisposition, String mimeType, boolean useMimeType) {
        return URLUtil.guessFileName(url, contentDisposition, useMimeType ? mimeType : null);
    }

    /**
     * A download file name chosen earlier, guessed from the url when empty. When useMimeType is
     * true, a name without extension gets the one of its MIME type.
     */
    public static String formatFileName(String url, String fileName, String mimeType, boolean useMimeType) {
        if (TextUtils.isEmpty(fileName)) {
            return guessFileName(url, null, mimeType, useMimeType);
        }
        if (useMimeType && mimeType != null && fileName.indexOf('.') < 0) {
            String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
            if (extension != null) {
                fileName = fileName + "." + extension;
            }
        }
        return fileName;
    }
}
