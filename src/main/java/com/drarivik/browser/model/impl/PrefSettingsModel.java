/*
 * Stores the browser's settings in one SharedPreferences file named "setting_pref" and applies
 * some of them to web views. In the main process, the typed setters write straight to the file and
 * then post the key and value as an event on NotificationService CHANNEL_TWO. In any other
 * process, they hand the write to KBrowserService instead, and the write is dropped if that
 * service has no instance. Several settings are also pushed to KBrowserService through
 * startService intents, and in other processes their getters prefer the service's static copies
 * when those are not -1. Registered IKWebSettings objects are held weakly and reconfigured from
 * stored values on registration and on refreshWebSettings. init must run before getInstance
 * returns anything but null.
 */
package com.drarivik.browser.model.impl;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Message;
import android.text.TextUtils;

import com.armorfly.premium.R;
import com.drarivik.browser.BrowserEngine;
import com.drarivik.browser.CloudConfig;
import com.drarivik.browser.KApplication;
import com.drarivik.browser.KBrowserService;
import com.drarivik.browser.MainController;
import com.drarivik.browser.android.provider.BookmarksContract;
import com.drarivik.browser.base.IObserver;
import com.drarivik.browser.base.MessageDispatcher;
import com.drarivik.browser.core.apis.IKCookieManager;
import com.drarivik.browser.core.apis.IKWebSettings;
import com.drarivik.browser.core.apis.IKWebViewDataClear;
import com.drarivik.browser.data_manage.DataManager;
import com.drarivik.browser.env.AppEnvUtils;
import com.drarivik.browser.env.BrowserPrefs;
import com.drarivik.browser.env.LanguageCountry;
import com.drarivik.browser.home.SearchHistoryTable;
import com.drarivik.browser.home.data.HomeDataManager;
import com.drarivik.browser.home.data.SearchEngine;
import com.drarivik.browser.lockpattern.LockPatternUtils;
import com.drarivik.browser.model.ISettingsModel;
import com.drarivik.browser.screen.BrowserActivity;
import com.drarivik.browser.service.NotificationService;
import com.drarivik.browser.utils.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import ks.cm.antivirus.common.utils.ProcessUtils;
import ks.cm.antivirus.privatebrowsing.js.JsEngine;
import ks.cm.antivirus.privatebrowsing.password.DeleteAllUsernamePasswordTask;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Singleton settings model. Nearly every public member is a thin getter or setter over one
 * preference key. A getter returns the second argument of its getPref call when the key is absent,
 * so that argument is the effective default for that setting.
 */
public class PrefSettingsModel implements ISettingsModel {

    //私有化自己
    private static PrefSettingsModel instance = null;

    //android.content.Context 上下文 
    Context context = null;

    /**
     * Filled lazily by getCachePath on first use; null means the directory has not been looked up
     * yet. The next two fields follow the same rule with their own getters.
     */
    private String cachePath;
    private String geolocationPath;
    private String appCachePath;
    
    /**
     * Written as the search engine background flag by resetDefaults.
     */
    private boolean wizardDefault = false;
    //设置底部默认
    private boolean onBottomDefault = true;
    //广告默认延迟时间
    private long adDelayDuration = 600000;
    //设置广告默认位置位顶部
    private boolean onTopDefault = false;
    //广告是否是本地的默认是true
    private boolean localDefault = true;
    private boolean sinceDefault = true;
    
    /**
     * Fallback for getAdvMaxOnBottomShown. setAdvAlreadyOnBottomShown(true) also writes it when no
     * maximum has been stored.
     */
    private int maxOnBottomShown = 3;

    /**
     * Set by registerMainController. The clear methods check it for null before notifying, so
     * clearing work still runs with no controller registered.
     */
    private MainController mainController = null;

    private long recordCountDefault = 2000;
    private long dayMillis = 24 * 60 * 60 * 1000;

    /**
     * Weak references, so a registered settings object can still be garbage-collected. Cleared
     * entries are removed lazily while the list is walked by applyToAllWebSettings or
     * unregisterWebSettings. All access synchronizes on the list itself.
     */
    private LinkedList<WeakReference<IKWebSettings>> webSettingsRefs = new LinkedList<WeakReference<IKWebSettings>>();

    /**
     * MODE_PRIVATE handle on "setting_pref". The NoSync and Exit helpers reopen the same file with
     * MODE_MULTI_PROCESS so they pick up writes made by another process.
     */
    private final SharedPreferences prefs;
    
    /**
     * These four static values are fed to every web settings object by applyWebSettings.
     * minFontSize (8) goes to setMinimumFontSize, defaultFontSize (8) to
     * setMinimumLogicalFontSize, maxDownloadFiles (16) to setDefaultFontSize, and webViewCacheMax
     * (13), through getMinTextSize, to setDefaultFixedFontSize.
     */
    private static int minFontSize = 8;
    private static int defaultFontSize = 8;
    private static int maxDownloadFiles = 16;
    private static int webViewCacheMax = 13;

    /**
     * Updated by saveDisplayNewsFeed. It lives only in memory and starts false in each process.
     */
    private static boolean newsFeedShown = false;

    //是否在线
    private boolean isOnlineMode = false;
    /**
     * Fixed value returned by getLayoutAlgorithm and applied to every registered settings object.
     */
    private IKWebSettings.LayoutAlgorithm layoutAlgorithm = IKWebSettings.LayoutAlgorithm.NARROW_COLUMNS;

    int[] dbPathArray = null;

    /**
     * Public copies of the literal keys that the video player wizard accessors use, so the strings
     * here must stay equal to those literals.
     */
    public final String videoPlayerWizardCountKey;
    public final String videoPlayerWizardTimeKey;
    public final String videoPlayerNeedWizardKey;

    /**
     * Private; the only way in is init, which keeps a single instance per process.
     */
    private PrefSettingsModel(Context context)
    {
        videoPlayerWizardCountKey = "video_player_wizard_count";
        videoPlayerWizardTimeKey = "video_player_wizard_time";
        videoPlayerNeedWizardKey = "video_player_need_wizard";
        //使用应用上下文
        this.context = context.getApplicationContext();
        // Same file name as the MODE_MULTI_PROCESS helpers use, so both kinds of handle see the
        // same keys.
        prefs = this.context.getSharedPreferences("setting_pref", Context.MODE_PRIVATE);
    }

    /**
     * 某个key是否有
     */
    private boolean hasPref(String key) {
        return prefs.contains(key);
    }

    /**
     * Not synchronized: the first call wins, and later calls are ignored even if they pass a
     * different context.
     */
    public static void init(Context context)
    {
        if (instance == null)
        {
            instance = new PrefSettingsModel(context);
        }
    }

    /**
     * Shared routing rule for every typed setter. In a non-main process, nothing is written
     * locally; the value goes to KBrowserService, which is expected to write it in the main
     * process. In the main process, the value is written and then announced so observers can react
     * to the change.
     */
    public void putPrefLong(String key, long value) {
        if (!ProcessUtils.isMainProcess(context)) {
            if (KBrowserService.getInstance() != null) {
                KBrowserService.getInstance().sendLongSetting(key, value);
            }
        } else {
            // apply() updates the in-memory map at once and writes to disk in the background, so a
            // getPrefLong right after this call already sees the new value.
            prefs.edit().putLong(key,value).apply();
            NotificationService.getInstance().postEvent(NotificationService.CHANNEL_TWO, key, value);
        }
    }

    /**
     * Reads this process's own copy. In a secondary process, a value written by the main process
     * may not be visible here yet.
     */
    private long getPrefLong(String key, long defValue) {
        return prefs.getLong(key, defValue);
    }
    
    public static PrefSettingsModel getInstance()
    {
        return instance;
    }

