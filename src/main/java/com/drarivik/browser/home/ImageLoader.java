package com.drarivik.browser.home;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.drarivik.browser.home.cache.CacheKey;
import com.drarivik.browser.home.cache.FileCacheManager;
import com.drarivik.browser.home.cache.MemoryCache;
import com.drarivik.browser.home.network.HomeNetwork;
import com.drarivik.browser.utils.AssetsUtil;

import java.io.IOException;
import java.util.HashMap;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * 图片缓存加载器
 * <p>
 * 网络加载成功后，图片同时放入磁盘缓存和内存缓存。
 */
public class ImageLoader {

    /** 网络加载请求 */
    private HomeNetwork networkClient = null;

    /** 内存缓存 */
    private MemoryCache memoryCache = null;

    /** 磁盘缓存 */
    private FileCacheManager diskCache = null;

    private CacheKey dataCache = null;

    /**
     * Maps a download key to its HomeNetwork request id. The entry is added after downloadBinary
     * returns and removed when the download succeeds or fails. Access is synchronized on the map.
     */
    private HashMap<String, Integer> pendingRequests = null;

    private Context context = null;
    
    private static ImageLoader instance = null;

    /**
     * Receives the favicon URL found by loadFavicon. It runs inside the TaskRunner task; the URL is
     * empty when the page gave no icon.
     */
    public static interface OnLoadListener {

        public void onLoad(LoadTask<Bitmap> loadtask, String url);
    }

    /**
     * Only the application context is kept, so a passed Activity is not held, and the argument
     * must not be null. Later getInstance calls ignore their context until destroy clears the
     * instance.
     */
    private ImageLoader(Context context) {
        if (this.context == null) {
            this.context = context.getApplicationContext();
        }

        if (networkClient == null) {
            networkClient = new HomeNetwork();
            networkClient.getStatus();
        }

        if (memoryCache == null) {
            memoryCache = MemoryCache.getInstance();
        }

        if (diskCache == null) {
            diskCache = FileCacheManager.getInstance();
        }

        if (dataCache == null) {
            dataCache = new CacheKey();
        }

        if (pendingRequests == null) {
            pendingRequests = new HashMap<String, Integer>();
        }
    }

    public synchronized static ImageLoader getInstance(Context context) {
        if (instance == null) {
            instance = new ImageLoader(context);
        }
        return instance;
    }
    
    /**
     * destroy() nulls the instance, so the next getInstance builds a fresh loader.
     */
    public synchronized static void releaseInstance() {
        if (instance != null) {
            instance.destroy();
        }
    }

    private void loadUncached(final LoadTask<Bitmap> loadtask,
            final LoadListener<Bitmap> listener) {
        if (loadtask.getKey().startsWith("assets://")) {

            try {
                Bitmap bitmap = AssetsUtil.loadBitmap(context, loadtask
                        .getKey().replace("assets://", ""));
                if (bitmap != null) {
                    memoryCache.put(loadtask.getKey(), bitmap);
                    loadtask.setResult(bitmap);
                    
                    if (listener != null) {
                        listener.onLoadSuccess(loadtask);
                    }
                } else {
                    if (listener != null) {
                        listener.onLoadFail(loadtask, new Exception("Asset not found"));
                    }
                }
            } catch (IOException e) {
                if (listener != null) {
                    listener.onLoadFail(loadtask, e);
                }
            } catch (Exception e) {
                if (listener != null) {
                    listener.onLoadFail(loadtask, e);
                }
            }
        } else {
            // no need to check memory here
            loadFromNetwork(loadtask, listener);
        }
    }

    /**
     * A null or empty key returns with no callback at all. After a successful decode the listener
     * is told first and the disk and memory caches are written afterwards. A null decode or an
     * OutOfMemoryError reports failure and caches nothing.
     */
    private void loadFromNetwork(final LoadTask<Bitmap> loadtask,
            final LoadListener<Bitmap> listener) {
        if (loadtask != null) {
            final String key = loadtask.getKey();
            if (!TextUtils.isEmpty(key)) {
                int httpreq = networkClient.downloadBinary(key,
                        new EmptyLoadListener<byte[]>() {

                            @Override
                            public void onLoadSuccess(byte[] data) {
                                try {
                                    Bitmap bitmap = BitmapFactory
                                            .decodeByteArray(data, 0,
                                                    data.length);
                                    if (bitmap != null) {
                                        loadtask.setResult(bitmap);
                                        if (listener != null) {
                                            listener.onLoadSuccess(loadtask);
                                        }
                                        
                                        diskCache.put(key, bitmap);
                                        memoryCache.put(key, bitmap);
                                    } else {
                                        if (listener != null) {
                                            listener.onLoadFail(loadtask, new Exception("Decode failed"));
                                        }
                                    }
                                } catch (OutOfMemoryError oom) {
                                    // After an OutOfMemoryError the memory cache is emptied to
                                    // free space, and the listener is told the load failed.
                                    memoryCache.clear(); // try to release
                                    if (listener != null) {
                                        listener.onLoadFail(loadtask, new Exception(oom));
                                    }
                                }

                                
                                // remove finished requests
                                synchronized (pendingRequests) {
                                    pendingRequests.remove(key);
                                }
                            }

                            @Override
                            public void onLoadError(Exception e) {
                                if (listener != null) {
                                    listener.onLoadFail(loadtask, e);
                                }

                                // remove finished requests
                                synchronized (pendingRequests) {
                                    pendingRequests.remove(key);
                                }
                            }
                        });

                // Recording the id lets cancel() and destroy() abort the download while it is
                // running.
                synchronized (pendingRequests) {
                    pendingRequests.put(key, Integer.valueOf(httpreq));
                }
            }
        }
    }

