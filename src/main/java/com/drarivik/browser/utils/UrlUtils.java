package com.drarivik.browser.utils;

import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Browser;
import android.text.TextUtils;

import com.drarivik.browser.entity.UrlEntity;
import com.drarivik.browser.content.widget.url.UrlFormatter;
import com.drarivik.browser.entity.UrlPatternHolder;
import com.drarivik.browser.model.impl.PrefSettingsModel;

import java.util.regex.Pattern;

/**
 * URLs from intents and from the address bar, and the one normal form in which URLs are stored
 * and compared (bookmarks, history).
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
}
