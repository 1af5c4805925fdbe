package com.drarivik.browser.entity;

import java.util.regex.Pattern;

/**
 * Input that names a URI scheme the browser opens itself: http/https/file/ftp URLs with "//",
 * and inline:, data:, about:, javascript: content.
 */
public class UrlPatternHolder {
    public static final Pattern urlPattern = Pattern.compile(
            "(?i)((?:http|https|file|ftp):\\/\\/|(?:inline|data|about|javascript):)(.*)", Pattern.DOTALL);
}
