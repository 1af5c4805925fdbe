/*
 * Process-wide browser engine singleton. It owns the download, database, update and home-data
 * managers, picks the web core environment, and relays home-page data and URL requests to the
 * registered MainController. Callers set the application context first and then obtain the
 * instance, whose constructor builds the managers and a main-looper handler. Background producers
 * post Messages through sendMessage, and the handler copies each payload into the engine's own
 * homeData and pushes it to the controller once it is loaded. The controller registers with
 * setMainController and detaches in onMainControllerDestroyed, while initialize and destroy
 * bracket manager start-up and release and may be repeated.
 */
package com.drarivik.browser;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.drarivik.browser.core.apis.ICoreEnv;
import com.drarivik.browser.core.kandroidwebview.WebViewCoreEnv;
import com.drarivik.browser.data_manage.provider.recommend.RecommandUtil;
import com.drarivik.browser.entity.UrlEntity;
import com.drarivik.browser.env.AppEnvUtils;
import com.drarivik.browser.env.ChannelManager;
import com.drarivik.browser.home.ImageLoader;
import com.drarivik.browser.home.data.HomeDataManager;
import com.drarivik.browser.home.data.HomeNavItem;
import com.drarivik.browser.http.HttpManager;
import com.drarivik.browser.model.impl.manager.DatabaseManager;
import com.drarivik.browser.model.impl.manager.UpdateManagerNew;
import com.drarivik.browser.model.impl.manager.UserBehaviorLogManager;
import com.drarivik.browser.patchs.PatchManager;
import com.drarivik.browser.utils.LocationUtil;
import com.drarivik.browser.utils.Logger;
import com.drarivik.download_refactor.DownloadController;

import java.util.HashMap;
import java.util.Map;

public class BrowserEngine {

    /**
     * Lazily created by getInstance and cleared by destroyInstance, after which the next
     * getInstance builds a fresh engine.
     */
    private static BrowserEngine instance = null;
    /**
     * Static so it can be set before any instance exists; the constructor reads it, so
     * setAppContext has to run before the first getInstance.
     */
    private static Context appContext = null;
    /**
     * Static, so destroyInstance does not reset it: once markReady runs, isReady stays true for
     * the life of the process.
     */
    private static boolean ready;
    /**
     * Guards initialize against running twice; destroy clears it so a later initialize runs the
     * setup again.
     */
    private boolean initialized = false;

    /**
     * Set only by startServices; stopServices and getServices see null before that.
     */
    private AppStartupManager services = null;
    private DownloadController downloadManager = null;
    private MainController mainController = null;

    // 后台更新管理
    private UpdateManagerNew updateManager;

    /**
     * Bound to the main looper, so every handled message, and every controller call it triggers,
     * runs on the UI thread whatever thread posted it.
     */
    private MessageHandler messageHandler = null;

    private DatabaseManager managers;

    /**
     * Engine-owned target of the handler: incoming messages carry separate HomeDataManager objects
     * whose parts are copied into this one.
     */
    private HomeDataManager homeData = null;

    private ICoreEnv coreEnv;

    /**
     * Builds all managers eagerly. The channel is only parsed to check that it is numeric: a
     * non-numeric value is logged, construction carries on, and the parsed number is not kept.
     */
    private BrowserEngine() {
        initialized = false;
        downloadManager = new DownloadController();
        managers = new DatabaseManager();
        updateManager = new UpdateManagerNew();
        homeData = new HomeDataManager();
        messageHandler = new MessageHandler(Looper.getMainLooper());
        LocationUtil.getInstance().init(appContext);
        final String channel = AppEnvUtils.getCnChannel();
        try {
            Integer.parseInt(channel);
        } catch (NumberFormatException e) {
            Logger.info("KBrowserEngine", "Wrong format on channel string:" + e);
        }
        initCoreEnv();
    }

    /**
     * Synchronized so concurrent first callers share one engine instead of each running the
     * constructor.
     */
    public static final synchronized BrowserEngine getInstance() {
        if (instance == null) {
            instance = new BrowserEngine();
        }
        return instance;
    }

    public static void setAppContext(Context context) {
        appContext = context;
    }

