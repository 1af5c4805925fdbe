/*
 * Picks the list of search engines and fetches search suggestions. getSearchEngines prefers a
 * non-empty engine list from the home data and otherwise falls back to the bundled asset, which is
 * parsed once and cached in a static field. getSearchEngine and getDefaultEngines both go through
 * getSearchEngines, so they read from the same source. fetchSuggestions makes a blocking HTTP
 * fetch and reads the OpenSearch reply.
 */
package com.drarivik.browser.model.impl;

import android.content.Context;
import android.text.TextUtils;

import com.drarivik.browser.BrowserEngine;
import com.drarivik.browser.home.data.HomeDataManager;
import com.drarivik.browser.home.data.SearchEngine;
import com.drarivik.browser.http.HttpUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * The search engines the browser offers: those the home data has loaded, else the bundled list
 * in assets/search/searchengines.json. Also fetches search suggestions from an engine.
 */
public class SearchItemRepository {

    /**
     * Stays null while loading fails or no context was given, so a later call tries again.
     */
    private static List<SearchEngine> bundledEngines;

    /**
     * Null when neither the home data nor the bundled list has engines.
     */
    public static List<SearchEngine> getSearchEngines(Context context) {
        HomeDataManager hm = BrowserEngine.getInstance().getHomeData();
        // The home data is checked on every call, so once it has engines they win over a bundled
        // list that was loaded earlier.
        if (hm != null && hm.getSearchEngines() != null && !hm.getSearchEngines().isEmpty()) {
            return hm.getSearchEngines();
        }
        // Null when no context was given and nothing is cached, or when the asset could not be
        // read or parsed.
        return getBundledEngines(context);
    }

    /**
     * The engine whose keyword or name is the given one, ignoring case; null if there is none.
     */
    public static SearchEngine getSearchEngine(Context context, String name) {
        List<SearchEngine> engines = getSearchEngines(context);
        // A null name matches nothing. An engine with a null keyword or name just fails that
        // check, because equalsIgnoreCase returns false for null.
        if (engines == null || name == null) {
            return null;
        }
        for (SearchEngine engine : engines) {
            // The first match wins. Bundled engines have their name copied from their keyword, so
            // both checks compare the same text for them.
            if (name.equalsIgnoreCase(engine.getKeyword()) || name.equalsIgnoreCase(engine.getName())) {
                return engine;
            }
        }
        return null;
    }

    /**
     * All engines with the named one first, the form the home data keeps its default list in.
     */
    public static List<SearchEngine> getDefaultEngines(Context context, String name) {
        List<SearchEngine> engines = getSearchEngines(context);
        List<SearchEngine> result = new ArrayList<SearchEngine>();
        if (engines == null) {
            // No engines gives an empty list, not null.
            return result;
        }
        SearchEngine first = getSearchEngine(context, name);
        if (first != null) {
            result.add(first);
        }
        for (SearchEngine engine : engines) {
            // This is an identity check, so the chosen engine is skipped here and appears only
            // once, provided both lookups returned the same objects. Example: [A, B, C] with name
            // "b" gives [B, A, C].
            if (engine != first) {
                result.add(engine);
            }
        }
        return result;
    }

    /**
     * Asks the engine's suggest url for the query, which answers in the OpenSearch form
     * ["query", ["suggestion", ...]]. Runs on the caller's thread; null when nothing usable comes
     * back.
     */
    public static Vector<String> fetchSuggestions(SearchEngine engine, Context context, String query) {
        // Returns null for a null engine or an empty query, before any network work.
        if (engine == null || TextUtils.isEmpty(query)) {
            return null;
        }
        String url = engine.buildSuggestUrl(query);
        if (url == null) {
            return null;
        }
        // The caller's thread waits on this fetch; a null text counts as a failed fetch.
        String text = HttpUtils.fetchText(url);
        if (text == null) {
            return null;
        }
        try {
            // Only element 1 of the reply is read. Example: ["cat",["cats","cat food"]] gives
            // [cats, cat food]. A reply without an array at index 1 throws JSONException and gives
            // null.
            JSONArray items = new JSONArray(text).getJSONArray(1);
            Vector<String> suggestions = new Vector<String>();
            for (int i = 0; i < items.length(); i++) {
                suggestions.add(items.getString(i));
            }
            return suggestions;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Synchronized on the class, so two threads cannot parse the asset at the same time.
     */
    private static synchronized List<SearchEngine> getBundledEngines(Context context) {
        if (bundledEngines == null && context != null) {
            InputStream in = null;
            try {
                in = context.getAssets().open("search/searchengines.json");
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // The asset is read completely in 4 KB chunks and only then decoded as UTF-8, so a
                // multibyte character split across two chunks still decodes correctly.
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                // The asset must be an object with an "engines" array. If the key is missing,
                // JSONException is thrown and the cache stays null.
                JSONArray array = new JSONObject(out.toString("UTF-8")).getJSONArray("engines");
                List<SearchEngine> engines = new ArrayList<SearchEngine>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    SearchEngine engine = new SearchEngine();
                    // The opt getters fill missing fields with defaults: an empty string, priority
                    // 0, and enabled false.
                    engine.setKeyword(item.optString("keyword"));
                    engine.setName(item.optString("keyword"));
                    engine.setLabel(item.optString("label"));
                    engine.setSearchUrl(item.optString("search_url"));
                    engine.setSuggestUrl(item.optString("suggest_url"));
                    engine.setHomeUrl(item.optString("home_url"));
                    engine.setIconUrl(item.optString("icon_url"));
                    engine.setEncoding(item.optString("encoding"));
                    engine.setPriority(item.optInt("priority"));
                    engine.setEnabled(item.optBoolean("enabled"));
                    engines.add(engine);
                }
                // The cache is set only after every item has parsed, so a failure part way through
                // leaves no partial list.
                bundledEngines = engines;
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
        return bundledEngines;
    }
}
