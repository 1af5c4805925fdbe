package com.drarivik.browser.gallery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Process-wide singleton holding image entries, keyed by url hash codes, plus the filter that
 * receives evictions.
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
