/*
 * In-memory LRU cache shared through a lazily created singleton. Each key passes through
 * HashUtils.hashString before use, and each access to the LruCache locks on that cache object.
 * Bitmaps count toward the 1048576 limit by their byte size, while any other value counts as one
 * unit through LruCache's default sizeOf.
 */
package com.drarivik.browser.home.cache;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.drarivik.browser.utils.HashUtils;

import java.io.Serializable;

public class MemoryCache
    implements IKCacheManager
{

    private static MemoryCache instance = null;
    private LruCache<String, Object> cache;

    private MemoryCache()
    {
        cache = null;
        cache = new LruCache<String, Object>(1048576) {

            @Override
            protected int sizeOf(String key, Object value)
            {
                if (value instanceof Bitmap)
                {
                    return ((Bitmap)value).getByteCount();
                } else
                if (value instanceof Serializable);
                return super.sizeOf(key, value);
            }

        };
    }

    //获取实例
    public static synchronized MemoryCache getInstance()
    {
        if (instance == null)
            instance = new MemoryCache();
        return instance;
    }

    public boolean clear()
    {
        synchronized (cache)
        {
            cache.evictAll();
        }
        return true;
    }

    public boolean contains(String key)
    {
        synchronized (cache)
        {
            // Checks a snapshot copy, so, unlike get, the lookup does not refresh the entry's
            // place in the LRU order.
            return cache.snapshot().containsKey(HashUtils.hashString(key));
        }
    }

    //从内存缓存获取数据
    public Object get(String key)
    {

        Object value;
        synchronized (cache)
        {
            String hashedKey = HashUtils.hashString(key);
            value = cache.get(hashedKey);

            // A bitmap that was recycled elsewhere is dropped from the cache and reported as a
            // miss.
            if (value instanceof Bitmap && ((Bitmap)value).isRecycled())
            {
                cache.remove(hashedKey);
                value = null;
            }
        }
        return value;
    }

    // 放入数据到内存缓存
    public boolean put(String key, Object value)
    {
        return putWithExpiry(key, value, -1L);
    }

    public boolean putWithExpiry(String key, Object value, long l)
    {
        boolean result = false;
        // A null value is refused with false; a value under an existing hashed key replaces the
        // old entry.
        if (value != null)
        {
            synchronized (cache)
            {
                cache.put(HashUtils.hashString(key), value);
            }
            result = true;
        } else
        {
            result = false;
        }
        return result;
    }

    public boolean remove(String key)
    {
        synchronized (cache)
        {
            cache.remove(HashUtils.hashString(key));
        }
        return true;
    }

    public void resetInstance()
    {
        // The next getInstance call builds a new, empty cache; this only drops the static
        // reference to the old one.
        instance = null;
    }
}
