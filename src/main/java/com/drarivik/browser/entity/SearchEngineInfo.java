package com.drarivik.browser.entity;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One search engine as the engine list file describes it: a JSON object with keyword, label,
 * search_url and suggest_url ({searchTerms} marks the query), home_url and icon_url (icons,
 * "assets://" for bundled ones), encoding, priority and enabled. A malformed object gives an
 * engine with empty fields.
 */
public class SearchEngineInfo {
    private String keyword = "";
    private String label = "";
    private String searchUrl = "";
    private String suggestUrl = "";
    private String homeUrl = "";
    private String iconUrl = "";
    private String encoding = "UTF-8";
    private int priority;
    private boolean enabled;
    private final boolean builtIn;
    private String version;
    private boolean forceRecover;

    public SearchEngineInfo(Context context, String json, boolean builtIn) {
        this.builtIn = builtIn;
        try {
            JSONObject obj = new JSONObject(json);
            keyword = obj.optString("keyword", "");
            label = obj.optString("label", keyword);
            searchUrl = obj.optString("search_url", "");
            suggestUrl = obj.optString("suggest_url", "");
            homeUrl = obj.optString("home_url", "");
            iconUrl = obj.optString("icon_url", "");
            encoding = obj.optString("encoding", "UTF-8");
            priority = obj.optInt("priority", 0);
            enabled = obj.optBoolean("enabled", false);
        } catch (JSONException e) {
            // Left empty.
        }
    }

    public String getKeyword() {
        return keyword;
    }

    public String getLabel() {
        return label;
    }

    public String getSearchUrl() {
        return searchUrl;
    }

    public String getSuggestUrl() {
        return suggestUrl;
    }

    public String getHomeUrl() {
        return homeUrl;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getEncoding() {
        return encoding;
    }

    public int getPriority() {
        return priority;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isBuiltIn() {
        return builtIn;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setForceRecover(boolean forceRecover) {
        this.forceRecover = forceRecover;
    }
}