    public static void destroyInstance() {
        if (instance != null) {
            instance.destroy();
            instance = null;
        }
    }

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * The selector is the constant 16, so the WebView environment is always the one created; the
     * default branch would leave coreEnv null.
     */
    private void initCoreEnv() {
        // 16: Android WebView core
        switch (16) {
            case 16:
                coreEnv = new WebViewCoreEnv();
                break;
            default:
                break;
        }
    }

    /**
     * Has no null check of its own; notifyHomeData calls it only after confirming a controller is
     * registered.
     */
    private void pushHomeData() {
        mainController.setHomeData(homeData);
    }

    private void refreshMainView() {
        if (mainController == null) {
            return;
        }

        mainController.refreshHomePage();
    }

    /**
     * The startup manager gets the stored application context, while the patch manager receives
     * the context passed in here.
     */
    public void startServices(Context ctx) {
        services = new AppStartupManager(appContext);
        services.start();
        PatchManager.getInstance(ctx);
    }

    public void initEnvironment(Bundle savedInstanceState) {
        ChannelManager.scheduleChannelFallback(KApplication.getInstance());
    }

    /**
     * Queues msg on the main-looper handler; delivery happens later in handleMessage, not during
     * this call.
     */
    public void sendMessage(Message msg) {
        if (messageHandler != null) {
            messageHandler.sendMessage(msg);
        }
    }

    public void setMainController(MainController controller) {
        mainController = controller;
    }

    /**
     * Only the controller currently registered is detached, so a late teardown from an older
     * controller leaves a newer one in place. Pending messages are purged so queued home-data
     * updates and URL loads are dropped rather than run after the controller is gone.
     */
    public void onMainControllerDestroyed(MainController controller, Activity activity) {
        if (controller == mainController) {
            messageHandler.removeCallbacksAndMessages(null);
            mainController = null;
        }
    }

    /**
     * Answers false when no home data exists; matches by item URL, whereas containsRecommendItem
     * matches its argument against item titles.
     */
    public boolean containsHomeItem(String url) {
        return homeData == null ? false : homeData.containsItemUrl(url);
    }

    public synchronized boolean isReady() {
        return ready;
    }

    public boolean containsRecommendItem(String uri) {
        return homeData == null ? false : homeData.containsItemTitle(uri);
    }

    public synchronized void markReady() {
        ready = true;
    }

    /**
     * Empty URLs and calls made while no controller is registered are silently ignored.
     */
    public void loadUrl(String url) {
        if (TextUtils.isEmpty(url) || mainController == null) {
            return;
        }
        //打新的网页到浏览器中
        mainController.openTabWithEntry(new UrlEntity(url), 0, 0);
    }

    /**
     * Same guards as loadUrl; differs only in passing Integer.MIN_VALUE instead of 0 as the second
     * argument to openTabWithEntry.
     */
    public void loadUrlInBackground(String url) {
        if (TextUtils.isEmpty(url) || mainController == null) {
            return;
        }
        mainController.openTabWithEntry(new UrlEntity(url), Integer.MIN_VALUE, 0);
    }

    /**
     * Relies on the services object created by startServices.
     */
    public void stopServices() {
        services.initDownloader();
    }

    /**
     * Pushes only when a controller is attached and homeData reports itself loaded; otherwise the
     * update waits for the next message that calls this.
     */
    public void notifyHomeData() {
        if (mainController == null || !homeData.isLoaded()) {
            return;
        }
        Logger.info("KBrowserEngine", "KBrowserEngine notifyHomeData");
        pushHomeData();
    }

    /**
     * Each of these getters returns a new empty map instead of null when homeData is absent, so
     * callers can iterate without checks.
     */
    public Map<String, HomeNavItem> getHistoryItems() {
            return homeData == null ? new HashMap<String, HomeNavItem>() : homeData.getHistoryByUrl();
    }

    public Map<String, HomeNavItem> getBookmarkItems() {
            return homeData == null ? new HashMap<String, HomeNavItem>() : homeData.getItemsByUrl();
    }

    public Map<String, RecommandUtil.RecommendItem> getRecommendInfos() {
        return homeData == null ? new HashMap<String, RecommandUtil.RecommendItem>() : homeData
                .getRecommendsByUrl();
    }

