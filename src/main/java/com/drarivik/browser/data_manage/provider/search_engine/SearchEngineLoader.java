package com.drarivik.browser.data_manage.provider.search_engine;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.drarivik.browser.BrowserEngine;
import com.drarivik.browser.KApplication;
import com.drarivik.browser.data_manage.manager.IDataEvent;
import com.drarivik.browser.data_manage.manager.IDataUpdateComplete;
import com.drarivik.browser.data_manage.provider.trending_searches.HotWordsManager;
import com.drarivik.browser.entity.SearchEngineInfo;
import com.drarivik.browser.env.AppEnvUtils;
import com.drarivik.browser.home.ImageLoader;
import com.drarivik.browser.home.LoadListener;
import com.drarivik.browser.home.LoadTask;
import com.drarivik.browser.home.data.SearchEngine;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.browser.utils.JsonUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchEngineLoader implements IDataEvent, LoadListener<Bitmap> {
    /**
     * Asset folder, file name and top-level JSON keys used by readAssetEngines and parseJson.
     */
    private static String assetDir = "search";
    private static String fileName = "searchengines.json";
    private static String enginesKey = "engines";
    private static String versionKey = "version";
    private static String recoverKey = "force_recover";
    private static final String[] mccCodes = new String[] {"310", "311",
            "312", "313", "314", "315", "316", "234", "235",
            "302", "232", "238", "208", "262", "242", "240", "228", "454",
            "466",
            "722",
            "730", "732",
            "214",
            "244",
            "510",
            "222",
            "502",
            "204",
            "716",
            "515",
            "525",
            "520",
            "734",
            "452",
            "334",
            "724",
            "404", "405", "406",
            };

    /**
     * Set once by the provider that creates this loader, and used to query, save and dispatch
     * engines.
     */
    private SearchDataProvider provider;

    public SearchEngineLoader(SearchDataProvider provider) {
        this.provider = provider;
    }

    @Override
    public void startup() {
        refreshEngines();
    }

    /**
     * Builds an engine from parsed info and loads both icons synchronously. Priority is set three
     * times, and info's priority is the value that stays, so the index argument has no lasting
     * effect. The name is copied from the keyword, so the serial_number and title columns hold the
     * same text for these engines.
     */
    private SearchEngine buildItem(Context context, SearchEngineInfo info, int index) {
        SearchEngine engine = new SearchEngine();
        engine.setPriority(index);
        engine.setKeyword(info.getKeyword());
        engine.setName(info.getKeyword());
        engine.setEncoding(info.getEncoding());
        engine.setSearchUrl(info.getSearchUrl());
        engine.setSuggestUrl(info.getSuggestUrl());
        engine.setHomeUrl(info.getHomeUrl());
        engine.setIconUrl(info.getIconUrl());
        engine.setLabel(info.getLabel());
        engine.setPriority(info.getPriority());
        engine.setBuiltIn(info.isBuiltIn());
        engine.setIconBitmap(loadIcon(info.getHomeUrl()));
        engine.setLargeIcon(loadIcon(info.getIconUrl()));
        engine.setEnabled(info.isEnabled());
        engine.setPriority(info.getPriority());
        return engine;
    }

    /**
     * Sizes the buffer by available(), reads once and decodes the bytes with the platform default
     * charset. An IOException is printed and null is returned, and the stream is closed after
     * either parsing or that exception.
     */
    private List<SearchEngineInfo> parseStream(Context context, InputStream stream) {
        List<SearchEngineInfo> engines = null;
        BufferedInputStream bis = new BufferedInputStream(stream);
        try {
            byte[] data = new byte[bis.available()];
            bis.read(data);
            engines = parseJson(context, new String(data));
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (bis != null) {
            try {
                bis.close();
            } catch (IOException e) {
            }
        }

        return engines;
    }

    /**
     * Expects an object holding an engines array. version and force_recover are read once from the
     * root and copied onto every entry. Each entry goes to SearchEngineInfo as a JSON string with
     * true as the third argument, while readBuiltinEngines passes false for resource entries.
     */
    private List<SearchEngineInfo> parseJson(Context context, String json) {
        List<SearchEngineInfo> engines = new ArrayList<SearchEngineInfo>();
        JSONObject root = JsonUtils.toJsonObject(json);
        boolean recover = root.optBoolean(recoverKey);
        String version = root.optString(versionKey);
        JSONArray array = root.optJSONArray(enginesKey);
        for (int i = 0; i < array.length(); i++) {
            JSONObject engineJson = array.optJSONObject(i);
            SearchEngineInfo engine = new SearchEngineInfo(context, engineJson.toString(), true);
            engine.setVersion(version);
            engine.setForceRecover(recover);
            engines.add(engine);
        }

        return engines;
    }

    /**
     * Returns an empty list when there is no context or no infos. When loaded is given, each
     * engine is also indexed by keyword. A later duplicate keyword replaces the earlier one in the
     * map, but both stay in the list.
     */
    private List<SearchEngine> buildItems(List<SearchEngineInfo> infos,
            Map<String, SearchEngine> loaded) {
        List<SearchEngine> engines = new ArrayList<SearchEngine>();
        Context context = BrowserEngine.getAppContext();
        if (context == null || infos.isEmpty())
            return engines;

        for (int i = 0; i < infos.size(); i++) {
            SearchEngineInfo info = infos.get(i);
            SearchEngine engine = buildItem(context, info, i);
            if (loaded != null)
                loaded.put(engine.getKeyword(), engine);

            engines.add(engine);
        }

        return engines;
    }

    /**
     * Receives the stored list; a non-empty list is dispatched unchanged and nothing is written.
     */
    private void loadEngines(List<SearchEngine> engines) {
        if (engines == null || engines.size() == 0) {
            engines = new ArrayList<SearchEngine>();
            Map<String, SearchEngine> loaded = new HashMap<String, SearchEngine>();
            List<SearchEngineInfo> infos = readAssetEngines();
            List<SearchEngine> assetEngines = buildItems(infos, loaded);
            if (assetEngines != null && assetEngines.size() > 0) {
                for (SearchEngine engine : assetEngines) {
                    engines.add(engine);
                }
            }

            // If the saved engine name is among the asset engines, nothing more is added.
            // Otherwise the resource list is searched by keyword and a match goes to the front.
            // For example, assets with A and B, a saved name C and resources holding C give [C, A,
            // B]. No saved name, or no match, leaves the asset list as it is.
            String defaultKey = PrefSettingsModel.getInstance()
                    .getSearchEngineName();
            if (defaultKey != null && !loaded.containsKey(defaultKey)) {
                Map<String, SearchEngine> loaded1 = new HashMap<String, SearchEngine>();
                infos = readBuiltinEngines();
                buildItems(infos, loaded1);
                SearchEngine userDefault = loaded1.get(defaultKey);
                if (userDefault != null) {
                    engines.add(0, userDefault);
                }
            }

            // This runs on the handler thread, because loadEngines is reached from the
            // queryAllEngines callback, and the table's thread assertion requires that.
            provider.saveEngines(engines);
        }

        // Sent with the same code the provider uses for its full-list post.
        provider.dispatchEngines(engines, 2315);
    }

    private Bitmap loadIcon(String url) {
        Bitmap bitmap = null;
        InputStream in = null;
        if (url.startsWith("assets://")) {
            String assetUrl = url.replaceAll("assets://", "");
            try {
                in = BrowserEngine.getAppContext().getAssets().open(assetUrl);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            ImageLoader loader = ImageLoader.getInstance(BrowserEngine
                    .getAppContext());
            bitmap = loader.getCachedBitmap(url);
            if (bitmap == null) {
                requestIcon(url);
            }
        }

        if (in != null) {
            try {
                bitmap = BitmapFactory.decodeStream(in);
                if (in != null)
                    in.close();
            } catch (IOException e) {
                try {
                    if (in != null)
                        in.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                e.printStackTrace();
            }
        }

        return bitmap;
    }

    private void requestIcon(String url) {
        LoadTask<Bitmap> task = new LoadTask<Bitmap>(url);
        ImageLoader manager = ImageLoader.getInstance(KApplication
                .getInstance());
        manager.load(task, this);
    }

    @Override
    public void onLoadSuccess(LoadTask<Bitmap> task) {
    }

    @Override
    public void onLoadFail(LoadTask<Bitmap> task, Exception e) {
    }

    /**
     * True only when a prefix exists and HotWordsManager.isUsMcc returns false for it; an empty or
     * null prefix gives false.
     */
    public static boolean isSearchSupported() {
        String mcc = AppEnvUtils.getDeviceIdPrefix();
        return !TextUtils.isEmpty(mcc) && !HotWordsManager.isUsMcc(mcc);
    }

    /**
     * Without an application context, nothing is queried or dispatched.
     */
    private void refreshEngines() {
        if (BrowserEngine.getAppContext() == null)
            return;

        provider.queryAllEngines(new SearchDataProvider.QueryCallback() {
            @Override
            public void onQuery(List<SearchEngine> engines) {
                loadEngines(engines);
                postEngines();
            }
        });
    }

    /**
     * Called only inside the refresh callback, right after loadEngines saved or kept the list, so
     * the default read sees the current rows.
     */
    private void postEngines() {
        List<SearchEngine> engines = provider.getDefaultEngines();
        provider.dispatchEngines(engines, 2320);
    }

    /**
     * Looks up the search_engines string-array resource by name at run time; each item is one
     * engine as JSON. Returns null when there is no context.
     */
    private List<SearchEngineInfo> readBuiltinEngines() {
        List<SearchEngineInfo> engines = null;
        Context context = BrowserEngine.getAppContext();
        if (context != null) {
            Resources resources = context.getResources();
            int id = resources.getIdentifier("search_engines", "array",
                    context.getPackageName());
            String[] array = resources.getStringArray(id);
            if (array != null) {
                engines = new ArrayList<SearchEngineInfo>();
                for (String engineJson : array) {
                    engines.add(new SearchEngineInfo(context, engineJson, false));
                }
            }
        }

        return engines;
    }

    /**
     * Scans the asset folder for the file name, ignoring case, and parses the first match. Returns
     * null when there is no context, no match, or an IOException.
     */
    private List<SearchEngineInfo> readAssetEngines() {
        List<SearchEngineInfo> engines = null;
        Context context = BrowserEngine.getAppContext();
        if (context != null) {
            try {
                String[] names = context.getAssets().list(assetDir);
                for (String name : names) {
                    if (name.equalsIgnoreCase(fileName)) {
                        InputStream is = context.getAssets().open(
                                assetDir + "/" + name);
                        engines = parseStream(context, is);
                        break;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return engines;
    }

    /**
     * These IDataEvent members keep no state; they return fixed values or do nothing.
     */
    @Override
    public int getType() {
        return 1;
    }

    @Override
    public void startUpdate(String url, IDataUpdateComplete complete) {
    }

    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public boolean loadFile(String file) {
        return false;
    }

    @Override
    public void onUpdateFinish() {
    }
}
