/*
 * Serves home-page data by category from a memory cache, a disk cache, bundled default JSON and
 * the network. load() answers first with any cached value and then, through dispatchLoad, asks the
 * network for fresh data, so one task can reach onLoadSuccess more than once. Network request ids
 * sit in pendingRequests under the category name so cancelLoad and destroy can abort them. Weather
 * goes through saved city settings or the location service, and a Timer can repeat the home-data
 * refresh every three hours. destroy() drops the singleton so the next getInstance builds a fresh
 * one.
 */
package com.drarivik.browser.home;

import android.content.Context;

import com.drarivik.browser.BrowserEngine;
import com.drarivik.browser.env.AppEnvUtils;
import com.drarivik.browser.home.cache.CacheKey;
import com.drarivik.browser.home.cache.FileCacheManager;
import com.drarivik.browser.home.cache.MemoryCache;
import com.drarivik.browser.home.data.HomeEntryBase;
import com.drarivik.browser.home.data.HomeRankedEntry;
import com.drarivik.browser.home.data.HomeShortcut;
import com.drarivik.browser.home.data.HomeSuggestionResult;
import com.drarivik.browser.home.data.HomeWordGroup;
import com.drarivik.browser.home.network.HomeNetwork;
import com.drarivik.browser.home.network.IHomeDataParser;
import com.drarivik.browser.home.network.parser.HomeDataParser;
import com.drarivik.browser.home.view.weather.LocationException;
import com.drarivik.browser.model.IManager;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.browser.model.impl.manager.UserBehaviorLogManager;
import com.drarivik.browser.screen.BrowserActivity;
import com.drarivik.browser.utils.LocationUtil;
import com.drarivik.browser.utils.NetworkUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 主页数据加载类
 * 
 * <p>
 * 在需要数据的时候，可以调用 HomeDataManager.load(...)，
 * 内部会先查找缓存，然后执行数据请求。数据请求完成会通知回调函数
 * 
 */
public class HomeDataManager implements IManager {

    /**
     * Each name() is the key in both caches and in pendingRequests. dispatchLoad has cases only
     * for HOME_DATA, MUTI_WEATHER, SEARCH_ENGINE and SEARCH_SUGGESTION, so the other values start
     * no load and get no callback from it.
     */
    public enum DataType {
        HOME_DATA, SEARCH_ENGINE, MUTI_WEATHER, LOCATION, SEARCH_SUGGESTION, HOME_NEWS, GAME_ADB2;
    }

    /**
     * Created lazily by the synchronized getInstance and set back to null by destroy; refreshTask
     * checks it before each use.
     */
    private static HomeDataManager instance = null;

    /** 网络加载请求 */
    private HomeNetwork networkClient = null;

    /** 内存缓存 */
    private MemoryCache memoryCache = null;

    /** 磁盘缓存 */
    private FileCacheManager diskCache = null;

    private CacheKey dataCache = null;

    /** 定时器，用来定时刷新主页数据 */
    private Timer refreshTimer = null;

    private Timer updateTimer = null;

    /** 自动刷新的回调函数 */
    private LinkedList<LoadListener<HomeSuggestionResult>> listeners = null;

    /** 定时刷新任务，由Timer调用 */
    private TimerTask refreshTask = new TimerTask() {
        @Override
        public void run() {
            // The task is marked done and prefilled before loadHomeData runs. Its default-data
            // shortcut needs a null result and done false, so it is skipped and only the network
            // request is made.
            final LoadTask<HomeSuggestionResult> task = new LoadTask<HomeSuggestionResult>(
                    DataType.HOME_DATA);
            task.setDone(true);
            
            // Memory cache first, then disk, then the bundled asset JSON; the result can still be
            // null if reading the asset fails.
            HomeSuggestionResult result = (HomeSuggestionResult) memoryCache.get(task.getCategory().name());
            if (result == null) {
                result = (HomeSuggestionResult) (diskCache.get(task.getCategory().name()));
            }
            if (result == null) {
                result = loadDefaultData();
            }
            
            task.setResult(result);
            // After destroy the instance is null, so a late tick does nothing.
            if (instance != null) {
                instance.loadHomeData(task, new LoadListener<HomeSuggestionResult>() {
                    @Override
                    public void onLoadFail(LoadTask<HomeSuggestionResult> loadtask, Exception e) {
                        // Forwards to each listener in order but stops at the first null entry, so
                        // listeners after it are not told.
                        if (listeners != null) {
                            for (LoadListener<HomeSuggestionResult> listener : listeners) {
                                if (listener != null) {
                                    listener.onLoadFail(loadtask, e);
                                } else {
                                    return;
                                }
                            }
                        }
                    }

                    @Override
                    public void onLoadSuccess(LoadTask<HomeSuggestionResult> loadtask) {
                        // Same fan-out as onLoadFail, ending at the first null listener.
                        if (listeners != null) {
                            for (LoadListener<HomeSuggestionResult> listener : listeners) {
                                if (listener != null) {
                                    listener.onLoadSuccess(loadtask);
                                } else {
                                    return;
                                }
                            }
                        }
                    }
                });
            }
        }
    };

