package com.drarivik.browser.gallery;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Process-wide singleton holding image entries, keyed by url hash codes, plus the filter that
 * receives evictions. A finished page's images are collected into it (see collect).
 */
public class RemoteImageManager
        implements RemoteImageFilter.FilterListener {
    public interface ImageCountListener {
    }

    private static RemoteImageManager instance;

    private HashMap<String, List<String>> urlsByKey =
            new HashMap<String, List<String>>();

    private HashMap<Integer, HashMap<Integer, RemoteImageInfo>> entriesByHash =
            new HashMap<Integer, HashMap<Integer, RemoteImageInfo>>();

    private RemoteImageFilter filter;

    /**
     * The maps are only touched on the main thread; the filter's results are posted here.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Lists the page's images as [url, width, height], the natural size or else the shown one.
     * Only http(s) images are listed.
     */
    private static final String COLLECT_IMAGES_JS = "(function(){var r=[];var imgs=document.images;"
            + "for(var i=0;i<imgs.length;i++){var m=imgs[i];var s=m.currentSrc||m.src;"
            + "if(s&&s.indexOf('http')==0){r.push([s,m.naturalWidth||m.width,m.naturalHeight||m.height]);}}"
            + "return r;})()";


    private RemoteImageManager() {
        filter = new RemoteImageFilter();
        filter.setListener(this);
    }

    /**
     * The unlocked null check is repeated inside the synchronized createInstance, so two racing
     * callers still build only one instance.
     */
    public static RemoteImageManager getInstance() {
        if (instance == null) {
            createInstance();
        }

        return instance;
    }

    private static synchronized void createInstance() {
        if (instance == null) {
            instance = new RemoteImageManager();
        }
    }

    /**
     * Returns null if either url is null or no entry exists. Lookups go by hashCode, so two urls
     * with the same hash share one slot.
     */
    public RemoteImageInfo getEntry(String parentUrl, String pageUrl) {
        RemoteImageInfo entry = null;
        HashMap<Integer, RemoteImageInfo> entryByHash = null;

        if (parentUrl != null && pageUrl != null) {
            entryByHash = entriesByHash.get(parentUrl.hashCode());

            if (entryByHash != null) {
                entry = entryByHash.get(pageUrl.hashCode());
            }
        }

        return entry;
    }

    /**
     * Reads the images of the page the view shows (evaluateJavascript needs API 19) and hands each
     * one to the filter; those it keeps are added under pageUrl.
     */
    public void collect(WebView webView, final String pageUrl) {
        if (webView == null || pageUrl == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return;
        }
        webView.evaluateJavascript(COLLECT_IMAGES_JS, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                try {
                    JSONArray images = new JSONArray(value);
                    for (int i = 0; i < images.length(); i++) {
                        JSONArray image = images.getJSONArray(i);
                        filter.enqueue(pageUrl, image.getString(0), image.optInt(1), image.optInt(2));
                    }
                } catch (JSONException e) {
                    // no script result (e.g. "null" when the page is gone): nothing to add
                }
            }
        });
    }

    @Override
    public void onImageFiltered(final String pageUrl, final String imageUrl) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                addEntry(pageUrl, imageUrl);
            }
        });
    }

    /**
     * Keeps page order; an image already listed for the page is not added again.
     */
    private void addEntry(String pageUrl, String imageUrl) {
        HashMap<Integer, RemoteImageInfo> entryByHash = entriesByHash.get(pageUrl.hashCode());
        if (entryByHash == null) {
            entryByHash = new HashMap<Integer, RemoteImageInfo>();
            entriesByHash.put(pageUrl.hashCode(), entryByHash);
        }
        if (entryByHash.containsKey(imageUrl.hashCode())) {
            return;
        }
        entryByHash.put(imageUrl.hashCode(), new RemoteImageInfo(pageUrl, imageUrl));
        List<String> urls = urlsByKey.get(pageUrl);
        if (urls == null) {
            urls = new ArrayList<String>();
            urlsByKey.put(pageUrl, urls);
        }
        urls.add(imageUrl);
    }

    /**
     * The removal is queued on the filter even when the url has no stored entry here.
     */
    public void evict(String url) {
        filter.enqueue(url);

        if (urlsByKey.containsKey(url)) {
            urlsByKey.remove(url);

            entriesByHash.remove(url.hashCode());
        }
    }

    /**
     * Always returns a new list, empty for an unknown url, so callers may change it without
     * touching the map.
     */
    public List<String> getUrls(String url) {
        List<String> list = new ArrayList<String>();

        if (urlsByKey.containsKey(url)) {
            list.addAll(urlsByKey.get(url));
        }

        return list;
    }
}