    /**
     * Run once per settings object at registration, not on refresh. It turns on app cache,
     * database and DOM storage, and points them at private directories under the app's data
     * folder.
     */
    private void applyBaseWebSettings(IKWebSettings s) {
        s.setAppCacheEnabled(true);
        s.setDatabaseEnabled(true);
        s.setDomStorageEnabled(true);

        s.setAppCachePath(getAppCachePath());
        s.setDatabasePath(getCachePath());
        s.setGeolocationDatabasePath(getGeolocationPath());

        // On Jelly Bean and later, only access to files from file URLs is disabled. On older
        // versions, where that switch is not available, file access is turned off altogether.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            s.setAllowFileAccessFromFileURLs(false);
        } else {
            s.setAllowFileAccess(false);
        }
    }

    /**
     * Same process routing as putPrefLong, using the int message to the service.
     */
    public void setPrefInt(String key, int value) {
        if (!ProcessUtils.isMainProcess(context)) {
            if (KBrowserService.getInstance() != null) {
                KBrowserService.getInstance().sendIntSetting(key, value);
            }
        } else {
            prefs.edit().putInt(key, value).apply();
            NotificationService.getInstance().postEvent(NotificationService.CHANNEL_TWO, key, value);
        }
    }

    private int getPrefInt(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    /**
     * Same process routing as putPrefLong, using the string message; putPrefStringNoSync also ends
     * up here.
     */
    public void setPrefString(String key, String value) {
        if (!ProcessUtils.isMainProcess(context)) {
            if (KBrowserService.getInstance() != null) {
                KBrowserService.getInstance().sendStringSetting(key, value);
            }
        } else {
            prefs.edit().putString(key, value).apply();
            NotificationService.getInstance().postEvent(NotificationService.CHANNEL_TWO, key, value);
        }
    }

    private String getPrefString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    /**
     * Same process routing as putPrefLong, using the boolean message.
     */
    public void setPrefBool(String key, boolean value) {
        if (!ProcessUtils.isMainProcess(context)) {
            if (KBrowserService.getInstance() != null) {
                KBrowserService.getInstance().sendBooleanSetting(key, value);
            }
        } else {
            prefs.edit().putBoolean(key, value).apply();
            NotificationService.getInstance().postEvent(NotificationService.CHANNEL_TWO, key, value);
        }
    }

    /**
     * Acts only when the key is present in this process's file. Unlike the setters, the
     * main-process branch posts no event after removing the key.
     */
    public void removePref(String key) {
        if (hasPref(key)) {
            if (!ProcessUtils.isMainProcess(context)) {
                if (KBrowserService.getInstance() != null) {
                    KBrowserService.getInstance().sendPreferenceKey(key);
                }
            } else {
                prefs.edit().remove(key).apply();
            }
        }
    }

    //设置一些webviewSettings 
    private void applyWebSettings(IKWebSettings s) {
        s.setLayoutAlgorithm(getLayoutAlgorithm());
        s.setLoadWithOverviewMode(isOverviewMode());

        s.setUseWideViewPort(isWideViewport());
        s.setSupportZoom(true);

        // An open link type of 1 turns off multiple windows; 0, the default, or any other value
        // turns them on. applyCookieAndWebSettings uses the same rule on the core environment.
        if (getOpenLinkType() == 1) {
            s.setSupportMultipleWindows(false);
        } else {
            s.setSupportMultipleWindows(true);
        }
        s.setJavaScriptEnabled(isEnableJavascript());
        // Inverted on purpose: with popup blocking on (the default), scripts may not open windows
        // on their own.
        s.setJavaScriptCanOpenWindowsAutomatically(!isBlockPopupWindows());

        s.setMinimumFontSize(getMinFontSize());
        s.setMinimumLogicalFontSize(getDefaultFontSize());
        s.setDefaultFontSize(getMaxDownloadFiles());
        s.setDefaultFixedFontSize(getMinTextSize());

        // Password saving is set both globally on the core environment and on this settings object
        // below, from the same preference.
        BrowserEngine.getInstance().getCoreEnv().setSavePassword(isRememberPasswords());
        s.setPluginState(IKWebSettings.PluginState.ON_DEMAND);
        s.setLoadsImagesAutomatically(isLoadImages());

        s.setSavePassword(isRememberPasswords());
        s.setSaveFormData(true);
    }

    /**
     * Holds the list lock for the whole pass, so a registration or unregistration cannot
     * interleave with the walk. Entries whose referent has been collected are removed as they are
     * met.
     */
    private void applyToAllWebSettings() {
        synchronized (webSettingsRefs) {

            Iterator<WeakReference<IKWebSettings>> itr = webSettingsRefs.iterator();
            while (itr.hasNext()) {

                WeakReference<IKWebSettings> ref = itr.next();
                IKWebSettings s = ref.get();
                if (s == null) {
                    itr.remove();
                } else {
                    applyWebSettings(s);
                }
            }
        }
    }

    /**
     * Writes every default through the public setters, so each write is routed and announced like
     * a user change. Several setters also start KBrowserService. After a reset, the stored values
     * decide, not the getters' fallbacks; for example, clear-history-on-exit is stored false here,
     * while its getter falls back to true.
     */
    private void resetDefaults() {
        // 默认是允许接收 Cookie
        saveAcceptCookies(true);
        // 默认记住密码
        if(!JsEngine.isSupported()){
            saveRememberPasswords(true);
        } else {
            saveRememberPasswords(false);
        }

        // 默认是保存浏览记录
        saveHistory(true);

        saveClearHistoryExit(false);
        saveClearCacheOnExit(false);
        saveClearCookieOnExit(false);
        saveClearPasswordFormOnExit(false);
        saveClearHistoryRecord(true);
        saveClearPageCache(true);
        saveClearLocationInfo(false);
        saveClearPwd(false);
        saveClearCookie(false);
        saveFraudPrevention(true);
        saveDownloadsProtection(true);
        saveDoNotTrack(false);
        saveJoinUe(true);
        saveAdvSearchEngineBg(wizardDefault);
        //设置广告默认所在位置的底部
        saveAdvOnBottom(onBottomDefault);
        //设置广告默认所在位置的顶部
        saveAdvOnTop(onTopDefault);
        //设置广告本地默认
        saveAdvSettingLocal(localDefault);
        //广告加载的默认时长
        saveAdvDelayloadDuration(adDelayDuration);
        //默认搜索引擎是从搜索列表的第一个
        restoreDefaultSearchEngine();
        saveOpenLinkType(0);
        //让默认图像加载上
        saveLoadImages(true);
        //预加载网站
        savePreloadWebsites(false);

        saveWifiDownloadOnly(true);

        saveFontSize(2);
        //启动时恢复标签默认是关闭的
        clearRestoreTabOnStart();
        //显示热门网站是true
        saveShowHomeMostVisit(true);
        //渠道号为 400109 时不显示首页新闻
        String channelId = AppEnvUtils.getChannelId(context);
        boolean newsEnabled;
        try {

            if (!TextUtils.isEmpty(channelId)) {
                //如果不是给定的这个id 那么就展示新闻
                newsEnabled = Integer.valueOf(channelId) != 400109;
            } else {
                newsEnabled = true;//没有channelId 的都是true
            }
        } catch (NumberFormatException e) {
            Logger.d("SettingsModel", "Invalid channel format.");
            newsEnabled = true;
        }
        //根据上面的ChannelId 设置是否显示新闻
        saveShowHomeNews(newsEnabled);
        //显示天气情况默认是false
        saveShowHomeWeather(false);
        //热搜是默认展示
        saveShowHomeTrendingSearch(true);
        //设置默认游戏是展示的
        saveShowHomeGame(true);
        //默认开启广告拦截
        saveAdBlock(true);

        // Written only when currently off, so an enabled state is not rewritten and
        // KBrowserService is not started again for it.
        if (!isCopyToOpenStatus()) {
            //剪贴板快速打开 默认打开
            saveCopyToOpenStatus(true);
        }

        saveFacebookAdOnTop(false);
        saveAddShortcutEnable(true);
    }
    /**
     * Opens a MODE_MULTI_PROCESS handle for each read, so a value written by another process is
     * reloaded rather than taken from this process's cached copy.
     */
    private int getPrefIntExit(String key, int defaultValue) {
        return context.getSharedPreferences("setting_pref", Context.MODE_MULTI_PROCESS).getInt(key, defaultValue);
    }

    /**
     * Same routing as setPrefInt, but through sendIntPreference and a MODE_MULTI_PROCESS handle.
     * getPrefIntExit is the matching reader.
     */
    public void putPrefIntNoSync(String key, int value) {
        if (!ProcessUtils.isMainProcess(context)) {
            if (KBrowserService.getInstance() != null) {
                KBrowserService.getInstance().sendIntPreference(key,value);
            }
        } else {
            context.getSharedPreferences("setting_pref", Context.MODE_MULTI_PROCESS).edit().putInt(key, value).apply();
            NotificationService.getInstance().postEvent(NotificationService.CHANNEL_TWO, key, value);
        }
    }

    /**
     * Plain delegate; it has no separate multi-process path like the int and boolean NoSync
     * writers.
     */
    public void putPrefStringNoSync(String key, String value) {
        setPrefString(key, value);
    }

    private boolean getPrefBoolExit(String key, boolean defaultValue) {
        return context.getSharedPreferences("setting_pref", Context.MODE_MULTI_PROCESS).getBoolean(key, defaultValue);
    }

    /**
     * Boolean counterpart of putPrefIntNoSync. getPrefBoolExit reads what it writes.
     */
    public void putPrefBoolNoSync(String key, boolean value) {
        if (!ProcessUtils.isMainProcess(context)) {
            if (KBrowserService.getInstance() != null) {
                KBrowserService.getInstance().sendBooleanPreference(key, value);
            }
        } else {
            context.getSharedPreferences("setting_pref", Context.MODE_MULTI_PROCESS).edit().putBoolean(key, value).apply();
            NotificationService.getInstance().postEvent(NotificationService.CHANNEL_TWO, key, value);
        }
    }

    /**
     * Turns every feature tip flag off. applyLanguageDefaults calls it on first launch, so new
     * installs start with no pending tips.
     */
    private void resetFuncTips() {
        saveAddressbarNewfuncTip(false);
        hideFuncIncognitoTips();
        hideFuncFullScreenTips();
        hideFuncNightModeTips();
        saveSettingNewfuncTip(false);
        saveSecurityNewfuncTip(false);
        saveClearDataOnExitTip(false);
    }

    /**
     * Matches on the primary ABI string. For example, "armeabi-v7a" and "arm64-v8a" both count as
     * ARM, while "x86" does not. getPlayerType uses the result to pick a default player.
     */
    private boolean isArmCpu() {
        return Build.CPU_ABI.contains("arm");
    }

    //缓存从 SharedPreferences 读取的布尔值
    private ConcurrentHashMap<String, Boolean> boolPrefCache = new ConcurrentHashMap<String, Boolean>();

    /**
     * The first read for a key loads it from prefs, with the given default, and stores it. Every
     * later read returns the cached Boolean, unboxed on return.
     */
    private boolean getCachedBool(String key, boolean defVal){
        if (!boolPrefCache.containsKey(key)) {
            Boolean value = getPrefBool(key, defVal);
            boolPrefCache.put(key, value);
        }
        return boolPrefCache.get(key);
    }
    private void putCachedBool(String key, boolean value){
        boolPrefCache.put(key, value);
    }

    /**
     * Prefers the home data's current default engine. If home data is missing or has none, it
     * looks up the "Google" entry, so the result is null only when that lookup also returns null.
     */
    public SearchEngine getDefaultSearchItem() {
        SearchEngine s = null;
        HomeDataManager hm = BrowserEngine.getInstance().getHomeData();
        if (hm != null) {
            //获取搜索引擎
            s = hm.getDefaultEngine();
        }
        //拿不到就用 Google
        if (s == null) {
            s = SearchItemRepository.getSearchEngine(context, "Google");
        }
        return s;
    }
    /**
     * Falls back to the "Google" entry when the repository has no "Yahoo" entry.
     */
    public SearchEngine getYahooSearchItem(){
        SearchEngine s = SearchItemRepository.getSearchEngine(context, "Yahoo");
        return s == null ? SearchItemRepository.getSearchEngine(context, "Google") : s;
    }

    public void saveRecommendCloudDbVer(int val){
        setPrefInt("recommend_cloud_db_ver", val);
    }

    /**
     * Adds to the stored total instead of replacing it. For example, stored 2 and count 3 give 5.
     */
    public void saveDownloadTipsShownCount(int count) {
        setPrefInt("download_tips_showed_count", getDownloadTipsShownCount() + count);
    }
    
    public void saveVideoDownloadNameList(String list) {
    	setPrefString("five_star_address_bar_video_download_name_list", list);
    }
    
    //默认搜索引擎类型
    public void restoreDefaultSearchEngine() {
        if (SearchItemRepository.getSearchEngines(context) != null) {
            saveSearchEngineName(SearchItemRepository.getSearchEngines(context).get(0).getKeyword());
        }
    }

    public void saveTipsCardJsonVersion(int ver) {
        setPrefInt("tips_card_json_version", ver);
    }

    //地址栏新特性的提示
    public void saveAddressbarNewfuncTip(boolean show) {
        setPrefBool("addressbar_newfunc_tip", show);
    }

    public void saveFiveStarVideoDownloadTimes(int times) {
    	setPrefInt("five_star_address_bar_video_download_times", times);
    }

    //保存密码下标
    public void saveSavePasswordIndex(int num) {
        setPrefInt("save_password_index", num);
    }

    public void saveFiveStarDialogShowTimes(int times) {
    	setPrefInt("five_star_dialog_show_times", times);
    }

    public void saveSafeGoogleSearchDetector(boolean isEnable) {
        setPrefBool("safe_google_search_sx_detector",isEnable);
    }

    public boolean isSafeGoogleSearchDetector() {
        return getPrefBool("safe_google_search_sx_detector", true);
    }

    public void saveDownloadVideoDay(int day){
        setPrefInt("download_video_day",day);
    }

    public int getDownloadVideoDay() {
        return getPrefInt("download_video_day", 0);
    }

    public void saveDownloadVideoWatchingReminder(int time) {
    	setPrefInt("download_video_watching_reminder", time);
    }

    public int getDownloadVideoWatchingReminder() {
        return getPrefInt("download_video_watching_reminder", 0);
    }

    public void saveAdvSearchEngineBg(boolean wizard){
        setPrefBool("adv_setting_search_engine_bg", wizard);
    }

    public void saveAdvOnBottom(boolean wizard){
        setPrefBool("adv_setting_on_bottom", wizard);
    }

    public void saveAdvOnTop(boolean wizard){
        setPrefBool("adv_setting_on_top", wizard);
    }

    public void saveAdvIsFacebookPreferred(boolean wizard){
        setPrefBool("adv_is_facebook_preferred", wizard);
    }

    /**
     * Writes both the preference and the memo, so isAdBlockOpen in this process reflects the
     * change immediately.
     */
    public void saveAdBlockOpen(boolean isOn){
        setPrefBool("is_open_adblock", isOn);
        putCachedBool("is_open_adblock", isOn);
    }

    /**
     * Cached read with a default of true; see boolPrefCache for when changes are seen.
     */
    public boolean isAdBlockOpen() {
        return getCachedBool("is_open_adblock", true);
    }

    /**
     * Same write-through pattern as saveAdBlockOpen, for the widget bubble flag.
     */
    public void saveAdBlockWidgetBubble(boolean isOn){
        setPrefBool("is_open_adblock_widget_bubble", isOn);
        putCachedBool("is_open_adblock_widget_bubble", isOn);
    }

    public boolean isAdBlockWidgetBubble() {
        return getCachedBool("is_open_adblock_widget_bubble", true);
    }

    public boolean isFirstCountAdblockTime(){
        return getPrefBool("is_first_count_adblock_time",true);
    }

    /**
     * Alias of isHapticFeedback, whose default is true.
     */
    public boolean isHapticFeedbackEnabled() {
        return isHapticFeedback();
    }

    public void saveFirstCountAdblockTime(boolean isOn){
        setPrefBool("is_first_count_adblock_time", isOn);
    }

    public void saveAdvSettingLocal(boolean wizard){
        setPrefBool("adv_setting_local", wizard);
    }

    public void saveShowHomeNews(boolean show){
        setPrefBool("show_home_news", show);
    }

    /**
     * The fallback follows the same channel rule as resetDefaults: false only for channel 400109.
     * A stored value always takes precedence over the fallback.
     */
    public boolean isShowHomeNews() {
        boolean showNews = true;
        String channelId = AppEnvUtils.getChannelId(context);
        try {
            if (!TextUtils.isEmpty(channelId) && Integer.valueOf(channelId) == 400109) {
                showNews = false;
            }
        } catch (NumberFormatException e) {
            Logger.d("SettingsModel", "Invalid channel format.");
        }
        return getPrefBool("show_home_news", showNews);
    }

    public void saveSafeFakeIdDetector(boolean isEnable){
        setPrefBool("safe_fake_id_detector",isEnable);
    }

    public boolean isSafeFakeIdDetector() {
        return getPrefBool("safe_fake_id_detector", true);
    }

    public void saveSafeSxDetector(boolean isEnable){
        setPrefBool("safe_sx_detector",isEnable);
    }

    public boolean isSafeSxDetector() {
        return getPrefBool("safe_sx_detector", true);
    }

    public void saveShowHomeWeather(boolean show){
        setPrefBool("show_home_weather", show);
    }

    public boolean isShowHomeWeather() {
        return getPrefBool("show_home_weather", false);
    }

    public void saveShowHomeGame(boolean show){
        setPrefBool("show_home_game", show);
    }

    public void saveShowHomeMostVisit(boolean show){
        setPrefBool("show_home_most_visit", show);
    }

    // 显示热搜
    public void saveShowHomeTrendingSearch(boolean show) {
        setPrefBool("show_home_trending_search", show);
    }

    public void saveShowSearchCategoryFlowTrendingSearch(boolean show) {
        setPrefBool("show_search_category_flow_trending_search", show);
    }

    public void saveFacebookAdOnTop(boolean top){
        setPrefBool("facebook_ad_on_top", top);
    }

    public void saveSwitchNightModeFromInfobar(boolean switchNight) {
        setPrefBool("switch_night_mode_from_infobar", switchNight);
    }

    public void saveAdGameAppPop(boolean pop) {
        setPrefBool("ad_game_app_pop",pop);
    }
    
    public void saveInitDownloadFolder(boolean isInit) {
        setPrefBool("is_init_download_folder",isInit);
    }

    /**
     * Writes through the multi-process path, then tells KBrowserService in the main process with a
     * SET_COPY_TO_OPEN intent carrying the value. The intent is sent only below Android M, or from
     * M on while BrowserActivity is in the foreground.
     */
    public void saveCopyToOpenStatus(boolean enable) {
        putPrefBoolNoSync("copy_to_open_status", enable);

        if (ProcessUtils.isMainProcess(context) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || BrowserActivity.isForeground())) {
            Intent intent = new Intent("SET_COPY_TO_OPEN");
            intent.setComponent(new ComponentName(context, KBrowserService.class));
            intent.putExtra("put_value", enable);
            context.startService(intent);
        }
    }

    /**
     * Read through a multi-process handle, so a duration written from another process is picked
     * up. The default is 5000.
     */
    public int getCopyToOpenDuration(){
        return getPrefIntExit("copy_to_open_duration", 5000);
    }

    public void saveCopyToOpenDuration(int duration) {
        putPrefIntNoSync("copy_to_open_duration", duration);
    }

    /**
     * In a non-main process, it uses the service's static copy once that copy is set (not -1): 1
     * means on and any other value means off. Otherwise it reads the file, defaulting to on below
     * Android M and off from M on.
     */
    public boolean isCopyToOpenStatus(){
        if (!ProcessUtils.isMainProcess(context) && KBrowserService.copyToOpen != -1) {
            return KBrowserService.copyToOpen == 1;
        } else {
            boolean defValue = Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
            return getPrefBoolExit("copy_to_open_status", defValue);
        }
    }

    public boolean isAddShortcutEnable() {
        return getPrefBool("add_shortcut_enable", true);
    }

    /**
     * The cloud switch overrides the user's choice. With hot words disabled remotely, this is
     * false whatever is stored.
     */
    public boolean isTrendingBarEnable() {
        if (!CloudConfig.isHotwordsBarEnabled()) {
            return false;
        }
        return getPrefBool("trending_bar_enable", true);
    }

    /**
     * Changing the setting also clears the close counter and close time, so earlier dismissals no
     * longer count against the bar.
     */
    public void saveTrendingBarEnable(boolean enable) {
        setPrefBool("trending_bar_enable", enable);
        NotificationService.getInstance().postEvent(NotificationService.CHANNEL_TWO, "trending_bar_enable", enable);
        resetTrendingBarClose();
    }

    public void resetTrendingBarClose() {
        setPrefInt("trending_bar_close_count", 0);
        putPrefLong("trending_bar_close_time", 0);
    }

    /**
     * Read-modify-write of the close count, plus a timestamp of now. In a secondary process, the
     * read uses the local copy while the write goes to the service.
     */
    public void incrementTrendingBarClose() {
        int count = getPrefInt("trending_bar_close_count", 0);
        setPrefInt("trending_bar_close_count", count + 1);
        putPrefLong("trending_bar_close_time", System.currentTimeMillis());
    }

    /**
     * On first launch, tips are silenced and both clear-on-exit options are stored off. On later
     * launches, only the address bar tip is turned back on.
     */
    public void applyLanguageDefaults() {
        if (BrowserPrefs.isFirstLaunch()) {
            resetFuncTips();
            saveClearHistoryExit(false);
            saveClearCacheOnExit(false);
        } else {
            saveAddressbarNewfuncTip(true);
        }
    }

    public void saveNewsModule(boolean show) {
        setPrefBool("news_module", show);
    }

    /**
     * Same channel rule as isShowHomeNews: the fallback is false only for channel 400109, and
     * unparsable or missing channels fall back to true.
     */
    public boolean isNewsModule(){
        String channelId = AppEnvUtils.getChannelId(context);
        boolean newsModule = true;
        try {
            if (!TextUtils.isEmpty(channelId)) {
                newsModule = Integer.valueOf(channelId) != 400109;
            }
        } catch (NumberFormatException e) {
            Logger.d("SettingsModel", "Invalid channel format.");
        }

        return getPrefBool("news_module", newsModule);
    }

    /**
     * The static field is updated first. The extra event under PREF_KEY_DISPLAY_NEWS_FEED is
     * posted only when the locale override applies, while the stored key "display_news_feed" gets
     * its own event from setPrefBool in the main process.
     */
    public void saveDisplayNewsFeed(boolean show){
        newsFeedShown = show;
        if(LanguageCountry.getInstance().shouldUseLocaleOverride()){
            NotificationService.getInstance().postEvent(NotificationService.CHANNEL_TWO, PREF_KEY_DISPLAY_NEWS_FEED, show);
        }
        setPrefBool("display_news_feed", show);
    }

    /**
     * Skips the write when the value is unchanged, so no routing or event happens for a repeated
     * call.
     */
    public void saveHasUpgrade(boolean hasUpgrade) {
        if (hasUpgrade() != hasUpgrade) {
            setPrefBool("has_upgrade", hasUpgrade);
        }
    }

    public void saveDownloadLocationInSettings(boolean in) {
        setPrefBool("set_download_location_in_settings", in);
    }

    /**
     * With nothing stored, the fallback is the current time, so the open time counts as already
     * reached.
     */
    public long getTripsSetDefaultOpenTime(){
        long defTime = Calendar.getInstance().getTimeInMillis();
        return getPrefLong("trips_set_default_open_time", defTime);
    }

    public void saveLongPressCloseTabTips(boolean in) {
        setPrefBool("long_press_close_tab_tips", in);
    }

    public void saveApplockUsePasscode(boolean in) {
        setPrefBool("applock_use_passcode", in);
    }

    public void saveApplockUsingBdayQuestion(boolean in) {
        setPrefBool("applock_using_bday_question", in);
    }

    public void saveApplockSafeQuestionSet(boolean in) {
        setPrefBool("applock_safe_question_set", in);
    }

    public void saveSetUpPatternOrPassword(boolean in) {
        setPrefBool("is_set_up_pattern_or_password", in);
    }

    public void saveCmsPatternVerified(boolean verified) {
        setPrefBool("cmsPatternVerified", verified);
    }

    public void setPasscodeVerified(boolean verified) {
        setPrefBool("applock_passcode_verified", verified);
    }

    public void setLockedOut(boolean lockedOut) {
        setPrefBool("applock_locked_out", lockedOut);
    }

    public void setLaunchingInnerActivity(boolean launching) {
        setPrefBool("applock_launching_inner_activity", launching);
    }

    public int getFingerprintHintCount() {
        return getPrefInt("applock_fingerprint_hint_count", 0);
    }

    public void saveFingerprintHintCount(int count) {
        setPrefInt("applock_fingerprint_hint_count", count);
    }

    public boolean isExtendedCloudTimeout() {
        return getPrefBool("extended_cloud_timeout", false);
    }

    public void savePageFontSize(int fontSize) {
        setPrefInt("page_font_size", fontSize);
    }

    public void setTripsDefaultOpenTime(){
        // 604800000 ms is 7 × 24 × 60 × 60 × 1000, so the stored time is exactly seven days from
        // now.
        long defTime = Calendar.getInstance().getTimeInMillis() + 604800000L;
        putPrefLong("trips_set_default_open_time", defTime);
    }

    public void saveIsWebViewUrl(boolean isWebViewUrl) {
        setPrefBool("is_web_view_url", isWebViewUrl);
    }

    public void saveNeedShowTabCleanConfirm(boolean isShow) {
        setPrefBool("need_show_tab_clean_confirm", isShow);
    }

    public void saveApplockUseRandomKeypad(boolean in) {
        setPrefBool("applock_use_random_keypad", in);
    }

    public void saveApplockDefaultPasscode(boolean in) {
        setPrefBool("applock_is_using_default_passcode", in);
    }

    public void saveApplockInvisiblePatternPath(boolean b) {
        setPrefBool("applock_invisiable_pattern_path", b);
    }

    public void saveResetPatternPassword(boolean val) {
        setPrefBool("resetPatternPassword", val);
    }

    public void saveAdBlockAnimationPlayed(boolean played) {
        setPrefBool("ad_block_animation_played", played);
    }

    public void saveShoppingSafetySafeMode(boolean safeMode) {
        setPrefBool("shopping_safety_safe_mode", safeMode);
    }

    public void saveHideTrack(boolean hide) {
        setPrefBool("hide_track", hide);
    }

    public void saveFingerprint(boolean enable) {
        setPrefBool("fingerprint", enable);
    }

    public void saveLockOnOpen(boolean lock) {
        setPrefBool("lock_on_open", lock);
    }

    public void saveShowLockModeHints(boolean show) {
        setPrefBool("show_lock_mode_hints", show);
    }

    public void saveWebProtection(boolean enable) {
        setPrefBool("web_protection", enable);
    }

    public void saveIntlSettingInspireSwitchNonSdcard(boolean enable) {
        setPrefBool("intl_setting_inspire_switch_non_sdcard", enable);
    }

    public void hideIncognitoTips() {
        setPrefBool("show_incognito_tips", false);
    }

    public void hideNormalTips() {
        setPrefBool("show_normal_tips", false);
    }

    public void hideFuncIncognitoTips() {
        setPrefBool("func_incognito_tips", false);
    }

    public void hideFuncFullScreenTips() {
        setPrefBool("func_full_screen_tips", false);
    }

    public void hideFuncNightModeTips() {
        setPrefBool("func_night_mode_tips", false);
    }

    public void saveSettingNewfuncTip(boolean show) {
        setPrefBool("setting_newfunc_tip", show);
    }

    public void saveSecurityNewfuncTip(boolean show) {
        setPrefBool("security_setting_newfunc_tip", show);
    }

    public boolean isSecurityNewfuncTip() {
        return getPrefBool("security_setting_newfunc_tip", false);
    }

    public void saveClearDataOnExitTip(boolean show) {
        setPrefBool("clear_data_on_exit_tip", show);
    }

    public boolean isClearDataOnExitTip() {
        return getPrefBool("clear_data_on_exit_tip", false);
    }

    public void saveClearDataOnExitVisited(boolean visited) {
        setPrefBool("clear_data_on_exit_visited", visited);
    }

    public void saveShowTimes(int showTimes) {
        setPrefInt("show_times", showTimes);
    }

    public void saveThirdOpenTimes(int times) {
        setPrefInt("third_open_times", times);
    }

    public int getThirdOpenTimes() {
        return getPrefInt("third_open_times", 0);
    }

    public void saveLatestThirdOpenTime(long latestThirdOpenTime) {
        putPrefLong("latest_third_open_time", latestThirdOpenTime);
    }

    public long getLatestThirdOpenTime() {
        return getPrefLong("latest_third_open_time", -1);
    }

    /**
     * Returns the three related keys to their starting values. -1 matches the fallback of
     * getLatestThirdOpenTime.
     */
    public void resetThirdOpen() {
        this.saveThirdOpenTimes(0);
        this.saveLatestThirdOpenTime(-1);
        this.saveShowTimes(0);
    }

    public void saveWebAdDelayForShow(long showTime) {
        putPrefLong("web_ad_delay_for_show", showTime);
    }

    public void saveWebAdDelayForNext(long nextTime) {
        putPrefLong("web_ad_delay_for_next", nextTime);
    }

    public void saveGpRateTips(boolean isNeed) {
        setPrefBool("gp_rate_tips", isNeed);
    }

    public void saveGpRateLaterTips(long time) {
        putPrefLong("gp_rate_later_tips", time);
    }

    public boolean isSecurityInfobar() {
        return getPrefBool("security_infobar", true);
    }

    public boolean isHapticFeedback() {
        return getPrefBool("haptic_feedback", true);
    }

    public void saveAdModuleDelay(long time) {
        putPrefLong("ad_module_delay", time);
    }

    public void saveAdModuleDelayWeb(long time) {
        putPrefLong("ad_module_delay_web", time);
    }

    public void registerMainController(MainController mainController) {
        this.mainController = mainController;
    }

    /**
     * Clears only when the caller passes the controller currently registered, so a stale
     * controller cannot unregister a newer one.
     */
    public void clearMainController(MainController mainController) {
        if (this.mainController == mainController) {
            this.mainController = null;
        }
    }

    /**
     * Applies base settings, then user settings, then tracks the object for later refreshes, all
     * under the list lock. The same object registered twice is tracked twice. The return value is
     * null.
     */
    public IObserver registerWebSettings(IKWebSettings s) {
        synchronized (webSettingsRefs) {
            applyBaseWebSettings(s);
            applyWebSettings(s);
            webSettingsRefs.add(new WeakReference<IKWebSettings>(s));
            return null;
        }
    }

    /**
     * Matches by identity. Collected entries met before the match are pruned along the way. It
     * stops at the first match, so an object registered twice stays tracked once.
     */
    public void unregisterWebSettings(IKWebSettings instance) {
        synchronized (webSettingsRefs) {

            Iterator<WeakReference<IKWebSettings>> itr = webSettingsRefs.iterator();

            while (itr.hasNext()) {

                WeakReference<IKWebSettings> ref = itr.next();
                IKWebSettings s = ref.get();

                if (s == null) {
                    itr.remove();
                } else if (s == instance) {
                    itr.remove();
                    break;
                }
            }
        }
    }

    /**
     * Hands the message to MessageDispatcher with this model as its source; delay is passed
     * through unchanged.
     */
    public void sendMessage(Message msg, int delay) {
        MessageDispatcher.getInstance().dispatch(this, msg, delay);
    }

    /**
     * Pushes the current stored values to every live registered settings object; base storage
     * settings are not re-applied.
     */
    public void refreshWebSettings() {
        applyToAllWebSettings();
    }

    /**
     * Same as getBoolean: an absent key reads as false.
     */
    public boolean getPrefBoolSimple(String key ){
        return getPrefBool(key, false);
    }

    public boolean getBoolean(String key) {
        return getPrefBool(key, false);
    }

    public void setPrefTrue(String key) {
        setPrefBool(key, true);
    }

    public void putBoolean(String key, boolean value) {
        setPrefBool(key, value);
    }

    /**
     * An absent key reads as "", and getInt below reads an absent key as 0.
     */
    public String getString(String key) {
        return getPrefString(key, "");
    }

    public int getInt(String key) {
        return getPrefInt(key, 0);
    }

    /**
     * Pushes cookie acceptance, image loading and the multiple-window rule to the core
     * environment. Any Throwable is swallowed, so a failure partway leaves the remaining settings
     * unapplied without reporting it.
     */
    public void applyCookieAndWebSettings() {
      try {
        IKCookieManager cookiemanager = BrowserEngine.getInstance().getCoreEnv().getCookieManager();
        if (cookiemanager != null) {
          cookiemanager.setAcceptCookie(isAcceptCookies());
        }
        BrowserEngine.getInstance().getCoreEnv().setLoadImages(isLoadImages());

        if (getOpenLinkType() == 1) {
          BrowserEngine.getInstance().getCoreEnv().setSupportMultipleWindows(false);
        } else {
          BrowserEngine.getInstance().getCoreEnv().setSupportMultipleWindows(true);
        }
      } catch (Throwable t) {
        // just in case 
      }
    }

    /**
     * Clears geolocation permissions only when a data-clear object is available. The result is
     * false either way.
     */
    public boolean clearWebViewData() {
        IKWebViewDataClear options = BrowserEngine.getInstance().getCoreEnv().getDataClear(context);
        if (options != null) {
            options.clearGeolocationPermissions();
        }
        return false;
    }

    /**
     * Clears the WebView cache, tells the controller, and clears the app cache and other web
     * storage last. Always returns true.
     */
    public boolean clearWebViewCache() {
        IKWebViewDataClear options = BrowserEngine.getInstance().getCoreEnv().getDataClear(context);

        options.clearCache();
        if (mainController != null) {
            mainController.onCacheCleared();
        }
        options.clearWebStorage();

        return true;
    }

    /**
     * Returns true even when no cookie manager is available and nothing was removed.
     */
    public boolean clearCookies() {
        IKCookieManager cookiemanager = BrowserEngine.getInstance().getCoreEnv().getCookieManager();
        if (cookiemanager != null) {
            cookiemanager.removeAllCookies();
        }

        return true;
    }

    /**
     * Clears saved form data, then asks the controller, if registered, to refresh the toolbar
     * state.
     */
    public boolean clearWebData() {
        IKWebViewDataClear options = BrowserEngine.getInstance().getCoreEnv().getDataClear(context);        
        options.clearFormData();
        if (mainController != null) {
            mainController.updateToolBarState();
        }
        return true;
    }

    /**
     * When JsEngine is supported, an async task deletes the stored credentials and true is
     * returned before it finishes. Otherwise, the WebView's saved passwords and HTTP auth
     * credentials are cleared, and false means no data-clear object was available.
     */
    public boolean clearPasswords() {
      if(!JsEngine.isSupported()){
        // 清除WebView密码数据
        IKWebViewDataClear clear = BrowserEngine.getInstance().getCoreEnv().getDataClear(context);
        if (clear != null) {
          clear.clearUsernamePassword();
          clear.clearHttpAuthUsernamePassword();
          return true;
        } else {
          return false;
        }
      } else {
        new DeleteAllUsernamePasswordTask().execute(new String[0]);
        return true;
      }
    }

    public boolean clearAllData() {        
        // Steps run in order and any exception ends the sequence, so later stores may stay
        // uncleared; false is returned in that case.
        try {
            // 删除WebView的所有痕迹数据 
            BrowserEngine.getInstance().getCoreEnv().getDataClear(context).clearAll();

            // Bookmarks and history are cleared through the content provider, then the search
            // history table, in that order.
            ContentResolver resolver = context.getContentResolver();
            BookmarksContract.clearBookmarks(resolver);
            BookmarksContract.clearHistory(resolver);
            SearchHistoryTable.deleteAll();
        } catch (Exception ex) {
            // just in case 
            return false;
        }
        return true;
    }

    /**
     * Restores every default first, then dispatches message 1059 with no delay, so receivers see
     * the reset values. The result is always true.
     */
    public boolean resetSettingsAndNotify() {
        resetDefaults();
        Message msg = Message.obtain();
        msg.what = 1059;
        sendMessage(msg, 0);
        return true;
    }

    public int getShortcutVersion(int defVer) {
        return getPrefInt("shortcut_version", defVer);
    }

    public void putInt(String key, int value) {
        setPrefInt(key, value);
    }

    /**
     * Context.getDir creates the directory if it is missing. Because of the null check, the lookup
     * runs only on the first call.
     */
    public String getCachePath() {
        if (cachePath == null) {
            cachePath = context.getDir("databases", Context.MODE_PRIVATE).getPath();
        }
        return cachePath;
    }

    public String getGeolocationPath() {
        if (geolocationPath == null) {
            geolocationPath = context.getDir("geolocation", Context.MODE_PRIVATE).getPath();
        }
        return geolocationPath;
    }

    public String getAppCachePath() {
        if (appCachePath == null) {
            appCachePath = context.getDir("appcache", Context.MODE_PRIVATE).getPath();
        }
        return appCachePath;
    }

    /**
     * Stores the limit, then tells KBrowserService with SET_DOWNLOAD_COUNT. The intent is sent
     * only in the main process, and only below Android O or while BrowserActivity is in the
     * foreground, because starting a service from the background is restricted from Android O on.
     */
    public void saveMaxDlFileNum(int num) {
        setPrefInt("max_dl_file_num", num);

        if (ProcessUtils.isMainProcess(context) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                || BrowserActivity.isForeground())) {
            Intent intent = new Intent("SET_DOWNLOAD_COUNT");
            intent.setComponent(new ComponentName(context, KBrowserService.class));
            intent.putExtra("put_value", num);
            context.startService(intent);
        }
    }

    public void saveToolbarMenuHasRemind(boolean remind) {
        setPrefBool("toolbar_menu_has_remind", remind);
    }

    public boolean isToolbarMenuHasRemind() {
        return getPrefBool("toolbar_menu_has_remind", false);
    }

    public void saveToolbarImageHasRemind(boolean remind) {
        setPrefBool("toolbar_image_has_remind", remind);
    }

    public boolean isToolbarImageHasRemind() {
        return getPrefBool("toolbar_image_has_remind", false);
    }

    public void saveToolbarVideoHasRemind(boolean remind) {
        setPrefBool("toolbar_video_has_remind", remind);
    }

    public boolean isToolbarVideoHasRemind() {
        return getPrefBool("toolbar_video_has_remind", false);
    }

    public void saveToolbarDownloadHasRemind(boolean remind) {
        setPrefBool("toolbar_download_has_remind", remind);
    }

    public boolean isToolbarDownloadHasRemind() {
        return getPrefBool("toolbar_download_has_remind", false);
    }

    public void saveLatestDownloadImageName(String name) {
        setPrefString("latest_download_image_name", name);
    }

    public String getLatestDownloadImageName() {
        // The fallback is null, not "", so callers must handle a missing name. The other two
        // latest-download getters below behave the same way.
        return getPrefString("latest_download_image_name", null);
    }

    public void saveLatestDownloadVideoName(String name) {
        setPrefString("latest_download_video_name", name);
    }

    public String getLatestDownloadVideoName() {
        return getPrefString("latest_download_video_name", null);
    }

    public void saveLatestDownloadFileName(String name) {
        setPrefString("latest_download_file_name", name);
    }

    public String getLatestDownloadFileName() {
        return getPrefString("latest_download_file_name", null);
    }

    public void saveHasShownLockAnimation(boolean hasShown) {
        setPrefBool("has_shown_lock_animation", hasShown);
    }

    public boolean hasShownLockAnimation() {
        return getPrefBool("has_shown_lock_animation", false);
    }

    public void saveLockProtectionWizardTime(long time) {
        putPrefLong("lock_protection_wizard_time", time);
    }

    public long getLockProtectionWizardTime() {
        return getPrefLong("lock_protection_wizard_time", 0);
    }

    public boolean isDownloadLocationInternal() {
        return getPrefBool("download_location_internal", true);
    }

    public void saveGalleryModeBarShow(boolean show) {
        setPrefBool("gallery_mode_bar_show", show);
    }

    public boolean isGalleryModeBarShow() {
        return getPrefBool("gallery_mode_bar_show", true);
    }

    /**
     * Same store-then-notify pattern as saveMaxDlFileNum, with action SET_DOWNLOAD_TOAST_SHOW.
     */
    public void saveDownloadToastShow(boolean show) {
        setPrefBool("doanload_toast_show", show);

        if (ProcessUtils.isMainProcess(context) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                || BrowserActivity.isForeground())) {
            Intent intent = new Intent("SET_DOWNLOAD_TOAST_SHOW");
            intent.setComponent(new ComponentName(context, KBrowserService.class));
            intent.putExtra("put_value", show);
            context.startService(intent);
        }
    }

    /**
     * In a non-main process, the service copy wins once it is not -1, and 1 means shown. Otherwise
     * the file is read, with a default of false.
     */
    public boolean isDownloadToastShow() {
        if (!ProcessUtils.isMainProcess(context) && KBrowserService.downloadToastShow != -1) {
            return KBrowserService.downloadToastShow == 1;
        } else {
            return getPrefBool("doanload_toast_show", false);
        }
    }

    /**
     * Same store-then-notify pattern as saveMaxDlFileNum, with action
     * SET_DOWNLOAD_TOAST_SHOW_RESET.
     */
    public void saveDownloadToastShowResetEnable(int value) {
        setPrefInt("doanload_toast_show_reset_enable", value);

        if (ProcessUtils.isMainProcess(context) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                || BrowserActivity.isForeground())) {
            Intent intent = new Intent("SET_DOWNLOAD_TOAST_SHOW_RESET");
            intent.setComponent(new ComponentName(context, KBrowserService.class));
            intent.putExtra("put_value", value);
            context.startService(intent);
        }
    }

    public int getDownloadToastShowResetEnable() {
        // Unlike the boolean mirrors, the service's int is returned as is whenever it is not -1.
        if (!ProcessUtils.isMainProcess(context) && KBrowserService.downloadToastShowReset != -1) {
            return KBrowserService.downloadToastShowReset;
        } else {
            return getPrefInt("doanload_toast_show_reset_enable", 0);
        }
    }

    public void savePreloadWebsites(boolean preload) {
        setPrefBool("preload_websites", preload);
    }

    public boolean isPreloadWebsites() {
        return getPrefBool("preload_websites", false);
    }

    /**
     * Memory only and never written to prefs, so it reads false again in each new process.
     */
    public void setOnlineMode(boolean isOnline) {
        isOnlineMode = isOnline;
    }

    public boolean isOnlineMode() {
        return isOnlineMode;
    }

    /**
     * Same store-then-notify pattern as saveMaxDlFileNum, with action SET_WIFI_DOWNLOAD_STATUS.
     */
    public void saveWifiDownloadOnly(boolean only) {
        setPrefBool("wifi_download_only", only);

        if (ProcessUtils.isMainProcess(context) && (Build.VERSION.SDK_INT < Build.VERSION_CODES
                .O || BrowserActivity.isForeground())) {
            Intent intent = new Intent("SET_WIFI_DOWNLOAD_STATUS");
            intent.setComponent(new ComponentName(context, KBrowserService.class));
            intent.putExtra("put_value", only);
            context.startService(intent);
        }
    }

    /**
     * The service copy is used in other processes once it is set; the file default is true,
     * matching the value resetDefaults writes.
     */
    public boolean isWifiDownloadOnly() {
        if (!ProcessUtils.isMainProcess(context) && KBrowserService.wifiDownloadStatus != -1) {
            return KBrowserService.wifiDownloadStatus == 1;
        } else {
            return getPrefBool("wifi_download_only", true);
        }
    }

    public void saveSearchEngine(String name) {
        setPrefString("search_engine", name);
    }

    /**
     * Used only as an event key by saveDisplayNewsFeed. It is never stored, so isDisplayNewsFeed
     * reads a different key.
     */
    private static final String PREF_KEY_DISPLAY_NEWS_FEED = "pref_display_news_feed";

    public boolean isDisplayNewsFeed(){
        return getPrefBool("display_news_feed", true);
    }

    public int getKeyWebViewRefCacheMax() {
        return getPrefInt("key_webview_ref_cache_max", 10);
    }

    public boolean isNewsNotificationPushOn() {
        return getPrefBool("news_notification_push_on", true);
    }

    public long getDueTimeNextAliveReport() {
        return getPrefLong("due_time_next_alive_report", 0);
    }

    public void saveDueTimeNextAliveReport(long time) {
        putPrefLong("due_time_next_alive_report", time);
    }

    public long getDueTimeNextExistReport() {
        return getPrefLong("due_time_next_exist_report", 0);
    }

    public void saveDueTimeNextExistReport(long time) {
        putPrefLong("due_time_next_exist_report", time);
    }

    public String getConfigMcc() {
        return getPrefString("config_mcc", "");
    }

    public void saveConfigMcc(String mcc) {
        setPrefString("config_mcc", mcc);
    }

    public boolean hasUpgrade() {
        return getPrefBool("has_upgrade", false);
    }

    public boolean isDownloadLocationInSettings() {
        return getPrefBool("set_download_location_in_settings", false);
    }
    
    public boolean isWebViewUrl() {
        return getPrefBool("is_web_view_url", true);
    }

    public boolean isLongPressCloseTabTips() {
        return getPrefBool("long_press_close_tab_tips", true);
    }

    public boolean hasShownIncognitoInfobar() {
        return getPrefBool("has_show_incognito_infobar", false);
    }

    public void markIncognitoInfobarShown() {
        setPrefBool("has_show_incognito_infobar", true);
    }

    public boolean hasShowNightModeInfobar() {
        return getPrefBool("has_show_night_mode_infobar", false);
    }

    public void markNightModeInfobarShown() {
        setPrefBool("has_show_night_mode_infobar", true);
    }

    public boolean hasShowSwitchDaytimeModePopup() {
        return getPrefBool("has_show_switch_daytime_mode_popup", false);
    }

    public void markDaytimeModePopupShown() {
        setPrefBool("has_show_switch_daytime_mode_popup", true);
    }

    public void saveSearchWord(String searchWord) {
        setPrefString("search_word", searchWord);
    }

    public String getSearchWord() {
        return getPrefString("search_word", "");
    }

    public String getLastReportHost() {
        return getPrefString("last_report_host", "");
    }


    public void saveLastReportHost(String lastReportHost) {
        setPrefString("last_report_host", lastReportHost);
    }

    public boolean isNeedShowDownloadConfirm() {
        return getPrefBool("need_show_download_confirm", true);
    }

    public boolean isNeedShowTabCleanConfirm() {
        return getPrefBool("need_show_tab_clean_confirm", false);
    }

    public int getPrivateAlbumDeleteCount() {
        return getPrefInt("private_album_delete_count", 0);
    }

    public void savePrivateAlbumDeleteCount(int count) {
        setPrefInt("private_album_delete_count", count);
    }

    public int getPrivateAlbumDeleteCancelCount() {
        return getPrefInt("private_album_delete_cancel_count", 0);
    }

    public void savePrivateAlbumDeleteCancelCount(int count) {
       setPrefInt("private_album_delete_cancel_count", count);
    }

    public void saveLockPattern(String pattern) {
        setPrefString("lock_pattern", pattern);
    }

    public String getLockPattern() {
        return getPrefString("lock_pattern", "");
    }

    /**
     * Both must hold: the passcode option is on, and the stored passcode, after decoding, is
     * non-empty.
     */
    public boolean isApplockPasscodeEnabled() {
        return getPrefBool("applock_use_passcode", false) && getApplockPasscode().length() > 0;
    }

    /**
     * The passcode is stored only in its LockPatternUtils-encrypted form; getApplockPasscode
     * reverses it.
     */
    public void savePasscode(String passcode) {
        setPrefString("applock_passcode", LockPatternUtils.encrypt(passcode));
    }

    public String getApplockPasscode() {
        String encrypted = getPrefString("applock_passcode", "");
        // Values of 24 or more characters are treated as encrypted and decrypted. Shorter ones are
        // returned as stored; for example, a 4-digit passcode kept as plain text comes back
        // unchanged.
        boolean newVersion = encrypted.length() >= 24;
        if (newVersion) {
            return LockPatternUtils.decrypt(encrypted);
        } else {
            return encrypted;
        }
    }

    public boolean isApplockUsingBdayQuestion() {
        return getPrefBool("applock_using_bday_question", false);
    }

    public void saveApplockSafeQuestionId(String id) {
        setPrefString("applock_safe_question_id", id);
    }

    public String getApplockSafeQuestionId() {
        return getPrefString("applock_safe_question_id", "");
    }

    public boolean isApplockSafeQuestionSet() {
        return getPrefBool("applock_safe_question_set", false);
    }

    public void markGalleryHasShown() {
        setPrefBool("gallery_has_show", true);
    }

    public boolean isGalleryHasShown() {
        return getPrefBool("gallery_has_show", false);
    }

    public String getApplockSafeQuestion() {
        return getPrefString("applock_safe_question", "");
    }

    public void saveSafeQuestion(String question) {
        setPrefString("applock_safe_question", question);
    }

    public void saveSafeQuestionAnswer(String answer) {
        setPrefString("applock_safe_question_answer", answer);
    }

    public String getApplockSafeQuestionAnswer() {
        return getPrefString("applock_safe_question_answer", "");
    }

    public boolean isApplockUseRandomKeypad() {
        return getPrefBool("applock_use_random_keypad", false);
    }

    public boolean isApplockDefaultPasscode() {
        return getPrefBool("applock_is_using_default_passcode", false);
    }

    public boolean isApplockInvisiblePatternPath() {
        return getPrefBool("applock_invisiable_pattern_path", false);
    }

    public void saveApplockShowForgotPasswordTimes(int times) {
        setPrefInt("applock_show_forgot_password_times", times);
    }

    public int getApplockShowForgotPasswordTimes() {
        return getPrefInt("applock_show_forgot_password_times", 0);
    }

    public boolean isResetPatternPassword() {
        return getPrefBool("resetPatternPassword", false);
    }

    public boolean isAdBlockAnimationPlayed() {
        return getPrefBool("ad_block_animation_played", false);
    }

    public boolean isShoppingSafetySafeMode() {
        return getPrefBool("shopping_safety_safe_mode", true);
    }

    public boolean isHideTrack() {
        return getPrefBool("hide_track", false);
    }

    public boolean isFingerprint() {
        return getPrefBool("fingerprint", true);
    }

    public boolean isLockOnOpen() {
        return getPrefBool("lock_on_open", false);
    }

    public boolean isShowLockModeHints() {
        return getPrefBool("show_lock_mode_hints", true);
    }

    public boolean isWebProtection() {
        return getPrefBool("web_protection", true);
    }

    public int getLockMode() {
        return getPrefInt("lock_mode", 0);
    }

    public void saveLockMode(int mode) {
        setPrefInt("lock_mode", mode);
    }

    public boolean isIntlSettingInspireSwitchNonSdcard() {
        return getPrefBool("intl_setting_inspire_switch_non_sdcard", false);
    }

    public int getIntlSettingHeuristicScanAdv() {
        return getPrefInt("intl_setting_hurestic_scan_adv", 0);
    }

    public void saveIntlSettingHeuristicScanAdv(int value) {
        setPrefInt("intl_setting_hurestic_scan_adv", value);
    }

    public int getInstallScanVirusCount() {
        return getPrefInt("installScanVirusCount", 0);
    }

    public boolean isShoppingScanDialogViewShowed() {
        return getPrefBool("shopping_scan_dialog_view_showed", false);
    }

    public void markShoppingScanDialogViewShowed() {
        setPrefBool("shopping_scan_dialog_view_showed", true);
    }

    public boolean isShowIncognitoTips() {
        return getPrefBool("show_incognito_tips", true);
    }

    public boolean isShowNormalTips() {
        return getPrefBool("show_normal_tips", true);
    }

    public boolean isFirstEdit() { return getPrefBool("first_edit", false); }

    public boolean isShowHomeGame(){
        return getPrefBool("show_home_game", true);
    }

    public boolean isShowHomeMostVisit() {
        return getPrefBool("show_home_most_visit", true);
    }

    /**
     * Returns false whenever the cloud homepage switch is off, before the stored value is
     * consulted.
     */
    public boolean isShowHomeTrendingSearch() {
        if (!CloudConfig.isHotwordsHomepageEnabled()) {
            return false;
        }
        return getPrefBool("show_home_trending_search", true);
    }


    /**
     * Same cloud gate as the homepage trending search, using the in-search switch.
     */
    public boolean isShowSearchCategoryFlowTrendingSearch() {
        if (!CloudConfig.isHotwordsInSearchEnabled()) {
            return false;
        }
        return getPrefBool("show_search_category_flow_trending_search", true);
    }

    public boolean isSwitchNightModeFromInfobar() {
        return getPrefBool("switch_night_mode_from_infobar", false);
    }

    public boolean isSelectDoNotShowAgain(){
        return getPrefBool("is_select_do_not_show_again",false);
    }


    public void saveNotSelectDoNotShowAgain(boolean isSelectDoNotShow){
        setPrefBool("is_select_do_not_show_again",isSelectDoNotShow);
    }

    public String getCityName() {
       return getPrefString("city_name","");
    }

    public String getCityCode() {
        return getPrefString("city_code","");
    }

    public String getCityTimezone() {
        return getPrefString("city_timezone","");
    }

    public boolean isAutoLocation() {
        return getPrefBool("auto_location",true);
    }

    public long getTrendingSearchUpdateTime() {
        return getPrefLong("trending_search_update_time", 0);
    }

    public void saveTrendingSearchUpdateTime(long time) {
        putPrefLong("trending_search_update_time", time);
    }

    public void saveAdVisitUrl(boolean isFirstLoad){
        setPrefBool("ad_visit_url", isFirstLoad);
    }

    public boolean isAdVisitUrl(){
        return getPrefBool("ad_visit_url", false);
    }

    /**
     * Follows the service-mirror pattern: the static copy wins in other processes once it is not
     * -1, and the file default is true.
     */
    public boolean isNormalExitFlag() {
        if (!ProcessUtils.isMainProcess(context) && KBrowserService.normalExit != -1) {
            return KBrowserService.normalExit == 1;
        } else {
            return getPrefBool("normal_exit_flag", true);
        }
    }

    /**
     * Same store-then-notify pattern as saveMaxDlFileNum, with action SET_NORMAL_EXIT.
     */
    public void saveNormalExitFlag(boolean normalExit) {
        setPrefBool("normal_exit_flag", normalExit);

        if (ProcessUtils.isMainProcess(context) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                || BrowserActivity.isForeground())) {
            Intent intent = new Intent("SET_NORMAL_EXIT");
            intent.setComponent(new ComponentName(context, KBrowserService.class));
            intent.putExtra("put_value", normalExit);
            context.startService(intent);
        }

    }

    /**
     * The flags are kept as one JSON array string. An empty string gives an empty list. On a
     * JSONException, the stack trace is printed and the entries collected so far are returned,
     * which is none when the text is not an array.
     */
    public List<String> getShortcutFlagList() {
        List<String> stingSet = new ArrayList<>();
        String flagList =  getPrefString("add_shortcut_flag", "");
        try {
            if (!flagList.isEmpty()) {
                JSONArray jsonArray = new JSONArray(flagList);
                for (int i = 0; i < jsonArray.length(); i++) {
                    stingSet.add(jsonArray.getString(i));
                }
            }

            }catch (JSONException e) {
            e.printStackTrace();
            }
        return stingSet;
    }

    /**
     * One trailing slash is trimmed, so "page/" and "page" are stored the same way. The flag must
     * not be null. Duplicates are not checked, and the whole list is re-serialised on every add.
     */
    public void addShortcutFlag(String flag) {
        if(flag.endsWith("/")){
            flag = flag.substring(0,flag.length()-1);
        }
        List<String> stingSet = getShortcutFlagList();
        stingSet.add(flag);
        setPrefString("add_shortcut_flag", new JSONArray(stingSet).toString());

    }

    /**
     * Same JSON array format and error handling as getShortcutFlagList.
     */
    public List<String> getLastVisitList() {
        List<String> stingSet = new ArrayList<>();
        String flagList =  getPrefString("last_visit_lists", "");
        try {
            if (!flagList.isEmpty()) {
                JSONArray jsonArray = new JSONArray(flagList);
                for (int i = 0; i < jsonArray.length(); i++) {
                    stingSet.add(jsonArray.getString(i));
                }
            }

        }catch (JSONException e) {
            e.printStackTrace();
        }
        return stingSet;
    }

    public void saveLastRemindTime() {
        putPrefLong("last_remind_time", System.currentTimeMillis());
    }

    public long getRecordCount() {
        return getPrefLong("record_count", 50);
    }

    public void saveRecordCount(long count) {
        putPrefLong("record_count", count);
    }

    public long getVisitCount() {
        return getPrefLong("visit_count", 4);
    }

    public void saveVisitCount(long v) {
        putPrefLong("visit_count", v);
    }

    public int getTranslateMethod() {
        return getPrefInt("translate_method", 0);
    }

    public String getTranslateLanguage(){
        return getPrefString("translate_language","");
    }

    public void saveTranslateLanguage(String language){
        setPrefString("translate_language", language);
    }

    /**
     * Enabling first stamps the last remind time with now, then stores the flag; disabling leaves
     * the old time.
     */
    public void saveAddShortcutEnable(boolean enable) {
        if(enable) {
            saveLastRemindTime();
        }
        setPrefBool("add_shortcut_enable", enable);
    }

    public void saveFirstUpdateQuickAccessDb(boolean first) {
        setPrefBool("is_first_update_quick_access_db", first);
    }

    public boolean isFirstUpdateQuickAccessDb() {
        return getPrefBool("is_first_update_quick_access_db", true);
    }

    public void saveFirstUpdateRecommendDb(boolean first) {
        setPrefBool("is_first_update_recommend_db", first);
    }

    public boolean isFirstUpdateRecommendDb() {
        return getPrefBool("is_first_update_recommend_db", true);
    }

    /**
     * Boolean settings below
     */

    /* saveAcceptCookies */
    public boolean isAcceptCookies() {
        return getPrefBool("accept_cookies", true);
    }
    public void saveAcceptCookies(boolean val) {
        setPrefBool("accept_cookies", val);
    }

    /* saveRememberPasswords */
    public boolean isRememberPasswords() {
        //支持时默认不记住密码, 否则默认记住
        return JsEngine.isSupported() ? getPrefBool("remember_passwords", false) : getPrefBool("remember_passwords", true);
    }
    public void saveRememberPasswords(boolean val) {
        setPrefBool("remember_passwords", val);
    }

    /* saveHistory */
    @Override
    public boolean isSaveHistory() {
        return getPrefBool("save_history", true);
    }
    public void saveHistory(boolean val) {
        setPrefBool("save_history", val);
    }

    /* clear history on exit */
    public boolean isClearHistoryExit() {
        return getPrefBool("clear_history_exit", true);
    }
    public void saveClearHistoryExit(boolean val) {
        setPrefBool("clear_history_exit", val);
    }

    /* clear cache on exit */
    public boolean isClearCacheOnExit() {
        return getPrefBool("clear_cache_on_exit", true);
    }
    public void saveClearCacheOnExit(boolean val) {
        setPrefBool("clear_cache_on_exit", val);
    }

    /* clear cookie on exit */
    public boolean isClearCookieOnExit() {
        return getPrefBool("clear_cookie_on_exit", false);
    }
    public void saveClearCookieOnExit(boolean val) {
        setPrefBool("clear_cookie_on_exit", val);
    }

    /* clear password form on exit */
    public boolean isClearPasswordFormOnExit() {
        return getPrefBool("clear_password_form_on_exit", false);
    }
    public void saveClearPasswordFormOnExit(boolean val) {
        setPrefBool("clear_password_form_on_exit", val);
    }

    /* clear history record */
    public boolean isClearHistoryRecord() {
        return getPrefBool("clear_history_record", false);
    }
    public void saveClearHistoryRecord(boolean val) {
        setPrefBool("clear_history_record", val);
    }

    /* clear page cache */
    public boolean isClearPageCache() {
        return getPrefBool("clear_page_cache", true);
    }
    public void saveClearPageCache(boolean val) {
        setPrefBool("clear_page_cache", val);
    }

    /* clear location info */
    public boolean isClearLocationInfo() {
        return getPrefBool("clear_location_info", false);
    }
    public void saveClearLocationInfo(boolean val) {
        setPrefBool("clear_location_info", val);
    }

    /* clear pwd */
    public boolean isClearPwd() {
        return getPrefBool("clear_pwd", false);
    }
    public void saveClearPwd(boolean val) {
        setPrefBool("clear_pwd", val);
    }

    /* clear cookie */
    public boolean isClearCookie() {
        return getPrefBool("clear_cookie", false);
    }
    public void saveClearCookie(boolean val) {
        setPrefBool("clear_cookie", val);
    }

    /* fraud prevention */
    public boolean isFraudPrevention() {
        return getPrefBool("fraud_prevention", true);
    }
    public void saveFraudPrevention(boolean val) {
        setPrefBool("fraud_prevention", val);
    }

    /* downloads protection */
    public boolean isDownloadsProtection() {
        // Service-mirror pattern: the static copy wins in other processes once it is not -1; the
        // file default is true.
        if (!ProcessUtils.isMainProcess(context) && KBrowserService.downloadProtection != -1) {
            return KBrowserService.downloadProtection == 1;
        } else {
            return getPrefBool("downloads_protection", true);
        }
    }
    /**
     * Same store-then-notify pattern as saveMaxDlFileNum, with action SET_DOWNLOAD_PROTECTION.
     */
    public void saveDownloadsProtection(boolean val) {
        setPrefBool("downloads_protection", val);

        if (ProcessUtils.isMainProcess(context) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                || BrowserActivity.isForeground())) {
            Intent intent = new Intent("SET_DOWNLOAD_PROTECTION");
            intent.setComponent(new ComponentName(context, KBrowserService.class));
            intent.putExtra("put_value", val);
            context.startService(intent);
        }

    }

    /* do not track */
    public boolean isDoNotTrack() {
        return getPrefBool("do_not_track", false);
    }
    public void saveDoNotTrack(boolean val) {
        setPrefBool("do_not_track", val);
    }

    /* join ue */
    public boolean isJoinUe() {
        // Mirrors "join_ue" through the service field joinMe, using the same -1 rule as the other
        // mirrored flags.
        if (!ProcessUtils.isMainProcess(context) && KBrowserService.joinMe != -1) {
            return KBrowserService.joinMe == 1;
        } else {
            return getPrefBool("join_ue", true);
        }
    }
    /**
     * Same store-then-notify pattern as saveMaxDlFileNum, with action SET_JOIN_ME.
     */
    public void saveJoinUe(boolean val) {
        setPrefBool("join_ue", val);

        if (ProcessUtils.isMainProcess(context) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                || BrowserActivity.isForeground())) {
            Intent intent = new Intent("SET_JOIN_ME");
            intent.setComponent(new ComponentName(context, KBrowserService.class));
            intent.putExtra("put_value", val);
            context.startService(intent);
        }

    }

    /* ad block */
    public boolean isAdBlock() {
        return getPrefBool("ad_block", true);
    }
    /**
     * Besides storing the flag, the ad-block switch that the filter reads is set immediately.
     */
    public void saveAdBlock(boolean enable) {
        setPrefBool("ad_block", enable);
        saveAdBlockOpen(enable);
    }

    /* restore tab on start */
    public boolean isRestoreTabOnStart() {
        return getPrefBool("restore_tab_on_start", false);
    }
    public void saveRestoreTabOnStart(boolean restore) {
        setPrefBool("restore_tab_on_start", restore);
    }
    public void clearRestoreTabOnStart() {
        // Goes through the singleton rather than this, so it relies on init having stored this
        // instance.
        getInstance().saveRestoreTabOnStart(false);
    }

    /* HTML5 patch */
    public String getHtml5Patch() {
        return getPrefString("html5_patch", "");
    }
    public void saveHtml5Patch(String val) {
        setPrefString("html5_patch", val);
    }

    /* HTML5 patch version */
    public int getHtml5PatchVersion() {
        return getPrefInt("html5_patch_version", 0);
    }
    public void saveHtml5PatchVersion(int ver) {
        setPrefInt("html5_patch_version", ver);
    }

    public void saveAdvDelayloadDuration(long duration) {
        putPrefLong("adv_delayload_duraion", duration);
    }

    public boolean getAdvOnBottom() {
        return getPrefBool("adv_setting_on_bottom", onBottomDefault);
    }


    public boolean isAdvOnTop() {
        return getPrefBool("adv_setting_on_top", onTopDefault);
    }

    /**
     * Reads prefs directly, which is equivalent to getPrefInt, with maxOnBottomShown (3) as the
     * fallback.
     */
    public int getAdvMaxOnBottomShown() {
        return prefs.getInt("adv_max_on_bottom_shown",maxOnBottomShown);
    }
    public void saveAdvMaxOnBottomShown(int count) {
        setPrefInt("adv_max_on_bottom_shown", count);
    }
    public int getAdvAlreadyOnBottomShown() {
        return getPrefInt("adv_already_on_bottom_shown",0);
    }
    /**
     * Read-modify-write; two increments from different processes can race because the read is
     * local.
     */
    public void incrementAdvOnBottomShown() {
        setPrefInt("adv_already_on_bottom_shown", getAdvAlreadyOnBottomShown() + 1);
    }

    public boolean isAdvSettingLocal() {
        return getPrefBool("adv_setting_local",localDefault);
    }

    //返回的是默认的搜索引擎名称
    public String getSearchEngineName() {
        // The home data's current default engine keyword wins. The stored name is used only when
        // home data or its engine is missing, and "" means no name has been stored.
        SearchEngine engine = null;
        HomeDataManager hm = BrowserEngine.getInstance().getHomeData();
        if (hm != null) {
            engine = hm.getDefaultEngine();
        }
        if (engine != null) {
            return engine.getKeyword();
        }
        return getPrefString("search_engine_name", "");
    }
    /**
     * Stores the name, then rebuilds the default engine list for it into home data, if present,
     * and finally sets the search provider's default. Home data is only updated when available,
     * while the provider is always updated.
     */
    public void saveSearchEngineName(String name) {
        setPrefString("search_engine_name", name);
        List<SearchEngine> engines = SearchItemRepository.getDefaultEngines(context,name);
        HomeDataManager hm = BrowserEngine.getInstance().getHomeData();
        if (hm != null) {
            hm.setDefaultEngines(engines);
        }
        DataManager.getInstance().getSearchProvider().setDefaultEngine(name);
    }

    /* open link type */
    public int getOpenLinkType() {
        // Stored under "open_link_type_new"; 1 disables multiple windows in both places it is
        // applied.
        return getPrefInt("open_link_type_new", 0);
    }
    public void saveOpenLinkType(int val) {
        setPrefInt("open_link_type_new", val);
    }
    
    public int getMinFontSize() {
        return minFontSize;
    }

    public int getDefaultFontSize() {
        return defaultFontSize;
    }

    /**
     * Returns the static webViewCacheMax (13), which applyWebSettings uses as the default fixed
     * font size.
     */
    public int getMinTextSize() {
        return webViewCacheMax;
    }

    public int getMaxDownloadFiles() {
        return maxDownloadFiles;
    }

    public IKWebSettings.LayoutAlgorithm getLayoutAlgorithm() {
        return layoutAlgorithm;
    }

    public boolean isLoadImages() {
        return getPrefBool("load_images", true);
    }
    /**
     * Public low-level reader of this process's own copy; it bypasses the service mirrors and the
     * boolean memo.
     */
    public boolean getPrefBool(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }
    public void saveLoadImages(boolean load) {
        setPrefBool("load_images", load);
    }

    public boolean isOverviewMode() {
        return getPrefBool("overview_mode", true);
    }

    public boolean isWideViewport() {
        return getPrefBool("wide_viewport", true);
    }

    public boolean isEnableJavascript() {
        return getPrefBool("enable_javascript", true);
    }

    public boolean isBlockPopupWindows() {
        return getPrefBool("block_popup_windows", true);
    }
    
    public int getPageFontSize() {
        return getPrefInt("page_font_size", 100);
    }

    public String getDownloadFilePath() {
        // In a non-main process, a non-empty path from the service wins; otherwise the stored path
        // is used, with "" meaning none.
        if (!ProcessUtils.isMainProcess(context) && !TextUtils.isEmpty(KBrowserService.defaultDownloadPath)) {
            return KBrowserService.defaultDownloadPath;
        }
        return getPrefString("download_file_path", "");
    }

    /**
     * Same store-then-notify pattern as saveMaxDlFileNum, with action SET_DEFAULT_DOWNLOAD_PATH.
     */
    public void saveDownloadFilePath(String path) {
        setPrefString("download_file_path", path);

        if (ProcessUtils.isMainProcess(context) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                || BrowserActivity.isForeground())) {
            Intent intent = new Intent("SET_DEFAULT_DOWNLOAD_PATH");
            intent.setComponent(new ComponentName(context, KBrowserService.class));
            intent.putExtra("put_value", path);
            context.startService(intent);
        }
    }

    public boolean hasUpdateRecommendTitleInDb() {
        return getPrefBool("has_update_recommend_title_in_db", false);
    }

    public void markRecommendTitleUpdated() {
        setPrefBool("has_update_recommend_title_in_db", true);
    }

    public void saveRecommendCloudJsonVer(int val) {
        setPrefInt("recommend_cloud_json_ver", val);
    }

    public int getRecommendCloudJsonVer() {
        return getPrefInt("recommend_cloud_json_ver", -1);
    }

    public int getRecommendCloudDbVer(){
        return getPrefInt("recommend_cloud_db_ver", 0);
    }

    public void saveRecommendJsonFileVer(int val) {
        setPrefInt("recommend_json_file_ver", val);
    }

    public int getRecommendJsonFileVer() {
        return getPrefInt("recommend_json_file_ver", -1);
    }
    
    public void saveCurHomeDataVersion(int ver) {
        setPrefInt("cur_home_data_version", ver);
    }

    public int getCurHomeDataVersion() {
        return getPrefInt("cur_home_data_version", 0);
    }

    public void saveHomeGridDataVer(int ver) {
        setPrefInt("home_grid_data_ver", ver);
    }

    public int getHomeGridDataVer() {
        return getPrefInt("home_grid_data_ver", -1);
    }

    public void markSpeeddialUpdateV3() {
        setPrefBool("is_speeddial_update_v3", true);
    }

    public boolean isSpeeddialUpdateV3() {
        return getPrefBool("is_speeddial_update_v3", false);
    }

    public void markHomeGridDataCustomized() {
        setPrefBool("home_grid_data_customized", true);
    }

    public boolean isHomeGridDataCustomized() {
        return getPrefBool("home_grid_data_customized", false);
    }

    public boolean isHomeGridDataCustomizedCheckedForOldUser() {
        return getPrefBool("home_grid_data_customized_checked_for_old_user", false);
    }

    public void markHomeGridCheckedForOldUser() {
        setPrefBool("home_grid_data_customized_checked_for_old_user_for_ver_18", true);
    }

    public boolean isHomeGridCheckedForOldUser() {
        return getPrefBool("home_grid_data_customized_checked_for_old_user_for_ver_18", false);
    }

    public void saveDownloadFolder(String folder) {
        setPrefString("download_folder", folder);

    }

    public String getDownloadFolder() {
        return getPrefString("download_folder", "");
    }

    /**
     * Each entry is followed by "||"; for example, ["a","b"] is stored as "a||b||" and a null list
     * as "". An entry that itself contains "||" would come back split in two.
     */
    public void saveDownloadFolderList(List<String> list){
        String downloadFolderList = "";
        if(list != null){
            for(String s : list){
                downloadFolderList += s +"||";
            }
        }
        setPrefString("download_folder_list", downloadFolderList);
    }

    public List<String> getDownloadFolderList(){
        String downloadFolderList = getPrefString("download_folder_list","");
        List<String> filePathList = new ArrayList<>();
        // String.split drops trailing empty strings, so "a||b||" gives ["a","b"]. An empty stored
        // string is skipped to avoid returning a single empty path.
        if (!downloadFolderList.isEmpty()) {
            filePathList.addAll(Arrays.asList(downloadFolderList.split("\\|\\|")));
        }
        return filePathList;
    }

    public void saveFlashPlayUrl(String url){
        setPrefString("flashplay_downloadurl", url);
    }

    public String getFlashPlayDownloadUrl(){
        return getPrefString("flashplay_downloadurl", "");
    }

    public boolean isFlashPlaySupportEnabled() {
        return getPrefBool("flashplay_supportenable", true);
    }
    
    public void saveFlashPlaySupportEnable(boolean enable){
        setPrefBool("flashplay_supportenable", enable);
    }

    public void saveNightMode(boolean mode) {
        setPrefBool("night_mode", mode);
    }

    public boolean isNightMode() {
        return getPrefBool("night_mode", false);
    }

    public void saveIncognitoMode(boolean mode) {
        setPrefBool("incognito_mode", mode);
    }

    public boolean isIncognitoMode() {
        return getPrefBool("incognito_mode", false);
    }

    public void saveFullScreen(boolean mode) {
        setPrefBool("full_screen", mode);
    }

    public boolean isFullScreen() {
        return getPrefBool("full_screen", false);
    }

    public void saveFontSize(int fontSize) {
        setPrefInt("font_size", fontSize);
    }

    public void saveNotificationSearch(boolean set) {
        setPrefBool("notification_search",set);
    }

    public boolean isNotificationSearch() {
        return getPrefBool("notification_search", false);
    }

    public void saveVideoPlayerWizardCount(int count){
        setPrefInt("video_player_wizard_count", count);
    }

    public void saveVideoPlayerWizardTime(long time){
        putPrefLong("video_player_wizard_time", time);
    }

    public void saveVideoPlayerNeedWizard(boolean isNeed){
        setPrefBool("video_player_need_wizard", isNeed);
    }

    public int getVideoPlayerWizardCount(){
        return getPrefInt("video_player_wizard_count", 0);
    }

    public long getVideoPlayerWizardTime(){
        return getPrefLong("video_player_wizard_time", 0);
    }

    public boolean isVideoPlayerNeedWizard(){
        return getPrefBool("video_player_need_wizard", true);
    }

    public boolean isAlbumSelectAll(){
        return getPrefBool("is_album_select_all",false);
    }

    public void saveAlbumSelectAll(boolean isSelectAll){
        setPrefBool("is_album_select_all",isSelectAll);
    }

    public boolean isSetPswFromMenuButton(){
        return getPrefBool("is_set_psw_from_menu_button",false);
    }

    public void saveSetPswFromMenuButton(boolean isSet){
        setPrefBool("is_set_psw_from_menu_button", isSet);
    }

    public void saveFirstEdit(boolean isEdit){
        setPrefBool("first_edit",isEdit);
    }

    public int getPlayerType() {
        // The key comes from a string resource. A missing or non-numeric value fails parsing and
        // falls back by CPU: 2 on ARM and 1 otherwise. For example, "3" stored gives 3.
        String type = getPrefString(KApplication.getInstance().getString(R.string.pref_key_player), "");
        int playerType;
        try {
            playerType = Integer.valueOf(type);
        } catch (NumberFormatException e) {
            // 未设置时按 CPU 架构选择默认播放器
            if(isArmCpu()){
                playerType = 2;
            } else {
                playerType = 1;
            }
        }

        return playerType;
    }

    public boolean isUsingMediaCodec() {
        return getPrefBool(KApplication.getInstance().getString(R.string.pref_key_using_media_codec), false);
    }

    public boolean isUsingMediaCodecAutoRotate() {
        return getPrefBool(KApplication.getInstance().getString(R.string.pref_key_using_media_codec_auto_rotate), false);
    }

    public boolean isMediaCodecHandleResolutionChange() {
        return getPrefBool(KApplication.getInstance().getString(R.string.pref_key_media_codec_handle_resolution_change), false);
    }

    public boolean isUsingOpenslEs () {
        return getPrefBool(KApplication.getInstance().getString(R.string.pref_key_using_opensl_es), false);
    }

    public String getPixelFormat () {
        return getPrefString(KApplication.getInstance().getString(R.string.pref_key_pixel_format), "");
    }

    public boolean isEnableNoView() {
        return getPrefBool(KApplication.getInstance().getString(R.string.pref_key_enable_no_view), false);
    }

    public boolean isEnableSurfaceView() {
        return getPrefBool(KApplication.getInstance().getString(R.string.pref_key_enable_surface_view), false);
    }

    public boolean isEnableTextureView() {
        return getPrefBool(KApplication.getInstance().getString(R.string.pref_key_enable_texture_view), false);
    }

    public boolean isEnableDetachedSurfaceTexture() {
        return getPrefBool(KApplication.getInstance().getString(R.string.pref_key_enable_detached_surface_texture), false);
    }

    public boolean isUsingMediaDataSource() {
        return getPrefBool(KApplication.getInstance().getString(R.string.pref_key_using_mediadatasource), false);
    }

    /**
     * Mirrors the service count in other processes once it is not -1; the file default is 3.
     */
    public int getMaxDlFileNum() {
        if (!ProcessUtils.isMainProcess(context) && KBrowserService.downloadCount != -1) {
            return KBrowserService.downloadCount;
        } else {
            return getPrefInt("max_dl_file_num", 3);
        }
    }

    public boolean isToolbarRemind() {
        return getPrefBool("toolbar_has_remind", true);
    }

    public void clearToolbarRemind() {
        setPrefBool("toolbar_has_remind",false);
    }

    public boolean isToolbarTabCleanRemind() {
        return getPrefBool("toolbar_tab_clean_remind", false);
    }

    public void markPasswordRemovedEver() {
        setPrefBool("password_removed_ever", true);
    }

    public boolean isPasswordRemovedEver() {
        return getPrefBool("password_removed_ever", false);
    }

    //  VideoDownloadCard
    public boolean isShowedVideoDownloadCard(){
        return getPrefBool("is_showed_video_download_card",false);
    }

    public void saveVideoDownloadCardShown(boolean shown){
        setPrefBool("is_showed_video_download_card",shown);
    }

    public boolean isShowedUserSurveyCard(){
        return getPrefBool("is_showed_user_survey_card",false);
    }

    /**
     * True only when both the survey card and the video download card have been recorded as shown.
     */
    public boolean isUserSurveyAndVideoCardShown(){
        return isShowedUserSurveyCard() && isShowedVideoDownloadCard();
    }

    public void saveFirstLaunchAndShowVideoDownloadCard(boolean show) {
        setPrefBool("is_first_launch_and_show_video_download_card", show);
    }

    public boolean isFirstLaunchAndShowVideoDownloadCard() {
        return getPrefBool("is_first_launch_and_show_video_download_card", false);
    }

    public void saveHaveUnwatchedVideosForReminder(boolean have) {
        setPrefBool("have_unwatched_videos_for_reminder", have);
    }

    public boolean hasUnwatchedVideosForReminder() {
        return getPrefBool("have_unwatched_videos_for_reminder", false);
    }

    public void saveNeedFirstScanVideos(boolean need) {
        setPrefBool("need_first_scan_videos", need);
    }

    public boolean isNeedFirstScanVideos() {
        return getPrefBool("need_first_scan_videos", true);
    }

    public boolean isShowToast() {
        return getPrefBool("show_toast", false);
    }

    public int getDownloadTipsShownCount(){
        return getPrefInt("download_tips_showed_count",0);
    }

    public int getTipsCardJsonVersion(){
        return getPrefInt("tips_card_json_version", -1);
    }

    public void markBookmarkHistoryAdded() {
        setPrefBool("bookmark_history_added_in_recommend", true);
    }

    public boolean isBookmarkHistoryAdded() {
        return getPrefBool("bookmark_history_added_in_recommend", false);
    }

    public int getSavePasswordIndex(){
       return getPrefInt("save_password_index", 0);
    }

    public boolean isAddressBarVideoDownload(){
        return getPrefBool("is_address_bar_video_download",false);
    }

    public void saveAddressBarVideoDownload(boolean downloaded){
        setPrefBool("is_address_bar_video_download",downloaded);
    }

    public int getVideoDownloadTimes(){
        return getPrefInt("five_star_address_bar_video_download_times",0);
    }

    public void saveFiveStarDialogShowTime() {
        putPrefLong("five_star_dialog_show_time", System.currentTimeMillis());
    }

    public long getFiveStarDialogShowTime() {
        return getPrefLong("five_star_dialog_show_time", 0);
    }

    public int getFiveStarDialogShowTimes() {
        return getPrefInt("five_star_dialog_show_times", 0);
    }

    /**
     * Bumps the show count and stamps the show time with now, as two separate writes.
     */
    public void incrementFiveStarDialog() {
        int count = getFiveStarDialogShowTimes();
    	saveFiveStarDialogShowTimes(count + 1);
    	saveFiveStarDialogShowTime();
    }
    
    /**
     * Same JSON array format and error handling as getShortcutFlagList, over the video download
     * name list.
     */
    public List<String> getVideoDownloadNameList() {
    	List<String> stingSet = new ArrayList<>();
   	 	String nameList =  getPrefString("five_star_address_bar_video_download_name_list", "");
   	 	try {
   	 		if (!nameList.isEmpty()) {
   	 			JSONArray jsonArray = new JSONArray(nameList);
   	 			for (int i = 0; i < jsonArray.length(); i++) {
   	 				stingSet.add(jsonArray.getString(i));
   	 			}
   	 		}
   	 	} catch (JSONException e) {
            e.printStackTrace();
   	 	}
   	 	return stingSet;
    }

    public void removeVideoDownloadName(String name) {
    	int gpRating = CloudConfig.getInstance().getGpRating();
    	// Acts only while the cloud rating threshold is positive and the download count is below
    	// it. For example, with a threshold of 3 and a count of 2, removing a listed name raises
    	// the count to 3, and later calls change nothing.
    	if (name != null && gpRating > 0 && getVideoDownloadTimes() < gpRating) {
    		List<String> list = getVideoDownloadNameList();
    		// Removing only the first match counts as a download; a name not in the list changes
    		// neither the count nor the list.
    		if (list.remove(name)) {
    			saveFiveStarVideoDownloadTimes(getVideoDownloadTimes() + 1);
    			saveVideoDownloadNameList(new JSONArray(list).toString());
    		}
    	}
    }

    public void replaceVideoDownloadName(String oldName, String newName) {
        if (oldName != null && newName != null) {
            List<String> list = getVideoDownloadNameList();
            // The replacement is appended at the end rather than put in the old position, so list
            // order changes.
            if (list.remove(oldName)) {
                list.add(newName);
                saveVideoDownloadNameList(new JSONArray(list).toString());
            }
        }

    }

    /**
     * Names are appended without a duplicate check; a null name is ignored.
     */
    public void addVideoDownloadName(String name) {
    	if (name != null) {
    		List<String> list = getVideoDownloadNameList();
    		list.add(name);
			saveVideoDownloadNameList(new JSONArray(list).toString());
    	}
    }

    public boolean isRecommendPreloadingIcon() {
        return getPrefBool("recommend_preloading_icon",false);
    }

    public void saveRecommendPreloadingIcon(boolean isRecommend) {
        setPrefBool("recommend_preloading_icon", isRecommend);
    }

    public int getRecommendPreloadIconNum() {
        return getPrefInt("recommend_preload_local_json_icon_num", 0);
    }
    
    public void incrementRecommendPreloadIconNum() {
    	int num = getRecommendPreloadIconNum();
    	setPrefInt("recommend_preload_local_json_icon_num", num + 1);
    }
    
    /**
     * Resets the counter and turns the preloading flag on, so preloading starts over from zero.
     */
    public void resetRecommendPreloadIconNum() {
    	setPrefInt("recommend_preload_local_json_icon_num", 0);
    	saveRecommendPreloadingIcon(true);
    }

    public boolean isRecommendListUseTempTable(){
        return getPrefBool("recommend_list_use_temp_table",false);
    }

    public void saveRecommendListUseTempTable(boolean isUse){
        setPrefBool("recommend_list_use_temp_table", isUse);
    }

    public boolean isFreshUser() {
        return getPrefBool("is_fresh_user", true);
    }

    public void markNotFreshUser() {
        setPrefBool("is_fresh_user", false);
    }

    public int getShowTimes() { return getPrefInt("show_times", 0); }

    public void saveHomeviewAdSwitchCount(int value) {
        setPrefInt("homeview_ad_switch_count", value);
    }

    public void saveFacebookAdMaxCount(int value){
        setPrefInt("facebook_ad_max_count", value);
    }


    public boolean isInitDownloadFolder(){
        return getPrefBool("is_init_download_folder",false);
    }

    public void setBackupUnlockTimestamp(long timestamp) {
        putPrefLong("backup_unlock_last_timestamp", timestamp);
    }

    public void saveStartCountAdblockTime(){
        putPrefLong("start_count_adblock_time", System.currentTimeMillis());
    }

    public int getAdblockTotal() {
        return getPrefInt("adblock_total", 0);
    }

    /**
     * Adds to the running total; for example, stored 10 and count 4 give 14. The same
     * read-modify-write applies to the two daily counters below.
     */
    public void addAdblockTotal(int count) {
        setPrefInt("adblock_total", getAdblockTotal() + count);
    }

    public void addTodayAdblockCount(int count){
        setPrefInt("today_adblock_count",getTodayAdblockCount() + count);
    }

    public int getTodayAdblockCount(){
        return getPrefInt("today_adblock_count",0);
    }

    public void addTodayFilteredPages(int count){
        setPrefInt("today_filtered_pages",getTodayFilteredPages() + count);
    }

    public int getTodayFilteredPages(){
        return getPrefInt("today_filtered_pages",0);
    }

    /**
     * The cutoff is the start of today in local time. A start time before the cutoff, or none
     * stored (0), counts as expired.
     */
    public boolean isAdblockCountExpired(){
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // Example: a start time of 23:00 yesterday is earlier than today's 00:00:00.000, so the
        // daily counts are expired.
        long resetMillisecond = c.getTimeInMillis();
        return getPrefLong("start_count_adblock_time",0) < resetMillisecond;
    }

    public void saveRemindInterval(long time){
        putPrefLong("remind_interval", time);
    }

    // Flags that the browser reads and writes under these keys only.
    public int getSavedVersionCode(int defValue) {
        return getPrefInt("saved_version_code", defValue);
    }

    public boolean isHomeOnlyReminder() {
        return getPrefBool("video_reminder_home_only", false);
    }

    public boolean isVideoReminderEnabled() {
        return getPrefBool("video_reminder_enabled", true);
    }

    public int getVideoReminderCount() {
        return getPrefInt("video_reminder_count", 0);
    }

    public void setVideoReminderCount(int count) {
        setPrefInt("video_reminder_count", count);
    }

    public boolean hasRecordedFirstVisit() {
        return getPrefBool("recorded_first_visit", false);
    }

    public void setRecordedFirstVisit(boolean recorded) {
        setPrefBool("recorded_first_visit", recorded);
    }

    public boolean isBookmarksShown() {
        return getPrefBool("show_home_bookmarks", true);
    }

    public boolean isBrowserSearchShown() {
        return getPrefBool("show_home_browser_search", true);
    }

    public boolean isCardTypeSupported() {
        return getPrefBool("tips_card_type_supported", true);
    }

    public boolean isCardTypeHidden() {
        return getPrefBool("tips_card_type_hidden", false);
    }

    public boolean isCloseAllHintEnabled() {
        return getPrefBool("close_all_hint_enabled", true);
    }

    public void setFoldHintEnabled(boolean enabled) {
        setPrefBool("fold_hint_enabled", enabled);
    }

    public boolean isColdStartPending() {
        return getPrefBool("cold_start_pending", false);
    }

    public boolean isDownloadNotificationDisabled() {
        return getPrefBool("download_notification_disabled", false);
    }

    public boolean isDownloadReleased() {
        return getPrefBool("download_released", false);
    }

    public void setDownloadReleased(boolean released) {
        setPrefBool("download_released", released);
    }

    public boolean isExtraUpdateEnabled() {
        return getPrefBool("extra_update_enabled", false);
    }

    public boolean isGuideTipPending() {
        return getPrefBool("guide_tip_pending", false);
    }

    public void setGuideTipPending(boolean pending) {
        setPrefBool("guide_tip_pending", pending);
    }

    public boolean isTopAdClosed() {
        return getPrefBool("top_ad_closed", false);
    }

    public boolean isMiddleAdClosed() {
        return getPrefBool("middle_ad_closed", false);
    }

    public boolean isMultiWindowEnabled() {
        return getPrefBool("multi_window_enabled", false);
    }

    public boolean isNotificationSearchGuideDismissed() {
        return getPrefBool("notification_search_guide_dismissed", false);
    }

    public boolean isSearchTrackEnabled() {
        return getPrefBool("search_track_enabled", false);
    }

    /**
     * Counts shown on the bottom ad are reset when shown is false.
     */
    public void setAdvAlreadyOnBottomShown(boolean shown) {
        // True fills the count up to the current maximum (3 when none is stored), and false sets
        // it back to 0.
        setPrefInt("adv_already_on_bottom_shown", shown ? getAdvMaxOnBottomShown() : 0);
    }

    public void setGalleryDownloadCount(int count) {
        setPrefInt("gallery_download_count", count);
    }

    public void setGalleryDownloading(boolean downloading) {
        setPrefBool("gallery_downloading", downloading);
    }

    /**
     * The settings screen marks its changes as refreshed; they are pushed to the web views when
     * it pauses.
     */
    public void setRefreshed(boolean refreshed) {
        // Stored under "settings_refreshed", the same key isSyncEnabled reads.
        setPrefBool("settings_refreshed", refreshed);
    }

    public boolean isSyncEnabled() {
        return getPrefBool("settings_refreshed", false);
    }

    public void setShowStartGuide(boolean show) {
        setPrefBool("show_start_guide", show);
    }

    public boolean shouldProcessLoadedTab() {
        return getPrefBool("process_loaded_tab", false);
    }

    /**
     * The clear-on-exit dialog is asked for until the user ticks "do not show again"; from then
     * on, quitting is confirmed by pressing back twice.
     */
    public boolean isQuitConfirmEnabled() {
        // Delegates to the "do not show again" flag, so both read "is_select_do_not_show_again".
        return isSelectDoNotShowAgain();
    }

    public boolean isRecommendCloudDbDirty() {
        return getPrefBool("recommend_cloud_updated", false);
    }

    public void saveRecommendCloudUpdated(boolean updated) {
        setPrefBool("recommend_cloud_updated", updated);
    }

    public boolean isCloudDataBlocked() {
        return getPrefBool("recommend_cloud_pending", false);
    }

    public void saveRecommendCloudPending(boolean pending) {
        setPrefBool("recommend_cloud_pending", pending);
    }

    public void resetHomeGridChecked() {
        // Clears the same versioned key that markHomeGridCheckedForOldUser sets and
        // isHomeGridCheckedForOldUser reads.
        setPrefBool("home_grid_data_customized_checked_for_old_user_for_ver_18", false);
    }


    // Flags read and written by the browser's views (address bar, toolbar, home grid, app lock).
    public boolean isNewFunctionAvailable() {
        return getPrefBool("setting_newfunc_tip", false);
    }

    public void notifyQuickSitesChanged() {
        // Posts an event only; nothing is stored, so the change is visible only to observers
        // listening at that moment.
        NotificationService.getInstance().postEvent(NotificationService.CHANNEL_TWO, "quick_sites_changed", true);
    }

    public boolean isDownloadTipsDisabled() {
        return getPrefBool("download_tips_disabled", false);
    }

    public void setAdBlockHit(boolean hit) {
        setPrefBool("ad_block_hit", hit);
    }

    public void saveOfflineFilterShown(boolean shown) {
        setPrefBool("offline_filter_shown", shown);
    }

    public boolean shouldResetDatePicker() {
        return getPrefBool("reset_date_picker", false);
    }
}