    /**
     * Maps a category name to the id HomeNetwork returned for its latest request. A newer request
     * of the same category overwrites the older id. Access is guarded by synchronizing on the map
     * itself.
     */
    private HashMap<String, Integer> pendingRequests = null;

    /**
     * Application context from BrowserEngine; loadDefaultData fetches it again if it was null
     * here.
     */
    private Context context = null;

    /**
     * The fields start null, so each check creates or fetches its object. This runs only through
     * getInstance.
     */
    private HomeDataManager() {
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

        if (context == null) {
            context = BrowserEngine.getAppContext();
        }
    }

    /**
     * Synchronized on the class, so concurrent first calls share one instance. After destroy the
     * next call builds a new one with no refresh timer.
     */
    public synchronized static HomeDataManager getInstance() {
        if (instance == null) {
            instance = new HomeDataManager();
        }
        return instance;
    }

    /**
     * Looks in memory first, then on disk, by the category name, and returns null when neither
     * holds it. The cast is unchecked, so a wrong T only fails where the caller uses the value.
     */
    private <T> T readCache(DataType type) {
        T data = null;
        if (memoryCache != null) {
            data = (T) memoryCache.get(type.name());
        }
        if (diskCache != null && data == null) {
            data = (T) diskCache.get(type.name());
        }
        return data;
    }

    /**
     * Writes to disk first and then to memory under the category name; null data is skipped in
     * both.
     */
    private <T> void writeCache(DataType type, HomeShortcut data) {
        if (diskCache != null && data != null) {
            diskCache.put(type.name(), data);
        }
        if (memoryCache != null && data != null) {
            memoryCache.put(type.name(), data);
        }
    }

    /** 列表为空时，从磁盘缓存、内存缓存和默认数据中取计数最大的非空列表补全，并写入缓存 */
    private void fillMissingData(HomeSuggestionResult result) {
        // A null result is ignored and nothing is cached.
        if (result != null) {
            List<HomeRankedEntry> ranks = result.getRankedEntries();
            List<HomeEntryBase> entries = result.getEntries();
            if (ranks == null || ranks.size() == 0 || entries == null
                    || entries.size() == 0) {
                // Both caches are read before the new result is stored below, so they still hold
                // the previous home data. Sources compete on their count, not on list size. The
                // default wins unless disk or memory has a strictly greater limit and a non-empty
                // list, and memory is compared against the winner so far. Example: default limit
                // 8, disk 12 and memory 10 gives disk's list and limit 12. If memory is also 12,
                // disk still keeps the tie.
                HomeSuggestionResult fromDisk = (HomeSuggestionResult) diskCache
                        .get(DataType.HOME_DATA.name());
                HomeSuggestionResult fromMemory = (HomeSuggestionResult) memoryCache
                        .get(DataType.HOME_DATA.name());
                HomeSuggestionResult defaultData = loadDefaultData();
                if (ranks == null || ranks.size() == 0) {
                    List<HomeRankedEntry> realRanks = defaultData
                            .getRankedEntries();
                    int dataLimit = defaultData.getLimit();
                    if (fromDisk != null && fromDisk.getLimit() > dataLimit) {
                        if (fromDisk.getRankedEntries() != null
                                && fromDisk.getRankedEntries().size() > 0) {
                            realRanks = fromDisk.getRankedEntries();
                            dataLimit = fromDisk.getLimit();
                        }
                    }
                    if (fromMemory != null && fromMemory.getLimit() > dataLimit) {
                        if (fromMemory.getRankedEntries() != null
                                && fromMemory.getRankedEntries().size() > 0) {
                            realRanks = fromMemory.getRankedEntries();
                            dataLimit = fromMemory.getLimit();
                        }
                    }
                    result.setRankedEntries(realRanks);
                    result.setLimit(dataLimit);
                }
                // Entries follow the same rule, compared by getTotal instead of getLimit.
                if (entries == null || entries.size() == 0) {
                    List<HomeEntryBase> realEntries = defaultData.getEntries();
                    int realTotal = defaultData.getTotal();
                    if (fromDisk != null && fromDisk.getTotal() > realTotal) {
                        if (fromDisk.getEntries() != null
                                && fromDisk.getEntries().size() > 0) {
                            realEntries = fromDisk.getEntries();
                            realTotal = fromDisk.getTotal();
                        }
                    }
                    if (fromMemory != null && fromMemory.getTotal() > realTotal) {
                        if (fromMemory.getEntries() != null
                                && fromMemory.getEntries().size() > 0) {
                            realEntries = fromMemory.getEntries();
                            realTotal = fromMemory.getTotal();
                        }
                    }
                    result.setEntries(realEntries);
                    result.setTotal(realTotal);
                }
            }
            // The result is cached in both tiers even when nothing was missing, so it becomes the
            // next fallback for load() and refreshTask.
            memoryCache.put(DataType.HOME_DATA.name(), result);
            diskCache.put(DataType.HOME_DATA.name(), result);
        }
    }

