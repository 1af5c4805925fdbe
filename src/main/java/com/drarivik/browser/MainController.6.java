package com.drarivik.browser;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import com.armorfly.premium.R;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubeStandalonePlayer;
import com.drarivik.browser.utils.BackgroundExecutor;
import com.drarivik.browser.core.glue.KWebView;
import com.drarivik.browser.core.glue.TabRestoreGuard;
import com.drarivik.browser.entity.UrlEntity;
import com.drarivik.browser.env.BrowserPrefs;
import com.drarivik.browser.event.BrowserEvent;
import com.drarivik.browser.launch.LaunchState;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.browser.model.impl.manager.UserBehaviorLogManager;
import com.drarivik.browser.peripheral_logic.frequently_visit_remind.FrequentlyVisitRemind;
import com.drarivik.browser.privatealbum.AlbumActivity;
import com.drarivik.browser.privatealbum.utils.AlbumStorage;
import com.drarivik.browser.push.ReportUrlBuilder;
import com.drarivik.browser.screen.BookmarkFavorites;
import com.drarivik.browser.screen.BrowserActivity;
import com.drarivik.browser.screen.FullScreenStatus;
import com.drarivik.browser.screen.controller.IActivityController;
import com.drarivik.browser.stats.BrowsingMenuStats;
import com.drarivik.browser.stats.VisitUrlStats;
import com.drarivik.browser.stats.WindowStats;
import com.drarivik.browser.tabswitch.MultiWindowController;
import com.drarivik.browser.tabswitch.TabSwitchManager;
import com.drarivik.browser.ui.BrowserRootView;
import com.drarivik.browser.ui.SlidingMenuPrimaryChecker;
import com.drarivik.browser.ui.SlidingMenuSecondaryChecker;
import com.drarivik.browser.ui.SlidingMenuSpec;
import com.drarivik.browser.ui.animation.HWSwitchAnimation;
import com.drarivik.browser.ui.smart.widget.PopupRateController;
import com.drarivik.browser.ui.smart.widget.RateDialog;
import com.drarivik.browser.utils.DeviceUtils2;
import com.drarivik.browser.utils.Logger;
import com.drarivik.browser.utils.ScreenUtils;
import com.drarivik.browser.utils.UIUtil;
import com.drarivik.browser.utils.UrlUtils;
import com.drarivik.browser.view.InterceptRelativeLayout;
import com.drarivik.browser.view.InterceptView;
import com.drarivik.browser.view.controller.HomePageController;
import com.drarivik.browser.view.impl.AddressBar;
import com.drarivik.browser.view.impl.KMenuPopWindow;
import com.drarivik.browser.view.impl.ShareUtils;
import com.drarivik.browser.view.observable.ObservableScrollView;
import com.drarivik.browser.view.observable.ObservableScrollViewCallbacks;
import com.drarivik.browser.view.observable.ScrollInterpolator;
import com.drarivik.download_refactor.DownloadActivityLauncher;
import com.drarivik.download_refactor.dialog.BaseDownloadDialog;
import com.drarivik.download_refactor.handler.DownloadHandler;
import com.drarivik.toolkit.ToolkitActivity;
import com.drarivik.toolkit.download.DownloadActivity;
import de.greenrobot.event.EventBus;
import java.io.File;
import java.util.HashMap;
import java.util.List;
import ks.cm.antivirus.privatebrowsing.deviceapi.PermissionWarnViewCtrlNew;

/**
 * Central browser controller. It routes incoming intents, menu actions, tab closing and home-page
 * scroll effects, and it receives tab, full-screen, switch-animation and scroll callbacks through
 * the interfaces it implements.
 */
