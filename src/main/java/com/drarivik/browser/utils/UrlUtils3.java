package com.drarivik.browser.utils;

import android.net.Uri;
import android.text.TextUtils;

import com.drarivik.browser.content.widget.url.UrlFormatter;
import com.drarivik.download_refactor.DownloadActivityLauncher;

/**
 * Download file names.
 */
public class UrlUtils3 {
    /** The name from the Content-Disposition header or the url; the mime type is not consulted. */
    public static String guessFileName(String contentDisposition, String url, boolean useMimeType) {
        return UrlFormatter.guessFileName(url, contentDisposition, null, useMimeType);
    }

    public static String normalizeUrl(String url) {
        return UrlFormatter.normalizeUrl(url);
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
