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
            protected int sizeOf(String s, Object obj)
            {
                if (obj instanceof Bitmap)
                {
                    return ((Bitmap)obj).getByteCount();
                } else
                if (obj instanceof Serializable);
                return super.sizeOf(s, obj);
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

    public boolean contains(String s)
    {
        synchronized (cache)
        {
            return cache.snapshot().containsKey(HashUtils.hashString(s));
        }
    }

    //从内存缓存获取数据
    public Object get(String s)
    {

        Object value;
        synchronized (cache)
        {
            String hashedKey = HashUtils.hashString(s);
            value = cache.get(hashedKey);

            if (value instanceof Bitmap && ((Bitmap)value).isRecycled())
            {
                cache.remove(hashedKey);
                value = null;
            }
        }
        return value;
    }

    // 放入数据到内存缓存
    public boolean put(String s, Object obj)
    {
        return putWithExpiry(s, obj, -1L);
    }

    public boolean putWithExpiry(String key, Object obj, long l)
    {
        boolean result = false;
        if (obj != null)
        {
            synchronized (cache)
            {
                cache.put(HashUtils.hashString(key), obj);
            }
            result = true;
        } else
        {
            result = false;
        }
        return result;
    }

    public boolean remove(String s)
    {
        synchronized (cache)
        {
            cache.remove(HashUtils.hashString(s));
        }
        return true;
    }

    public void resetInstance()
    {
        instance = null;
    }
}
