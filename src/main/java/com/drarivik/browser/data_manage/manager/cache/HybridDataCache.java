/*
 * Two-level lookup over the MemoryCache and FileCacheManager singletons, behind one lazily created
 * singleton whose getInstance is synchronized. Reads try the field named fileCache first, and
 * writes go to both stores.
 */
package com.drarivik.browser.data_manage.manager.cache;

import com.drarivik.browser.home.cache.FileCacheManager;
import com.drarivik.browser.home.cache.MemoryCache;

import java.io.Serializable;

public class HybridDataCache {

    private static HybridDataCache instance = null;

    private MemoryCache fileCache = MemoryCache.getInstance();
    private FileCacheManager memoryCache = FileCacheManager.getInstance();

    private HybridDataCache() {
        super();
    }

    public static synchronized HybridDataCache getInstance() {
        if (instance == null) {
            instance = new HybridDataCache();
        }
        return instance;
    }

    /**
     * Returns the first hit in the order fileCache, then memoryCache, or null when neither holds
     * the key; because the cast is unchecked, a wrong T only fails where the caller uses the
     * value.
     */
    public <T extends Serializable> T get(String key) {
        T result = null;
        if (fileCache.contains(key)) {
            result = (T) fileCache.get(key);
        } else if (memoryCache.contains(key)) {
            result = (T) memoryCache.get(key);
        }
        return result;
    }

    public <T extends Serializable> boolean put(String key, T value) {
        boolean result = false;

        // A null value is skipped by both stores, and the returned flag comes only from the
        // memoryCache put.
        if (memoryCache != null && value != null) {
            result = memoryCache.put(key, value);
        }

        if (fileCache != null && value != null) {
            fileCache.put(key, value);
        }

        return result;
    }

}
