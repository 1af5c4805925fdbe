/*
 * Provides the hot-search cards shown on the home screen, parsing them from JSON and persisting
 * them through HotSearchBackend. On startup, when the database holds no cards, it seeds them from
 * the bundled asset hotsearch/hotsearch.json. loadFile replaces the stored cards from a given
 * file, while startUpdate only parses a file and queues icon loads. Each parsed card takes its
 * icon from the assets or from ImageLoader's cache; failing both, it starts an asynchronous load
 * and carries a null icon.
 */
package com.drarivik.browser.data_manage.provider.hot_search;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.TextUtils;

import com.drarivik.browser.BrowserEngine;
import com.drarivik.browser.KApplication;
import com.drarivik.browser.data_manage.manager.HandlerDataManager;
import com.drarivik.browser.data_manage.manager.IDataEvent;
import com.drarivik.browser.data_manage.manager.IDataUpdateComplete;
import com.drarivik.browser.data_manage.manager.IGetDateEvent;
import com.drarivik.browser.data_manage.manager.IGetIDataBackend;
import com.drarivik.browser.data_manage.manager.db_manager.IDataDbBackend;
import com.drarivik.browser.home.ImageLoader;
import com.drarivik.browser.home.LoadListener;
import com.drarivik.browser.home.LoadTask;
import com.drarivik.browser.home.data.HomeCard;
import com.drarivik.browser.utils.AppRuntimeUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HotSearchProvider
        extends HandlerDataManager
        implements IDataEvent, IGetDateEvent, IGetIDataBackend,LoadListener<Bitmap> {

    private HotSearchBackend backend = new HotSearchBackend();

    /**
     * A missing or null data key gives an empty list; any malformed element throws and aborts the
     * whole parse.
     */
    private List<HomeCard> parseItems(JSONObject json) throws JSONException {
        List<HomeCard> result = new ArrayList<>();
        if(!json.isNull("data")){
            JSONArray array = json.getJSONArray("data");
            for(int i = 0; i < array.length(); ++i){
                JSONObject jsonItem = array.getJSONObject(i);
                HomeCard item = parseItem(jsonItem);
                result.add(item);
            }
        }
        return result;
    }

    private HomeCard parseItem(JSONObject obj) throws JSONException {
        HomeCard card = new HomeCard();
        // JSON keys map onto the card fields that HotSearchBackend stores: id to name, name to
        // link, url to subtitle and icon_url to summary.
        card.setName(obj.optString("id"));
        card.setLink(obj.optString("name"));
        // The kind is set only for a present, non-empty color_value; a value that cannot be parsed
        // falls back to black.
        if(!obj.isNull("color_value")  && !TextUtils.isEmpty(obj.getString("color_value"))){
            card.setKind(AppRuntimeUtils.parseColorOrDefault(obj.getString("color_value"), Color.BLACK));
        }
        card.setSubtitle(obj.optString("url"));
        card.setSummary(obj.optString("icon_url"));
        Bitmap icon = loadIcon(card.getSummary());
        card.setIcon(icon);
        return card;
    }

    /**
     * Returns the bitmap if it can be had synchronously, otherwise null.
     */
    private Bitmap loadIcon(String url) {
        Bitmap directBitmap = null;
        InputStream stream = null;
        Context appContext = BrowserEngine.getAppContext();

        if(url.startsWith("assets://")){
            String assetUrl = url.replaceAll("assets://", "");
            try {
                stream = appContext.getAssets().open(assetUrl);
            }catch (IOException e){
                e.printStackTrace();
            }
        }else{
            directBitmap = ImageLoader.getInstance(appContext).getCachedBitmap(url);
            if(directBitmap == null){
                // A cache miss starts a background load, but this call still returns null, so the
                // card is built without an icon.
                loadIconAsync(url);
            }
        }

        // The stream is null when the URL was not an asset or the asset could not be opened, so
        // directBitmap keeps the cached value.
        if(stream != null){
            try {
                directBitmap =  BitmapFactory.decodeStream(stream);
                stream.close();
                stream = null;
            } catch (IOException e) {
                try {
                    stream.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                e.printStackTrace();
            }
        }

        return directBitmap;
    }

    private void loadIconAsync(String url){
        LoadTask<Bitmap> task = new LoadTask<>(url);
        ImageLoader loader = ImageLoader.getInstance(KApplication.getInstance());
        loader.load(task, this);
    }

    @Override
    public void onLoadFail(LoadTask<Bitmap> task, Exception e) {

    }

    @Override
    public void onLoadSuccess(LoadTask<Bitmap> task) {

    }

    /**
     * Reads the bundled JSON in 5 KB chunks and decodes it as UTF-8. On a read error it returns an
     * empty string, which then fails JSON parsing in startup.
     */
    private String readAssetJson() {
        InputStream open = null;
        String json = "";
        try {
            open = BrowserEngine.getAppContext().getAssets().open("hotsearch/hotsearch.json");
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024 * 5];
            int read;
            while ((read = open.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            json = new String(output.toByteArray(), "UTF-8");
        } catch (IOException ie) {
            ie.printStackTrace();
        } finally {
            if (open != null) {
                try {
                    open.close();
                } catch (IOException ie) {
                    ie.printStackTrace();
                }
            }
        }
        return json;
    }

    @Override
    public int getType() {
        return 8;
    }

    @Override
    public void startup() {
        // Seeds from the bundled asset only when nothing is stored. Parse failures are swallowed,
        // leaving the table empty so the next startup tries again.
        List<HomeCard> list = backend.queryAll();
        if(list == null || list.isEmpty()) {
            String json = readAssetJson();
            try {
                List<HomeCard> items = parseItems(new JSONObject(json));
                if (items != null && !items.isEmpty()) {
                    backend.replaceAll(items);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public void onUpdateFinish() {

    }

    @Override
    public void startUpdate(final String path, IDataUpdateComplete callback) {
        // Only queues an icon load per parsed card, on top of the lookup parseItem already made;
        // the cards are not stored and the callback is not called here.
        String json = readFileAsString(path);
        try {
            JSONObject jsonRoot = new JSONObject(json);
            List<HomeCard> items = parseItems(jsonRoot);
            for (HomeCard item : items){
                loadIconAsync(item.getSummary());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false when reading or parsing fails. An empty parse result leaves the stored
     * rows untouched.
     */
    @Override
    public boolean loadFile(String path) {
        String json = readFileAsString(path);
        try {
            List<HomeCard> items = parseItems(new JSONObject(json));
            // The result of replaceAll is not checked, so true reflects only that reading and
            // parsing succeeded.
            if(items != null && !items.isEmpty()){
                backend.replaceAll(items);
            }

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public interface QueryCallback{
    }

    /**
     * Hands callers the backend itself, so reads through it share the same cached list.
     */
    public IDataDbBackend getDbBackend() {
        return backend;
    }

    public IDataEvent getDataEvent() {
        return this;
    }
}