    /**
     * Get cached bitmap from memory, disk or assets.
     * @return bitmap, null if not found
     */
    public Bitmap getCachedBitmap(String key) {
        // Runs on the caller's thread, so any disk or asset read happens there. Neither kind of
        // hit is copied into memory, so an asset key is read again on every call. An asset
        // IOException is printed and null is returned.
        Bitmap bitmap = null;
        if (memoryCache.contains(key)) {
            bitmap = (Bitmap) memoryCache.get(key);
        } else if (diskCache.contains(key)) {
            bitmap = (Bitmap) diskCache.get(key);
        } else if (key.startsWith("assets://")) {
            try {
                bitmap = AssetsUtil.loadBitmap(
                        context, 
                        key.replace("assets://", "")
                );
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        return bitmap;
    }
    
    public void loadFavicon(
            final LoadTask<Bitmap> loadtask,
            final OnLoadListener listener
    ) {
        // An empty key starts nothing and the listener is never called. Otherwise the page is
        // fetched in a TaskRunner task keyed by its URL, the same key space load() uses.
        if (!TextUtils.isEmpty(loadtask.getKey())) {
            Runnable r = new Runnable() {

                @Override
                public void run() {
                    String icon = "";
                    try {
                        // Jsoup fetches and parses the page. Any failure is printed and the
                        // listener gets an empty icon.
                        Document doc = Jsoup.connect(loadtask.getKey()).get();
                        Elements icons = null;
                        if (doc != null) {
                            Element head = doc.head();
                            if (head != null) {
                                // Matches link elements whose rel holds "shortcut icon" as whole
                                // words, ignoring case. For example, rel="Shortcut Icon" matches
                                // but rel="icon" alone does not. Only the first match's href is
                                // used.
                                icons = head.select(
                                        "link[rel~=^(.*\\s|)(?i)(shortcut icon)(|\\s.*)$]");
                            }
                        }
                        
                        if (icons != null && icons.size() != 0) {
                            if (icons.first() != null) {
                                // absUrl resolves href against the page URL and returns an empty
                                // string when it cannot.
                                icon = icons.first().absUrl("href");
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (listener != null) {
                        listener.onLoad(loadtask, icon);
                    }
                }
            };
            TaskRunner.execute(loadtask.getKey(), r, false);
        }
    }
    
    /**
     * 统一加载接口
     * <p>
     * 先查内存缓存，命中则直接回调；否则在后台任务中依次查找磁盘缓存、assets 和网络。
     */
    public void load(
            final LoadTask<Bitmap> loadtask,
            final LoadListener<Bitmap> listener) {
        // A memory hit returns on the caller's thread; a key present with a null bitmap falls
        // through to the background task.
        if (memoryCache.contains(loadtask.getKey())) {
            Bitmap bitmap = (Bitmap) memoryCache.get(loadtask.getKey());
            if (bitmap != null) {
                loadtask.setResult(bitmap);
                if (listener != null) {
                    listener.onLoadSuccess(loadtask);
                }
                return;
            }
        }
        
        Runnable r = new Runnable() {

            @Override
            public void run() {
                // A disk hit is copied into memory so the next load() returns without a background
                // task; a null disk read falls back to loadUncached.
                if (diskCache.contains(loadtask.getKey())) {
                    Bitmap bitmap = (Bitmap) diskCache.get(loadtask.getKey());
                    if (bitmap != null) {
                        memoryCache.put(loadtask.getKey(), bitmap);
                        loadtask.setResult(bitmap);
                        if (listener != null) {
                            listener.onLoadSuccess(loadtask);
                        }
                    } else if (bitmap == null) {
                        // 磁盘缓存读取失败，重新加载
                        loadUncached(loadtask, listener);
                    }
                } else {
                    loadUncached(loadtask, listener);
                }
            } // end of run()
        };
        
        // Keyed by the bitmap key, so cancel(key) can try TaskRunner first.
        TaskRunner.execute(loadtask.getKey(), r, false);
    }
    
    /**
     * Resets the memory cache, clears the disk cache and cancels and forgets every pending
     * download. It then nulls the context and the singleton, so the next getInstance needs a
     * non-null context again.
     */
    public void destroy() {
        if (networkClient != null) {
            networkClient.getState();
        }

        if (memoryCache != null) {
            memoryCache.resetInstance();
        }

        if (diskCache != null) {
            diskCache.clear();
        }
        
        if (pendingRequests != null) {
            synchronized (pendingRequests) {
                if (networkClient != null) {
                    for (Integer requestId : pendingRequests.values()) {
                        if (requestId != null) {
                            networkClient.cancelRequest(requestId.intValue());
                        }
                    }
                }
                pendingRequests.clear();
            }
        }

        context = null;

        instance = null;
    }
    
    /**
     * Cancel load request.
     */
    public void cancel(String key) {
        // When TaskRunner.cancel returns false, any recorded download for the key is cancelled,
        // and the key is removed whether or not one was recorded.
        if (!TaskRunner.cancel(key)) {
            synchronized (pendingRequests) {
                Integer requestId = pendingRequests.get(key);
                if (requestId != null) {
                    networkClient.cancelRequest(requestId.intValue());
                }
                pendingRequests.remove(key);
            }
        }
    }
}