@SuppressLint("DefaultLocale")
public class MainController implements Command.Filter, KTabController.Delegate, KTabController.IKTabActionListener,
        FullScreenStatus.IFullScreenObserver, IActivityController, HWSwitchAnimation.Delegate,
        ObservableScrollViewCallbacks {

    public static int HOME_STATE = 1;
    public static int MODE_NEWS = 2;
    private static BrowserRootView rootView;
    private static boolean sharedFlag;
    private View leftView;
    private InterceptView interceptView;
    private RelativeLayout scrollContentLayout;
    private HomePageController bottomBarController;
    private MultiWindowController tabSwitchController;
    private ObservableScrollView scrollView;
    private int barHeight;
    private boolean fiveStarShown;
    private PermissionWarnViewCtrlNew permissionWarnViewCtrl;
    private boolean launchedExternally;
    private boolean scrollHandlersDisabled;
    public AddressBar addressBar;
    public KMenuPopWindow menuPopWindow;
    protected int currentTabIndex;
    private String cachedText;
    private boolean isActive;
    private boolean firstRunDone = false;
    private boolean intentHandlingReady;

    private Intent pendingIntent;
    private boolean dataLoadingShown;

    private FrequentlyVisitRemind frequentlyVisitRemind;
    private static Activity activity;

    private boolean isCollapsed;
    private int fullScreenMode;
    private boolean cleanExitRequested;

    private Handler handler;
    private Handler backgroundHandler;
    private Runnable delayedTask;
    private DeferredIntentTask deferredIntentTask;
    Runnable pendingRunnable;
    private DownloadHandler downloadHandler;
    private KTabController tabController;
    private EventBus eventBus;

    /**
     * Tab-clean prompt. Operation 0 is the first button: it clears private data, and if option 0
     * is ticked it also turns off future prompts. Any other operation only reports the dismissal.
     */
    class TabCleanDialog extends BaseDownloadDialog {
        public TabCleanDialog() {
            this.dialogType = 3;
            this.title = getString2(R.string.tab_clean_desc);
            this.options = new String[]{getString2(R.string.dialog_do_not_ask_again)};
            this.buttons = new String[]{getString2(R.string.dialog_btn_download), getString2(R.string.cancel)};
        }

        @Override
        public void prepare() {
        }

        @Override
        public void onResult(int which, String text) {
        }

        @Override
        public void onChecked(int operation, boolean[] opts) {
            if (operation == 0) {
                MainController.this.clearPrivateData();
                if (opts[0]) {
                    PrefSettingsModel.getInstance().setTabCleanPromptEnabled(false);
                }
                // Stats ids: 6 means confirmed and 3 means declined, both for window type 2.
                WindowStats.reportWindow(2, 6, 2);
            } else {
                WindowStats.reportWindow(2, 3, 2);
            }
        }

        @Override
        public void onCancel2(DialogInterface dialog) {
        }
    }

    /**
     * Each enum constant is a single shared instance, so setMode on a constant changes the mode
     * for every caller that holds that constant.
     */
    public enum PageState {
        None,
        HomePage,
        WebPage,
        Address,
        Search;

        private MenuType mode = MenuType.NORMAL;

        public MenuType getMode() {
            return mode;
        }

        public void setMode(MenuType mode) {
            this.mode = mode;
        }
    }

    /**
     * The constructors read resources through KApplication.getInstance(), so the application must
     * exist before this enum is first loaded.
     */
    public static enum MenuType {
        NORMAL(R.string.inputorsearch, new SlidingMenuPrimaryChecker()), NEWS(R.string.inputorsearch,
                new SlidingMenuSecondaryChecker()),;

        private MenuType(int nameId, SlidingMenuSpec menuSpec) {
            this.title = KApplication.getInstance().getResources().getString(nameId);
            this.menuSpec = menuSpec;
        }

        String title = null;
        SlidingMenuSpec menuSpec = null;

        public SlidingMenuSpec getMenuSpec() {
            return menuSpec;
        }
    }

    /**
     * Only acts while the controller is active; otherwise it returns false. A VIEW intent without
     * data returns false at once. Search actions use the query extra as the target, and any other
     * action passes a null target on.
     */
    private boolean handleExternalIntent(Intent intent) {
        boolean launchedFromHistory = false;
        if (intent != null && isActive) {
            String targetUrl = null;
            String action = intent.getAction();
            if (Intent.ACTION_VIEW.equals(action)) {
                Uri data = intent.getData();
                if (data == null) {
                    return false;
                }
                targetUrl = data.toString();
            } else if (Intent.ACTION_SEARCH.equals(action)
                    || MediaStore.INTENT_ACTION_MEDIA_SEARCH.equals(action)
                    || "android.intent.action.WEB_SEARCH".equals(action)) {
                targetUrl = intent.getStringExtra(SearchManager.QUERY);
            }

            Bundle bundleExtra;
            // Unparcelling extras from another app can throw, or exhaust memory on an oversized
            // bundle. Such an intent is dropped without handling.
            try {
                bundleExtra = intent.getBundleExtra("app_data");
            } catch (RuntimeException | OutOfMemoryError ignored) {
                return false;
            }
            String string = intent.getStringExtra("intent_extra_data_key");
            launchedFromHistory = handleNonUrlInput(targetUrl, bundleExtra, string);
        }

        return launchedFromHistory;
    }

    /**
     * True only for a VIEW intent with data that is not a desktop-web intent and is addressed to
     * another package. An intent with no package set also counts as foreign.
     */
    private boolean isForeignViewIntent(Intent intent) {
        boolean result = false;
        if (intent != null) {
            boolean isDataIntent = Intent.ACTION_VIEW.equals(intent
                    .getAction()) && intent.getData() != null;
            boolean isDesktopIntent = IntentHelper.isDesktopWebIntent(intent);
            if (isDataIntent && !isDesktopIntent) {
                String pkgName = KApplication.getInstance().getPackageName();
                result = pkgName == null || !pkgName.equals(intent.getPackage());
            }
        }
        return result;
    }

    /**
     * While the restore guard is on, the intent is only kept until the first run finishes. An
     * intent that arrives after that point is neither stored nor handled here.
     */
    private void deferOrHandleIntent(Intent intent) {
        if (TabRestoreGuard.isEnabled(firstRunDone)) {
            if (!firstRunDone) {
                pendingIntent = intent;
            }
        } else {
            handleIncomingIntent(intent);
        }
    }

    /**
     * Stores the intent until intent handling is ready. The stats event is sent either way, with
     * source "4", and a non-empty URL also suppresses the start guide.
     */
    private void handleProactiveIntent(Intent intent) {
        if (!intentHandlingReady) {
            pendingIntent = intent;
        } else {
            handleNewIntent(intent);
        }
        HashMap<String, String> ext = new HashMap<String, String>();
        ext.put("action", "2");
        ext.put("source", "4");
        ext.put("browsing_time", "0");
        ext.put("site", "0");
        ext.put("scrollpixel", "0");
        ext.put("scrollpercentage", "0");
        StatsReporter.reportEventFlagged("armorfly_browsing_proactive", ext, true);

        UrlEntity ue = UrlUtils.fromIntent(activity.getContentResolver(), intent);
        if (!ue.isEmpty()) {
            PrefSettingsModel.getInstance().setShowStartGuide(false);
            VisitUrlStats.reportVisitUrl(6, ue.getUrl(), MultiWindowController.isIncognito());
        }
    }

    private InterceptRelativeLayout interceptLayout;

    private View headerView;

    private View appIconTitleView;

    private View bottomView2;

    /**
     * Only runs once fiveStarShown is set. currentTabIndex is used as the collapse distance here.
     * Example: distance 300, layout height 100, scroll 100 gives offsetY 100 and keyY 300*200/300
     * = 200. The result is floored at 2dp.
     */
    private void applyScrollOffset(int scrollPosition) {
        if (fiveStarShown) {
            int offsetY = (int) ScrollInterpolator.clamp(scrollPosition, 0, currentTabIndex);
            float keyCeil = -interceptLayout.getHeight() + currentTabIndex + interceptLayout.getHeight();
            int keyY = (int) (keyCeil * ((float) currentTabIndex - offsetY) / currentTabIndex);
            interceptLayout.setTranslationY(Math.max(keyY, UIUtil.dip2px(activity, 2)));
            // dheight is the scroll range over which the fades run. With the numbers above it is
            // 200, so a scroll of 100 gives alpha 0.5 for both views.
            float dheight = currentTabIndex - interceptLayout.getHeight();

            int base = interceptLayout.getHeight() - bottomView2.getHeight();

            bottomView2.setTranslationY(ScrollInterpolator.clamp(-scrollPosition, base, 0));
            headerView.setTranslationY(ScrollInterpolator.clamp(-scrollPosition, base, 0));

            bottomView2.setAlpha(ScrollInterpolator.clamp(scrollPosition / dheight, 0, 1));
            // The icon fade is capped at 0.9, so the icon stays at least 10% opaque even when
            // fully scrolled.
            appIconTitleView.setAlpha(1 - ScrollInterpolator.clamp(scrollPosition / dheight, 0, 0.9f));
        }
    }

    /**
     * Clearing pendingIntent and cancelling the deferred task first keeps the same intent from
     * being handled a second time later.
     */
    private void handleIncomingIntent(Intent intent) {
        if (intent != null) {
            pendingIntent = null;
            if (activity != null && deferredIntentTask != null) {
                activity.getWindow().getDecorView().removeCallbacks(deferredIntentTask);
                deferredIntentTask = null;
            }
            handleNewIntent(intent);
            if (IntentHelper.isDesktopWebIntent(intent)) {
                // Assumes a desktop-web intent always carries data.
                UserBehaviorLogManager.reportEvent("desktop_web", "open", intent.getData().toSafeString());
            }
            String action = intent.getAction();
            if (!TextUtils.isEmpty(action) && action.equals("com.drarivik.intent.action.OPEN_YOUTUBE_VIDEO")) {
                playYoutubeVideo(intent);
                registerPushToken(intent);
                reportPushNotification(intent);
            }
            HashMap<String, String> ext = new HashMap<String, String>();
            ext.put("action", "2");
            // Source "2" means launched externally and "3" means otherwise. The URL visit is only
            // counted for external launches.
            ext.put("source", launchedExternally ? "2" : "3");
            ext.put("browsing_time", "0");
            ext.put("site", "0");
            ext.put("scrollpixel", "0");
            ext.put("scrollpercentage", "0");
            StatsReporter.reportEventFlagged("armorfly_browsing_proactive", ext, true);

            UrlEntity ue = UrlUtils.fromIntent(activity.getContentResolver(), intent);
            if (launchedExternally && !ue.isEmpty()) {
                PrefSettingsModel.getInstance().setShowStartGuide(false);
                VisitUrlStats.reportVisitUrl(6, ue.getUrl(), MultiWindowController.isIncognito());
            }
        }
    }

    // Maps a search engine name to the id used in reports; unknown names give 0.
    public static byte getSearchEngineType(String engineName) {
        // Starting at 1 makes "Google" map to 1 without a separate assignment. engineName must not
        // be null, because a switch on a null String throws NullPointerException.
        int type = 1;
        switch (engineName) {
            case "Google":
                break;
            case "General search":
                type = 2;
                break;
            case "Yahoo":
                type = 3;
                break;
            case "Bing":
                type = 4;
                break;
            case "YouTube":
                type = 5;
                break;
            case "Amazon":
                type = 6;
                break;
            case "Yandex":
                type = 7;
                break;
            case "Baidu":
                type = 8;
                break;
            case "DuckDuckGo":
                type = 9;
                break;
            case "Naver":
                type = 10;
                break;
            default:
                type = 0;
                break;
        }
        return (byte) type;
    }

    /**
     * Does nothing until the intercept view, scroll view and content layout all exist. Mode 1
     * expands the header to 204dp, mode 2 collapses it to 50dp with the full offset applied, and
     * any other value re-applies the current scroll.
     */
    private void setHomeLayoutMode(int mode) {
        if (interceptView != null && scrollView != null && scrollContentLayout != null) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) interceptView.getLayoutParams();
            // Keeps the content at least one screen tall minus two bars and the status bar, so it
            // can still scroll. Example: 1920 - 2*144 - 72 = 1560.
            int minHeight = ScreenUtils.getScreenHeight(activity) - barHeight * 2
                    - DeviceUtils2.getStatusBarHeight(activity);
            scrollContentLayout.setMinimumHeight(minHeight);
            switch (mode) {
                case 1:
                    isCollapsed = false;
                    layoutParams.height = UIUtil.dip2px(KApplication.getInstance(), 204.0F);
                    interceptView.setLayoutParams(layoutParams);
                    scrollView.scrollToY(0);
                    applyScrollOffset(0);
                    break;
                case 2:
                    isCollapsed = true;
                    layoutParams.height = UIUtil.dip2px(KApplication.getInstance(), 50.0F);
                    interceptView.setLayoutParams(layoutParams);
                    scrollView.scrollToY(0);
                    applyScrollOffset(currentTabIndex);
                    break;
                default:
                    scrollView.scrollToY(scrollView.getCurrentScrollY());
                    applyScrollOffset(scrollView.getCurrentScrollY());
                    break;
            }
        }
    }

    private boolean canResolveIntent(Intent intent) {
        List<ResolveInfo> resolveInfo = activity.getPackageManager().queryIntentActivities(intent, 0);
        return resolveInfo != null && !resolveInfo.isEmpty();
    }

    /**
     * Each case opens or toggles a feature and then reports a menu id. isCurrentTabHome tells the
     * report whether the menu was used from the home page.
     */
    private void handleMenuAction(int menuId) {
        Intent i = null;
        switch (menuId) {
            case 3:
                AlbumActivity.setLaunchSource(3);
                i = new Intent(activity, DownloadActivity.class);
                try {
                    activity.startActivity(i);
                    activity.overridePendingTransition(R.anim.kui_activity_right_in,
                            R.anim.kui_activity_left_out);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                BrowsingMenuStats.reportBrowsingMenu(5, isCurrentTabHome());
                break;
            case 8:
                // The incognito state is read before the toggle, so the reported id reflects the
                // state being left.
                BrowsingMenuStats.reportBrowsingMenu(PrefSettingsModel.getInstance().isIncognitoEnabled() ? 25 : 24, isCurrentTabHome());
                toggleIncognito();
                break;
            case 9:
                ToolkitActivity.startToolkitForResult(activity, 8, R.layout.bookmark_history_view);
                BrowsingMenuStats.reportBrowsingMenu(2, isCurrentTabHome());
                break;
            case 10:
                AlbumActivity.setLaunchSource(1);
                i = new Intent(getContext2(), AlbumActivity.class);
                activity.startActivity(i);
                activity.overridePendingTransition(R.anim.kui_activity_right_in,
                        R.anim.kui_activity_left_out);
                BrowsingMenuStats.reportBrowsingMenu(3, isCurrentTabHome());
                break;
            case 11:
                AlbumActivity.setLaunchSource(2);
                i = new Intent(getContext2(), AlbumActivity.class);
                activity.startActivity(i);
                activity.overridePendingTransition(R.anim.kui_activity_right_in,
                        R.anim.kui_activity_left_out);
                // Opening the album from this entry cancels the pending delayed task.
                backgroundHandler.removeCallbacks(delayedTask);
                BrowsingMenuStats.reportBrowsingMenu(4, isCurrentTabHome());
                break;
            case 12:
                ToolkitActivity.startToolkitForResult(activity, -1, R.layout.setting_security_privacy_activity);
                BrowsingMenuStats.reportBrowsingMenu(19, isCurrentTabHome());
                break;
            case 13:
                BookmarkFavorites.getInstance(getContext2()).toggleFavorite();
                BrowsingMenuStats.reportBrowsingMenu(6, isCurrentTabHome());
                break;
            case 14:
                togglePrivateBrowsing();
                // Here the night-mode state is read after the action has run.
                BrowsingMenuStats.reportBrowsingMenu(PrefSettingsModel.getInstance().isNightMode() ? 8 : 9, isCurrentTabHome());
                break;
            case 15:
                refreshTab();
                BrowsingMenuStats.reportBrowsingMenu(10, isCurrentTabHome());
                break;
            case 16:
                exitFullScreen();
                BrowsingMenuStats.reportBrowsingMenu(PrefSettingsModel.getInstance().isFullScreen() ? 11 : 12, isCurrentTabHome());
                break;
            case 17:
                shareCurrentPage();
                BrowsingMenuStats.reportBrowsingMenu(39, isCurrentTabHome());
                break;
            case 18:
                BookmarkFavorites.getInstance(getContext2()).toggleFavorite();
                BrowsingMenuStats.reportBrowsingMenu(7, isCurrentTabHome());
                break;
            case 19:
                showMoreTools();
                BrowsingMenuStats.reportBrowsingMenu(23, isCurrentTabHome());
                break;
            default:
                break;
        }
    }

    /**
     * Plays from 0 ms with autoplay on and lightbox mode off. The player is only started when some
     * activity can resolve it; otherwise the service-missing dialog is shown with request code 1.
     */
    private void playYoutubeVideo(Intent intent) {
        String videoId = intent.getStringExtra("youtube_video_id");
        Intent i = YouTubeStandalonePlayer.createVideoIntent(activity, "YOUR_YOUTUBE_API_KEY",
                videoId,
                0, true, false);
        if (i != null) {
            if (canResolveIntent(i)) {
                activity.startActivity(i);
            } else {
                YouTubeInitializationResult.SERVICE_MISSING.getErrorDialog(activity, 1).show();
            }
        }
    }

    /**
     * An empty title becomes "untitled". Path separators are replaced so the name stays a single
     * file, for example "a/b " becomes "a_b.mht", and the name is then made unique within the
     * album storage directory.
     */
    private String buildMhtFileName(String title) {
        if (TextUtils.isEmpty(title))
            title = "untitled";
        String fileName = title.replaceAll(File.separator, "_").trim() + ".mht";

        fileName = DownloadActivityLauncher.getUniqueFileName(fileName, AlbumStorage.getStorageDir());
        return fileName;
    }

    /**
     * The report is sent on a new thread because it does network I/O. The registration id is only
     * added on the first launch.
     */
    private void registerPushToken(Intent intent) {
        final String pushId = intent.getStringExtra("pushid");

        new Thread(new Runnable() {
            @Override
            public void run() {
                ReportUrlBuilder reportUrlBuilder = ReportUrlBuilder.create(MainController.this.getContext2());
                reportUrlBuilder.setPushId(pushId);
                reportUrlBuilder.setAction(2);
                if (BrowserPrefs.isFirstLaunch()) {
                    reportUrlBuilder.setRegId(intent.getStringExtra("regid"));
                }
                reportUrlBuilder.send();
            }
        }).start();
    }

    /**
     * Example: 2 gives true and 3 gives false.
     */
    private boolean isBelowThreshold(int times) {
        return times < 3;
    }

    /**
     * value2 holds the news URL when the push has no video id, and the video URL otherwise.
     */
    private void reportPushNotification(Intent intent) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("value", "2");
        params.put("value1", "0");
        if (TextUtils.isEmpty(intent.getStringExtra("youtube_video_id"))) {
            params.put("value2", intent.getStringExtra("news_url"));
        } else {
            params.put("value2", intent.getStringExtra("youtube_video_url"));
        }
        UserBehaviorLogManager.reportEventWithParams(true, "Push", "Notification", params);
    }

    private boolean isInternalLoadUrl(String url) {
        return url != null && url.startsWith("_load_url_from_kbrowser_");
    }

    private void loadUrl(String url) {
        loadUrl(url, false);
    }

    private void openInNewTab(String url) {
        openTabWithEntry(new UrlEntity(url), -2147483520, 0);
    }

    /**
     * With no current web view, the download uses the default user agent and an empty referer.
     */
    private void downloadUrl(String url) {
        KWebView webView = getCurrentWebView();
        String userAgent = webView != null ? webView.getSettings().getUserAgentString()
                : UrlEntity.getDefaultUserAgent();
        String refer = webView != null ? webView.getUrl() : "";
        downloadHandler.startDownload(activity, url, userAgent, refer, false);
    }

    private void showLinkDialog(String url) {
        ShareUtils.share(activity, url, null);
    }

    private boolean isMhtPage(WebTab tab) {
        boolean result = false;
        if (tab != null && !tab.isHomeOrLastHome()) {
            String url = tab.getCurrentUrl();

            if (!TextUtils.isEmpty(url) && (url.startsWith("file://")
                    || url.startsWith("/storage"))) {
                result = url.endsWith(".mht");
            }
        }
        return result;
    }

    private void closeTab(WebTab tab) {
        int index = tabController.indexOfTab(tab);

        // An index of -1 means the controller does not hold the tab, so nothing is removed.
        if (index != -1) {
            TabSwitchManager.getInstance().removeTab(index);
            if (isTabSwitchShowing()) {
                tabSwitchController.resumeGallery();
            }
        }
    }

    private void openUrlInTab(String url) {
        openUrlFromWidget(url);
    }

    private void releaseTabResources(WebTab tab) {
        // Clears the shared form-data store for every tab before clearing this tab's own web view.
        BrowserEngine.getInstance().getCoreEnv().getFormDataStore().clear();
        if (tab.getCurrentWebView() != null) {
            tab.getCurrentWebView().clearFormData();
        }
    }

    private String pendingUrl;

    private String pendingTitle;

    private void schedulePostTask(String url) { runBackgroundTask(url); }

    /**
     * pendingTitle and pendingUrl must be non-null before this runs. When the title does not
     * contain the search word, the current URL is remembered instead. Otherwise the sensitive-word
     * check runs only when the word differs from the last one seen and the detector is enabled.
     */
    private void updateSearchEngine(WebTab tab) {
        String currentTitle = tab.getCurrentTitle();
        String searchWord = PrefSettingsModel.getInstance().getSearchWord();

        if (TextUtils.isEmpty(currentTitle) || TextUtils.isEmpty(searchWord) || !currentTitle.contains(searchWord)) {
            String currentUrl = tab.getCurrentUrl();
            if (!TextUtils.isEmpty(currentUrl) && !pendingTitle.equals(currentUrl)) {
                pendingTitle = currentUrl;
            }
        } else {
            if (!pendingUrl.equals(searchWord) && PrefSettingsModel.getInstance().isSafeGoogleSearchDetector()) {
                checkSensitiveWord(searchWord);
            }
            pendingUrl = searchWord;
        }
    }

    private void runBackgroundTask(String url) {
        activity.getApplicationContext();
        BackgroundExecutor.execute(2, new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    private void refreshMenuPopup(boolean immediate) {
        if (menuPopWindow != null && menuPopWindow.isShown()) {
            menuPopWindow.refresh(immediate);
        } else {
            resetAndOpenMenu();
        }
    }

    /**
     * Uses the same deduplication on pendingUrl as updateSearchEngine, but only for URLs that
     * frequentlyVisitRemind says to remind on.
     */
    private void showRemindInfoBar(WebTab tab) {
        String currentUrl = tab.getCurrentUrl();
        Logger.debug("MainController", "showRemindInfoBar url=" + currentUrl);
        String currentTitle = tab.getCurrentTitle();
        String searchWord = PrefSettingsModel.getInstance().getSearchWord();

        if (frequentlyVisitRemind.shouldRemind(currentUrl)) {
            if (!TextUtils.isEmpty(currentTitle) && !TextUtils.isEmpty(searchWord) && currentTitle.contains(searchWord)) {
                if (!pendingUrl.equals(searchWord) && PrefSettingsModel.getInstance().isSafeGoogleSearchDetector()) {
                    checkSensitiveWord(searchWord);
                }
                pendingUrl = searchWord;
            }
        }
    }

    /**
     * notifyDownloadCount runs exactly once on either path: after the rate button is clicked, or
     * right away when the dialog is not shown.
     */
    private void showExitRateDialog(final boolean downloadRunning) {
        PopupRateController popupRateController = new PopupRateController(getActivity(),
                RateDialog.RatePromptType.EXITAPPLICATION,
                new PopupRateController.RateButtonClickListener() {
                    @Override
                    public void onRateButtonClick() {
                        MainController.this.notifyDownloadCount(downloadRunning);
                    }
                });
        if (popupRateController.shouldShow()) {
            popupRateController.showDialog();
        } else {
            notifyDownloadCount(downloadRunning);
        }
    }

    /**
     * The task goes to the background before any tab changes. Private tabs and tabs that can save
     * a session are kept open.
     */
    private void handleBackPressed(WebTab tab) {
        if (tab == null) return;
        activity.moveTaskToBack(true);
        if (tab.isPrivateBrowsing() || tab.canSaveSession()) {
            disableTabScrollHandlers();
            return;
        }
        disableTabScrollHandlers();
        int tabCount = this.tabController.getNormalTabCount();
        int newIndex = -1;
        if (tabCount > 1) {
            int currentIndex = this.tabController.indexOfTab(tab);
            // Moves to the previous tab. Closing index 0 keeps index 0, which the next tab shifts
            // into. Example: closing index 2 of 3 switches to index 1.
            newIndex = currentIndex == 0 ? 0 : currentIndex - 1;
        }
        closeTabAt(tab, newIndex, tabCount != 1);
        // Closing the only normal tab opens a blank one, so the browser never ends up with no
        // tabs.
        if (tabCount == 1) {
            openTab("", 0, -1, 0, false);
            return;
        }
        switchToTab(newIndex);
    }

    private void notifyDownloadCount(boolean normalExit) {
        loadFileTypeCounts();
        // From API 26 on, starting a service while the app is in the background throws
        // IllegalStateException, so the service is only started below 26 or in the foreground.
        if (Build.VERSION.SDK_INT < 26 || BrowserActivity.isForeground()) {
            Intent intent = new Intent("GET_DOWNLOAD_TASK_NUM");
            Context ctx = BrowserActivity.getInstance().getApplicationContext();
            intent.setComponent(new ComponentName(ctx, KBrowserService.class));
            intent.putExtra("download_task_count_param1", normalExit);
            ctx.startService(intent);
        }
    }

    private void attachViewController(WebTab tab) {
        if (bottomBarController != null) {
            // Stores the bottom bar state in the tab's tag so it can be restored with the tab.
            tab.setTag(bottomBarController.saveState());
        }
    }

    private void finishInitUi(boolean isRestoredTabExist) {
        initMainView();
        // initViewController never runs on the first launch. After that it always runs when the
        // restore guard is on, and otherwise only when no restored tab exists.
        boolean purge = !isRestoredTabExist;
        boolean gate = !TabRestoreGuard.isEnabled(firstRunDone) ? purge : true;
        purge = BrowserPrefs.isFirstLaunch() ? false : gate;
        if (purge) {
            initViewController();
        }
        // Tabs are restored only after the main view and controllers exist. The download receiver
        // and the browser event follow, so their listeners see the restored tabs.
        restoreTabsFromCache(firstRunDone);
        LaunchState.record(getClass().getSimpleName() + ",finishInitUI", 2);
        if (!dataLoadingShown) {
            setSwitching(false);
        }
        registerDownloadReceiver();
        eventBus.c(new BrowserEvent());
        checkVideoReminder();
    }
}
