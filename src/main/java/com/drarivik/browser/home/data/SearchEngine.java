/*
 * Describes one search engine and builds its request urls by substitution into url templates.
 * setSearchUrl and setSuggestUrl fall back to fixed Google templates when given an empty value.
 * buildSearchUrl encodes the terms with the engine's encoding (utf-8 when unset) and puts them in
 * place of "{searchTerms}"; buildUrl first does one replacement of the caller's choosing and then
 * that same substitution. Failures inside these builders give null instead of throwing.
 */
package com.drarivik.browser.home.data;

import android.graphics.Bitmap;
import android.text.TextUtils;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class SearchEngine implements Serializable {

    private static final long serialVersionUID = -2751820962229787163L;
    private int priority;
    private String name;
    private String keyword;
    private String searchUrl;
    private String suggestUrl;
    private String iconUrl;
    private String homeUrl;
    private String encoding;
    private boolean enabled;
    private String referrer;
    private Bitmap iconBitmap;
    private Bitmap largeIcon;
    private String label;
    private boolean builtIn;

    /**
     * Replaces every occurrence of search; empty input gives null, and a null search or replace
     * throws NullPointerException, which the catch turns into null.
     */
    private String replaceTemplate(String value, CharSequence search, CharSequence replace) {
        String result = null;
        if (!TextUtils.isEmpty(value)) {
            try {
                result = value.replace(search, replace);
            } catch (Exception ignore) {
            }
        }
        return result;
    }

    /**
     * With encoding utf-8, terms "a b" turn "q={searchTerms}" into "q=a+b". Null terms pass
     * through encodeTerm as null, replace throws, and the result is null; empty terms leave "q=".
     */
    private String replaceSearchTerms(String value, String terms) {
        String result = null;
        if (!TextUtils.isEmpty(value)) {
            try {
                String encodedTerm = encodeTerm(terms);
                result = value.replace("{searchTerms}", encodedTerm);
            } catch (Exception ignore) {
            }
        }
        return result;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setBuiltIn(boolean builtIn) {
        this.builtIn = builtIn;
    }

    public void setIconBitmap(Bitmap iconBitmap) {
        this.iconBitmap = iconBitmap;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public Bitmap getIconBitmap() {
        return iconBitmap;
    }

    public void setLargeIcon(Bitmap icon) {
        this.largeIcon = icon;

    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getName() {
        return name;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public Bitmap getLargeIcon() {
        return largeIcon;
    }

    public String getKeyword() {
        return keyword;
    }

    public void setSearchUrl(String url) {
        // The default template keeps "{inputEncoding}", which buildSearchUrl does not fill; only
        // buildUrl's search and replace pair can.
        this.searchUrl = TextUtils.isEmpty(url) ? "https://www.google.com/search?ie={inputEncoding}&source=android-browser&q={searchTerms}" : url;
    }

    public String getSearchUrl() {
        return searchUrl;
    }

    public void setIconUrl(String url) {
        this.iconUrl = url;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public String getEncoding() {
        return encoding;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String buildUrl(CharSequence search, CharSequence replace, String terms) {

        String value = searchUrl;
        value = replaceTemplate(value, search, replace);
        value = replaceSearchTerms(value, terms);

        return value;
    }

    public String buildSearchUrl(String terms) {
        return replaceSearchTerms(searchUrl, terms);
    }

    /**
     * Always encodes as UTF-8, ignoring the encoding field that buildSearchUrl uses; null terms
     * make URLEncoder throw, so the result is null.
     */
    public String buildSuggestUrl(String terms) {
        String result = null;
        if (!TextUtils.isEmpty(suggestUrl)) {
            try {
                result = suggestUrl.replace("{searchTerms}", URLEncoder.encode(terms, "UTF-8"));
            } catch (Exception ignore) {
            }
        }
        return result;
    }

    public void setSuggestUrl(String url) {
        this.suggestUrl = TextUtils.isEmpty(url) ? "http://www.google.com/complete/search?output=firefox&hl=en&q={searchTerms}" : url;
    }

    public String getSuggestUrl() {
        return suggestUrl;
    }

    public void setHomeUrl(String homeUrl) {
        this.homeUrl = homeUrl;
    }

    public String getHomeUrl() {
        return homeUrl;
    }

    public void setReferrer(String referrer) {
        this.referrer = referrer;
    }

    public String getReferrer() {
        return referrer;
    }

    /**
     * Null or empty terms come back as given. A blank encoding is replaced with "utf-8" and
     * stored, so this call changes the engine. For an unsupported charset it falls back to the
     * one-argument URLEncoder.encode, which uses the platform default charset.
     */
    public String encodeTerm(String terms) {
        if (!TextUtils.isEmpty(terms)) {
            if (TextUtils.isEmpty(encoding))
                encoding = "utf-8";

            try {
                terms = URLEncoder.encode(terms, encoding);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                terms = URLEncoder.encode(terms);
            }
        }
        return terms;
    }
}