    /**
     * Stops the engine's managers and several process-wide singletons, and returns the release
     * code from the database managers. It does not clear the static instance; destroyInstance does
     * that after calling this.
     */
    public int destroy() {
        Logger.debug("KBrowserEngine", "destroy()");
        initialized = false;
        int result = managers.release();
        if(updateManager != null){
            updateManager.stop();
        }
        UserBehaviorLogManager.getInstance().unregisterNetworkListener();
        com.drarivik.browser.home.HomeDataManager.getInstance().destroy();
        ImageLoader.releaseInstance();
        HttpManager httpManager = HttpManager.getInstance();
        if(httpManager != null){
            httpManager.shutdown();
        }
        return result;
    }

    /**
     * A second call before destroy logs and returns without re-registering the network listener.
     * Both paths return 0.
     */
    public int initialize() {
        Logger.debug("KBrowserEngine", "initialize()");
        if (initialized) {
            Logger.debug("KBrowserEngine", "initialize already!");
            return 0;
        }
        Logger.debug("KBrowserEngine", "initialize start!");
        int ret = 0;
        initialized = true;
        UserBehaviorLogManager.getInstance().registerNetworkListener();
        managers.initialize();
        return ret;
    }

    public void flushUpdate() {
        if (updateManager != null) {
            updateManager.start();
        }
    }

    /**
     * Dispatches on msg.what. Data codes expect msg.obj to be a HomeDataManager and copy one part
     * of it into homeData, while 2309 and 2310 expect a String URL. Unlisted codes are ignored.
     */
    private class MessageHandler extends Handler {
        public MessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2317:
                    HomeDataManager data1 = (HomeDataManager) msg.obj;
                    homeData.setPrimaryItems(data1.getPrimaryItems());
                    // Codes that change visible home content call notifyHomeData, which pushes
                    // only if the data is loaded and a controller exists.
                    notifyHomeData();
                    break;
                case 2323:
                    HomeDataManager data2 = (HomeDataManager) msg.obj;
                    homeData.setSecondaryItems(data2.getSecondaryItems());
                    break;
                case 2318:
                    HomeDataManager data3 = (HomeDataManager) msg.obj;
                    homeData.setRawItems(data3.getRawItems());
                    // Code 2318 seeds the primary items from the same raw list, so afterwards
                    // primary and raw items are equal until a later 2317 replaces the primary set.
                    homeData.setPrimaryItems(data3.getRawItems());
                    notifyHomeData();
                    break;
                case 2315:
                    HomeDataManager data4 = (HomeDataManager) msg.obj;
                    homeData.setSearchEngines(data4.getSearchEngines());
                    break;
                case 2320:
                    HomeDataManager data5 = (HomeDataManager) msg.obj;
                    // 2320 and 2321 perform the same update: default engines are taken from the
                    // payload's search engines, then the home page is refreshed.
                    homeData.setDefaultEngines(data5.getSearchEngines());

                    refreshMainView();

                    break;
                case 2048:
                    HomeDataManager data6 = (HomeDataManager) msg.obj;
                    homeData.setModelItems(data6.getModelItems());
                    break;
                case 2322:
                    HomeDataManager data7 = (HomeDataManager) msg.obj;
                    homeData.setTipsCards(data7.getTipsCards());
                    notifyHomeData();
                    break;
                case 2316:
                    HomeDataManager data8 = (HomeDataManager) msg.obj;
                    homeData.setRecommends(data8.getRecommends());
                    notifyHomeData();
                    break;
                case 2309:
                    String url1 = (String) msg.obj;
                    loadUrl(url1);
                    break;
                case 2310:
                    String url2 = (String) msg.obj;
                    loadUrlInBackground(url2);
                    break;
                case 2321:
                    HomeDataManager data9 = (HomeDataManager) msg.obj;
                    homeData.setDefaultEngines(data9.getSearchEngines());
                    refreshMainView();
                    break;
            }
        }
    }


    public DatabaseManager getManagers() {
        return managers;
    }

    public AppStartupManager getServices() {
        return services;
    }

    public HomeDataManager getHomeData() {
        return homeData;
    }

    public ICoreEnv getCoreEnv() {
        return coreEnv;
    }
}