    private <T> void loadSearchEngine(LoadTask<T> loadtask,
            LoadListener<T> listener) {
        return;

    }

    /**
     * Reads the bundled JSON asset line by line and joins the lines without their breaks, which
     * JSON allows between tokens. Any IO or parse error is printed and null is returned, so
     * callers must handle null. The reader is closed before the stream it wraps.
     */
    private HomeSuggestionResult loadDefaultData() {
        HomeSuggestionResult result = null;
        if (context == null) {
            context = BrowserEngine.getAppContext();
        }
        if (context != null) {
            InputStream in = null;
            BufferedReader reader = null;
            StringBuilder data = new StringBuilder();
            try {
                in = context.getAssets().open("homedefaultdata/homedata.json");
                reader = new BufferedReader(new InputStreamReader(in));
                String line = null;
                while ((line = reader.readLine()) != null) {
                    data.append(line);
                }
                HomeDataParser parser = new HomeDataParser();
                result = parser.parseHomeData(data.toString());
            } catch (IOException e) {
                e.printStackTrace();
            } catch (IHomeDataParser.ParseException2 e) {
                e.printStackTrace();
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return result;
    }

    /**
     * Sets done to false before loading. On the memory path in load(), a listener therefore sees
     * isDone true on the cached delivery and false on the later network one.
     */
    private <T extends Serializable> void dispatchLoad(LoadTask<T> loadtask, LoadListener<T> listener) {
        loadtask.setDone(false);
        switch (loadtask.getCategory()) {
        case HOME_DATA:
            loadHomeData(loadtask, listener);
            break;
        case MUTI_WEATHER:
            loadWeather(loadtask, listener);
            break;
        case SEARCH_ENGINE:
            loadSearchEngine(loadtask, listener);
            break;
        case SEARCH_SUGGESTION:
            loadSearchSuggestion(loadtask, listener);
            break;
        }
    }

    private <T> void loadLocationWeather(String city, String citycode,
            String timezone, final LoadTask<T> loadtask,
            final LoadListener<T> listener) {
    }

    private <T> void loadCityWeather(String city, String citycode,
            String timezone, final LoadTask<T> loadtask,
            final LoadListener<T> listener) {
        loadLocationWeather(city, citycode, timezone, loadtask, listener);
    }

    /**
     * The task URL is both the query sent to getHints and the title of the resulting
     * HomeWordGroup. The listener is called without a null check, so this path needs a non-null
     * listener.
     */
    private <T> void loadSearchSuggestion(final LoadTask<T> task,
            final LoadListener<T> listener) {
        int httpreq = networkClient.getHints(task.getUrl(),
                new EmptyLoadListener<List<String>>() {

                    @Override
                    public void onLoadSuccess(List<String> data) {
                        HomeWordGroup result = new HomeWordGroup();
                        result.setTitle(task.getUrl());
                        result.setWords(data);
                        task.setResult((T) result);
                        listener.onLoadSuccess(task);
                    }

                    @Override
                    public void onLoadError(Exception e) {
                        listener.onLoadFail(task, e);
                    }
                });
        // Stored under the category name, so cancelLoad can only reach the most recent suggestion
        // request.
        synchronized (pendingRequests) {
            pendingRequests.put(task.getCategory().name(),
                    Integer.valueOf(httpreq));
        }
    }

    /**
     * The location listener removes itself on its first callback, so each call gets at most one
     * answer from LocationUtil.
     */
    private <T> void loadWithLocation(final LoadTask<T> loadtask,
            final LoadListener<T> listener) {
        final LocationUtil locationUtil = LocationUtil.getInstance();
        locationUtil.addListener(new LocationUtil.LocationListener() {
            @Override
            public void onLocationUnavailable() {
                locationUtil.removeListener(this);
                if (listener != null) {
                    listener.onLoadFail(loadtask, new LocationException(
                            "Do not have access to location service"));
                }
            }

            @Override
            public void onLocationReceived(double latitude, double longitude,
                    boolean loadFromCache) {
                locationUtil.removeListener(this);
                final KLoadListener<HomeShortcut> getlistener = new EmptyLoadListener<HomeShortcut>() {
                    @Override
                    public void onLoadSuccess(HomeShortcut homeShortcut) {
                        // The resolved place is cached under LOCATION. Its icon, link and tag are
                        // then passed on as city, city code and timezone.
                        writeCache(DataType.LOCATION, homeShortcut);
                        loadLocationWeather(homeShortcut.getIcon(),
                                homeShortcut.getLink(), homeShortcut.getTag(),
                                loadtask, listener);
                    }

                    @Override
                    public void onLoadError(Exception e) {
                        // Reports the failure with the device id prefix, a network code and the
                        // exception text, then fails the task. The code is 0 on Wi-Fi, 1 on
                        // another network and 2 with no network.
                        HashMap<String, String> paras = new HashMap<String, String>();
                        paras.put("value", AppEnvUtils.getDeviceIdPrefix());
                        paras.put("valu1", String.valueOf(NetworkUtils
                                .isNetworkAvailable(BrowserActivity
                                        .getInstance()) ? (NetworkUtils
                                .isWifi(BrowserActivity.getInstance()) ? 0 : 1)
                                : 2));
                        if (e != null) {
                            paras.put("value2", e.toString());
                        }
                        UserBehaviorLogManager.reportWithParams("93", "5",
                                paras);
                        if (listener != null) {
                            listener.onLoadFail(loadtask, e);
                        }
                    }
                };
                // A cached LOCATION shortcut is reused only when the location itself came from
                // cache. A fresh fix always asks the network, sending the device's time-zone
                // display name.
                HomeShortcut cache = readCache(DataType.LOCATION);
                if (cache != null && loadFromCache) {
                    getlistener.onLoadSuccess(cache);
                } else {
                    networkClient.getLocation(latitude, longitude,
                            getTimeZoneName(), getlistener);
                }
            }
        });
        locationUtil.start();
    }

    /**
     * Returns the default time zone's long display name in the default locale, not its zone ID.
     */
    private String getTimeZoneName() {
        Calendar cal = Calendar.getInstance();
        TimeZone tz = cal.getTimeZone();
        return tz.getDisplayName();
    }

    /**
     * The location service is used when auto-location is on, or when the saved city name or code
     * is null or empty. Only a complete saved city skips it, and the saved timezone may still be
     * null.
     */
    private <T> void loadWeather(final LoadTask<T> loadtask,
            final LoadListener<T> listener) {
        boolean enabled = PrefSettingsModel.getInstance().isAutoLocation();
        String cityCode = PrefSettingsModel.getInstance().getCityCode();
        String cityName = PrefSettingsModel.getInstance().getCityName();
        String timezone = PrefSettingsModel.getInstance().getCityTimezone();
        if (enabled || cityName == null || cityName.isEmpty() || cityCode == null || cityCode.isEmpty()) {
            loadWithLocation(loadtask, listener);
        } else {
            loadCityWeather(cityName, cityCode, timezone, loadtask, listener);
        }
    }

    /**
     * When a listener exists and the task has no result and is not done, the bundled default data
     * is delivered first. The listener then has content before the network answers, and the
     * network request is made in every case.
     */
    private <T> void loadHomeData(final LoadTask<T> loadtask,
            final LoadListener<T> listener) {
        if (listener != null && loadtask.getResult() == null && !loadtask.isDone()) {
            HomeSuggestionResult result = loadDefaultData();
            if (result != null) {
                loadtask.setResult((T) result);
                listener.onLoadSuccess(loadtask);
            }
        }
        int httpreq = networkClient.getHomeData(
                new EmptyLoadListener<HomeSuggestionResult>() {

                    @Override
                    public void onLoadSuccess(HomeSuggestionResult data) {
                        // Empty ranked or entry lists in the response are filled from the caches
                        // or defaults, and the result is cached, before the listener sees it.
                        fillMissingData(data);
                        loadtask.setResult((T) data);
                        if (listener != null) {
                            listener.onLoadSuccess(loadtask);
                        }
                    }

                    @Override
                    public void onLoadError(Exception e) {
                        if (listener != null) {
                            // Any network error reaches the listener as a new IOException that
                            // does not carry the original exception.
                            listener.onLoadFail(loadtask, new IOException());
                        }
                    }
                });
        synchronized (pendingRequests) {
            pendingRequests.put(loadtask.getCategory().name(),
                    Integer.valueOf(httpreq));
        }
    }

    /**
     * 取消加载
     */
    public <T> void cancelLoad(LoadTask<T> loadtask) {
        // Every request, suggestions included, is keyed by category name.
        String key = loadtask.getCategory().name();
        // The network request is cancelled only when TaskRunner.cancel returns false. Its id is
        // then removed so that destroy does not cancel it again.
        if (!TaskRunner.cancel(key)) {
            synchronized (pendingRequests) {
                if (pendingRequests.get(key) != null) {
                    networkClient.cancelRequest(pendingRequests.get(key)
                            .intValue());
                    pendingRequests.remove(key);
                }
            }
        }
    }

    /**
     * A null task or category fails at once with IllegalArgumentException, and the listener
     * receives the task even if it is null.
     */
    public <T extends Serializable> void load(final LoadTask<T> loadtask, final LoadListener<T> listener) {
        if (loadtask == null || loadtask.getCategory() == null) {
            if (listener != null) {
                listener.onLoadFail(
                        loadtask, new IllegalArgumentException(
                                "KLoadContext and type cannot be NULL!"));
            }
            return;
        } else if (memoryCache.contains(loadtask.getCategory().name())) {
            T data = (T) memoryCache.get(loadtask.getCategory().name());
            if (data != null && listener != null) {
                loadtask.setDone(true);
                loadtask.setResult(data);
                listener.onLoadSuccess(loadtask);
                dispatchLoad(loadtask, listener);
                return;
            }
        }
        Runnable r = null;
        // Whether disk holds the key is checked now, but the read happens inside the task. If the
        // value is null by then, the task only dispatches the network load.
        if (diskCache.contains(loadtask.getCategory().name())) {
            r = new Runnable() {
                @Override
                public void run() {
                    T result = (T) diskCache
                            .get(loadtask.getCategory().name());
                    if (result == null) {
                        dispatchLoad(loadtask, listener);
                    } else {
                        if (result != null && listener != null) {
                            loadtask.setDone(true);
                            loadtask.setResult(result);
                            listener.onLoadSuccess(loadtask);
                        }
                        dispatchLoad(loadtask, listener);
                    }
                }
            };
        } else {
            r = new Runnable() {
                @Override
                public void run() {
                    dispatchLoad(loadtask, listener);
                }
            };
        }
        // Background work is keyed by the category name, the same key cancelLoad passes to
        // TaskRunner.cancel.
        TaskRunner.execute(loadtask.getCategory().name(), r, true);
    }
    /**
     * Under the instance lock it resets the memory cache, clears the disk cache, cancels every
     * pending request, clears the listeners and cancels the refresh timer. It then drops the
     * singleton and always returns 0.
     */
    public int destroy() {
        synchronized (this) {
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
                    for (Integer requestId : pendingRequests.values()) {
                        if (networkClient != null && requestId != null) {
                            networkClient.cancelRequest(requestId.intValue());
                        }
                    }
                    pendingRequests.clear();
                }
            }

            if (listeners != null) {
                listeners.clear();
            }
            if (refreshTimer != null) {
                refreshTimer.cancel();
            }
            instance = null;
            return 0;
        }
    }


    /**
     * Schedules refreshTask once per instance, because the timer is created only when it is null.
     * The first run comes after 3 * 60 * 60 * 1000 = 10,800,000 ms, which is three hours, and
     * later runs repeat with the same fixed delay on the timer's own thread.
     */
    public void startRefreshTimer() {
        synchronized (this) {
            if (refreshTimer == null) {
                refreshTimer = new Timer();
                long delay = 3 * 60 * 60 * 1000;
                if (delay < 0) {
                    delay = 0;
                }
                refreshTimer.schedule(refreshTask, delay, delay);
            }
        }
    }
}
