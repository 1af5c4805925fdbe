package com.drarivik.browser;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import com.armorfly.premium.R;
import com.drarivik.browser.core.glue.KWebView;
import com.drarivik.browser.stats.WindowStats;
import com.drarivik.browser.content.widget.infobar.IncognitoInfoBarHelper;
import com.drarivik.browser.entity.UrlEntity;
import com.drarivik.browser.env.BrowserPrefs;
import com.drarivik.browser.home.HomeScreenShotLoadManager;
import com.drarivik.browser.home.view.news.NewsController;
import com.drarivik.browser.launch.LaunchState;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.browser.model.impl.manager.UserBehaviorLogManager;
import com.drarivik.browser.privatealbum.utils.AlbumManager;
import com.drarivik.browser.screen.BookmarkFavorites;
import com.drarivik.browser.screen.BrowserActivity;
import com.drarivik.browser.screen.DownloadActions;
import com.drarivik.browser.screen.FullScreenStatus;
import com.drarivik.browser.screen.controller.IActivityController;
import com.drarivik.browser.ui.BrowserRootView;
import com.drarivik.browser.ui.SlidingMenuPrimaryChecker;
import com.drarivik.browser.ui.SlidingMenuSecondaryChecker;
import com.drarivik.browser.ui.SlidingMenuSpec;
import com.drarivik.browser.ui.animation.HWSwitchAnimation;
import com.drarivik.browser.ui.animation.LockAnimationController;
import com.drarivik.browser.ui.widget.ToolBar;
import com.drarivik.browser.utils.FileUtils;
import com.drarivik.browser.utils.Logger;
import com.drarivik.browser.view.controller.HomePageController;
import com.drarivik.browser.view.fivestar.FiveStarView;
import com.drarivik.browser.view.impl.AddressBar;
import com.drarivik.browser.view.impl.FullScreenTool;
import com.drarivik.browser.view.impl.PageFindView;
import com.drarivik.browser.view.impl.ShareUtils;
import com.drarivik.browser.view.observable.ObservableScrollView;
import com.drarivik.browser.view.observable.ObservableScrollViewCallbacks;
import com.drarivik.download_refactor.DownloadItemInfo;
import com.drarivik.download_refactor.DownloadController;
import com.drarivik.download_refactor.DownloadManagerImp;
import com.drarivik.download_refactor.dialog.BaseDownloadDialog;
import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;

@SuppressLint("DefaultLocale")
public class MainController implements Command.Filter, KTabController.Delegate,
        KTabController.IKTabActionListener, FullScreenStatus.IFullScreenObserver,
        IActivityController, HWSwitchAnimation.Delegate, ObservableScrollViewCallbacks {
    public enum MenuType {
        NORMAL(R.string.inputorsearch, new SlidingMenuPrimaryChecker()),
        NEWS(R.string.inputorsearch, new SlidingMenuSecondaryChecker());

        String hint = null;
        SlidingMenuSpec spec = null;

        MenuType(int hintResId, SlidingMenuSpec spec) {
            // The hint text is resolved once, when the enum class first loads, so KApplication
            // must already be set up before any MenuType is touched.
            this.hint = KApplication.getInstance().getResources().getString(hintResId);
            this.spec = spec;
        }

        public SlidingMenuSpec getSpec() {
            return spec;
        }
    }

    public enum PageState {
        None,
        HomePage,
        WebPage,
        Address,
        Search,;

        /**
         * Enum constants are single shared instances, so a mode set through setMode applies to
         * that state everywhere in the process until it is set again.
         */
        private MenuType mode = MenuType.NORMAL;

        public MenuType getMode() {
            return mode;
        }

        public void setMode(MenuType mode) {
            this.mode = mode;
        }
    }

    private NewsController newsController;
    private static boolean adBlockEnabled;
    private IntentRunnable intentRunnable;
    private static Activity activity;
    private DownloadPopupStateChangeCallback downloadPopupCallback;
    private boolean dataLoadingShown;
    private Handler handler;
    private static boolean downloadsProtectionEnabled;
    private long browseStartTime;
    FullScreenTool fullScreenTool;
    public static int HOME_STATE = 1;
    public static int MODE_NEWS = 2;
    public AddressBar addressBar;
    public ToolBar toolBar;
    private boolean firstRunDone;
    private boolean fromRestore;
    private Intent pendingIntent;
    private boolean isActive;
    private boolean canHandleLinks;
    private VideoContainerLayout customViewContainer;
    private LockAnimationController fadeAnimator;
    private InputMethodManager inputMethodManager;
    private FiveStarView fiveStarView;
    private PageFindView pageFindView;
    private long customViewStartTime;
    private ADBlockViewController adBlockController;
    private String pendingUrl;
    private String pendingTitle;
    private View leftView;
    private HomePageController bottomBarController;
    private static BrowserRootView rootView;
    private float scrollRatio;
    private ObservableScrollView scrollView;
    private View statusBarView;
    private KTabController tabController;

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
        public void onResult(int which, String url) {
        }

        @Override
        public void onChecked(int which, boolean[] isChecked) {
            // Index 0 clears private data. If the first option ("do not ask again") is ticked, the
            // prompt is turned off, and showDownloadPrompt then goes straight to the download
            // page.
            if (which == 0) {
                clearPrivateData();
                if (isChecked[0]) {
                    PrefSettingsModel.getInstance().saveTabCleanPromptEnabled(false);
                }
                WindowStats.reportWindow(2, 6, 2);
                return;
            }
            WindowStats.reportWindow(2, 3, 2);
        }

        @Override
        public void onCancel2(DialogInterface dialog) {
        }
    }

    private class IntentRunnable implements Runnable {
        private Intent intent;

        IntentRunnable(Intent intent) {
            this.intent = intent;
        }

        @Override
        public void run() {
            // Delivers the queued intent through the normal onNewIntent path.
            MainController.this.onNewIntent(this.intent);
        }
    }

    private void goForward() {
        boolean skipForward = true;
        WebTab controller = this.tabController.getCurrentTab();
        // Both stage checks are constant: the tab is always reset and the forward step always runs
        boolean needFlush = false && NewsController.Stage.LIST == null;
        // The left operand is always true, so canGoForward is never called and a null current tab
        // cannot fail on this line.
        if (!(false && NewsController.Stage.DETAILS == null) || !controller.getCurrentWebView().canGoForward()) {
            skipForward = false;
        }
        if (!(controller == null || needFlush)) {
            controller.reset();
        }
        if (!(this.addressBar == null || controller == null)) {
            this.addressBar.setSecurityIcon(controller.getSecurityState().getIconResId());
            this.fullScreenTool.applySecurityIcon(controller.getSecurityState().getIconResId());
        }
        // The forward step runs only when a news controller exists, and its result is committed
        // only when it produced a tab.
        if (!skipForward && this.newsController != null) {
            NewsController.StageResult result = new NewsController.StageResult();
            this.newsController.executeForward(controller, result);
            if (result.mTab != null) {
                this.newsController.commitStageResult(result);
            }
        }
        updateToolBarState();
    }

    private void goHome() {
        WebTab controller = this.tabController.getCurrentTab();
        NewsController.StageResult stageResult = new NewsController.StageResult();
        if (this.addressBar != null) {
            this.addressBar.resetAnimations();
        }
        // Falls back to the built-in home view when there is no news controller or executeHome
        // declines. Otherwise the tab is reset and rebound, and the pending title and URL stay as
        // they were.
        if (this.newsController == null || !this.newsController.executeHome(controller, stageResult)) {
            ensureHomeView();
            if (controller == null) {
                // With no current tab, a fresh tab is opened on an empty URL so the home state
                // still has a tab to show.
                openTab("", 0, -1, -2147479552, false);
                resetInfoBarCounter();
            } else if (!controller.isHomeOrLastHome()) {
                controller.enterHomeState();
                updateToolBarState();
                resetInfoBarCounter();
            }
            this.pendingTitle = "";
            this.pendingUrl = "";
            if (this.newsController != null && stageResult.mTab != null) {
                this.newsController.commitStageResult(stageResult);
                return;
            }
            return;
        }
        this.tabController.resetTabToHome(controller);
        this.tabController.rebindTab(controller);
        if (stageResult.mTab != null) {
            this.newsController.commitStageResult(stageResult);
        }
        updateToolBarState();
    }

    private void resetInfoBarCounter() {
        // The last visited URL is cleared only while the incognito info bar has been shown fewer
        // than 3 times.
        if (IncognitoInfoBarHelper.IncognitoPrefs.getShowTimes() < 3) {
            IncognitoInfoBarHelper.IncognitoPrefs.setLastVisitUrl("");
        }
    }

    private void clearPrivacyState() {
        refreshMenuPopup(true);
        // The menu bubble is hidden only when at least one of the two flags was set. Each flag is
        // cleared on its own.
        if (PrefSettingsModel.getInstance().isToolbarRemind() || PrefSettingsModel.getInstance().isGuideTipPending()) {
            if (PrefSettingsModel.getInstance().isToolbarRemind()) {
                PrefSettingsModel.getInstance().clearToolbarRemind();
            }
            if (PrefSettingsModel.getInstance().isGuideTipPending()) {
                PrefSettingsModel.getInstance().setGuideTipPending(false);
            }
            this.toolBar.setMenuBubbleVisible(false);
        }
    }

    private void reportBrowsingTime() {
        if (this.addressBar != null) {
            this.addressBar.resetAnimations();
        }
        scheduleTabHide();
        // Reported only while the current tab is not in the web-page state.
        if (this.tabController.getCurrentTab() != null && this.tabController.getCurrentTab().getTabState() != WebTab.TabState.STATE_WEB_PAGE) {
            // Integer division gives whole seconds. Anything under one second gives 0 and is not
            // reported.
            long diff = (System.currentTimeMillis() - this.browseStartTime) / 1000;
            if (diff > 0) {
                HashMap<String, String> map = new HashMap<>();
                map.put("action", "3");
                map.put("source", "0");
                map.put("browsing_time", "" + diff);
                map.put("site", "1");
                // setScale(0, 4) rounds half-up to a whole number, e.g. 1234.5 becomes "1235".
                map.put("scrollpixel", "" + new BigDecimal((double) this.scrollRatio).setScale(0, 4));
                double scrollPercentage = 0.0d;
                // A zero height leaves the percentage at 0 rather than dividing by zero. Example:
                // ratio 300 and height 1200 give 25; a ratio larger than the height is capped at
                // 100.
                if (this.scrollView.getHeight() > 0) {
                    scrollPercentage = Math.min((((double) this.scrollRatio) * 100.0d) / ((double) this.scrollView.getHeight()), 100.0d);
                }
                map.put("scrollpercentage", "" + new BigDecimal(scrollPercentage).setScale(0, 4));
                StatsReporter.reportEvent("armorfly_browsing_proactive", map);
            }
        }
    }

    private void reloadTab() {
        showPageInfo(getTabController().getCurrentTab(), false);
    }

    private void clearUrlAndShowMenu() {
        UrlEntity.normalizeUrl(getCurrentWebView().getUrl());
        BookmarkFavorites.getInstance(getContext2()).refreshBookmarks();
    }

    private void addBookmark() {
        saveTabTitle(this.tabController.getCurrentTab().getCurrentWebView().getTitle(), UrlEntity.normalizeUrl(getCurrentWebView().getUrl()));
    }

    private void shareCurrentPage2() {
        ShareUtils.share(activity, getCurrentWebView().getUrl(), getCurrentTitle());
    }

    private void stopLoading() {
        KWebView webview = getCurrentWebView();
        // The tab is marked stopped only when a web view exists to release.
        if (webview != null) {
            webview.releaseResources();
            this.tabController.getCurrentTab().setLoadingStopped(true);
        }
    }

    private void refreshTab() {
        WebTab controller = getTabController().getCurrentTab();
        if (controller != null) {
            controller.getCurrentWebView().loadUrlOrReload(controller.getLoadingUrl());
        }
    }

    private void showDownloadPrompt() {
        // The clean-up dialog replaces the direct jump to the download page while the prompt
        // setting is on.
        if (PrefSettingsModel.getInstance().isTabCleanPromptEnabled()) {
            WindowStats.reportWindow(2, 1, 2);
            new TabCleanDialog().show2();
            return;
        }
        launchDownloadPage(activity, 0);
    }

    private boolean isPageFindVisible() {
        // 8 is View.GONE, so a view that is INVISIBLE still counts as visible here.
        return this.pageFindView != null && this.pageFindView.getVisibility() != 8;
    }

    private void saveHomeScreenshot() {
        // No screenshot is saved in night mode or without a bottom bar controller.
        if (this.bottomBarController != null && !PrefSettingsModel.getInstance().isNightMode()) {
            HomeScreenShotLoadManager.getInstance().saveScreenshot(activity, this.bottomBarController.getHomeView());
        }
    }

    private void handleLaunchIntent() {
        if (!this.isActive) {
            adBlockEnabled = PrefSettingsModel.getInstance().isFraudPrevention();
            downloadsProtectionEnabled = PrefSettingsModel.getInstance().isDownloadsProtection();
            if (isMainAction()) {
                // For a launcher start, handling is deferred two hops: first through the decor
                // view's queue, then through the handler. This lets the window come up first. Any
                // other action is handled at once.
                activity.getWindow().getDecorView().post(new Runnable() {
                    @Override
                    public void run() {
                        MainController.this.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                MainController.this.deferOrHandleIntent(MainController.activity.getIntent());
                                MainController.this.reportStartupStats();
                            }
                        });
                    }
                });
            } else {
                deferOrHandleIntent(activity.getIntent());
                reportStartupStats();
            }
            // isActive is set only after setup, so this whole block runs once per activation. The
            // static flags are read from prefs at that point and not refreshed later.
            BrowserPrefs.markLaunch(false, false);
            this.isActive = true;
            runPendingIntent();
            handleSearchWidgetIntent();
            handleAssistIntent();
            LaunchState.recordStage(0);
            KBrowserService.setCopyToOpenEnabled(KApplication.getInstance(), true);
            LaunchState.recordStep(2);
        }
    }

    private boolean isMainAction() {
        Intent intent = activity.getIntent();
        // A null intent or an empty action counts as not MAIN.
        if (intent != null) {
            String action = intent.getAction();
            if (!TextUtils.isEmpty(action) && action.equals("android.intent.action.MAIN")) {
                return true;
            }
        }
        return false;
    }

    private void registerDownloadReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action_broadcast");
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int i = 0;
                // Each broadcast carries a type from 1 to 7 and is dispatched on it. Missing
                // extras default to -1, or to 0/false where shown.
                int Type = intent.getIntExtra("download_broadcast_type", -1);
                long downloadId = intent.getLongExtra("download_id", -1);
                if (Type == 1) {
                    int reason = intent.getIntExtra("download_reason", -1);
                    DownloadController.getInstance().downloadManager.onProgressChange(downloadId, intent.getIntExtra("download_status", -1), reason);
                } else if (Type == 2) {
                    long currentBytes = intent.getLongExtra("download_current_bytes", -1);
                    long totalBytes = intent.getLongExtra("download_total_bytes", -1);
                    long speed = intent.getLongExtra("download_speed_bytes", -1);
                    DownloadController.getInstance().downloadManager.onProgressUpdate(downloadId, currentBytes, totalBytes, speed);
                } else if (Type == 3) {
                    long count = intent.getLongExtra("download_task_count", 0);
                    boolean hasUnfinishedTask = intent.getBooleanExtra("download_task_count_param1", false);
                    MainController.this.handleBackPress(hasUnfinishedTask, count);
                } else if (Type == 4) {
                    boolean success = intent.getBooleanExtra("download_item_add_ret", false);
                    DownloadController.getInstance().downloadManager.onContinuing(success, downloadId, (DownloadItemInfo) intent.getSerializableExtra("download_item_info"));
                } else if (Type == 5) {
                    DownloadManagerImp.clearBrowsingBadge(intent.getStringExtra("download_dest_path"));
                } else if (Type == 6) {
                    DownloadItemInfo info = (DownloadItemInfo) intent.getSerializableExtra("download_item_info");
                    DownloadActions.showVirusDialog(info, intent.getBooleanExtra("virus_status_desisopen", false));
                } else if (Type == 7) {
                    ArrayList<String> latestFileList = intent.getStringArrayListExtra("download_item_type");
                    intent.getIntExtra("download_item_num", 0);
                    if (latestFileList != null) {
                        // Empty paths are skipped. Each remaining path gets a video thumbnail and
                        // a browsing badge keyed by its file name.
                        while (i < latestFileList.size()) {
                            if (!TextUtils.isEmpty(latestFileList.get(i))) {
                                File file = new File(latestFileList.get(i));
                                String destination = FileUtils.getFileNameFromPath(latestFileList.get(i));
                                AlbumManager.createThumbnail(context, file, AlbumManager.TYPE_VIDEO);
                                DownloadManagerImp.updateBrowsingBadge(destination);
                            }
                            i++;
                        }
                    }
                    String latestImage = intent.getStringExtra("download_lastest_image");
                    if (!TextUtils.isEmpty(latestImage)) {
                        PrefSettingsModel.getInstance().saveLatestDownloadImageName(latestImage);
                    }
                    String latestVedio = intent.getStringExtra("download_lastest_video");
                    if (!TextUtils.isEmpty(latestVedio)) {
                        PrefSettingsModel.getInstance().saveLatestDownloadVideoName(latestVedio);
                    }
                    String latestFile = intent.getStringExtra("download_lastest_other_file");
                    if (!TextUtils.isEmpty(latestFile)) {
                        PrefSettingsModel.getInstance().saveLatestDownloadFileName(latestFile);
                    }
                    // The static activity may be null when a broadcast arrives, so the
                    // pending-download flush is skipped then.
                    if (MainController.activity != null) {
                        ((BrowserActivity) MainController.activity).flushPendingDownload();
                    }
                } else {
                    // An unknown type is only logged, and nothing else changes.
                    Logger.warn("MainController", "Service broadcast type unknown:" + Type);
                }
            }
        };
        // From API 33 a receiver can be registered with an export flag. RECEIVER_NOT_EXPORTED
        // limits delivery to broadcasts sent from this app. Older releases take no flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            BrowserActivity.getInstance().registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            BrowserActivity.getInstance().registerReceiver(receiver, intentFilter);
        }
    }

    private void runPendingIntent() {
        if (this.canHandleLinks) {
            // This is one-shot: the flag is dropped even when no intent is waiting.
            this.canHandleLinks = false;
            if (this.pendingIntent != null) {
                if (this.intentRunnable != null) {
                    // Any earlier queued runnable is removed, so only the latest pending intent
                    // reaches onNewIntent, 200 ms after this call.
                    activity.getWindow().getDecorView().removeCallbacks(this.intentRunnable);
                }
                this.intentRunnable = new IntentRunnable(this.pendingIntent);
                activity.getWindow().getDecorView().postDelayed(this.intentRunnable, 200);
                this.pendingIntent = null;
            }
        }
    }

    private void handleSearchWidgetIntent() {
        Intent intent = activity.getIntent();
        if (intent != null && "com.drarivik.browser.ACTION_SEARCH_WIDGET_CLICK".equals(intent.getAction())) {
            initAddressBar2();
            // The action is cleared so the panel does not open again when the same intent is
            // checked on a later activation. initAddressBar2 runs first because addressBar is used
            // right after.
            intent.setAction("");
            this.addressBar.showDownloadTipsPanel(AddressBar.TriggerPoint.CLICK_WIDGET.ordinal());
        }
    }

    private void handleAssistIntent() {
        Intent intent = activity.getIntent();
        if (intent != null && "android.intent.action.ASSIST".equals(intent.getAction())) {
            initAddressBar2();
            // Cleared for the same reason as the search-widget action, so the assist panel and its
            // report fire once per intent.
            intent.setAction("");
            this.addressBar.showDownloadTipsPanel(AddressBar.TriggerPoint.SLIDEUP_HOME_KEY.ordinal());
            UserBehaviorLogManager.reportWithLabel("111", "0", (String) null);
        }
    }

    private boolean shouldShowDataLoading() {
        int curVersion = 1;
        // Never shown on first launch, or once the first run is done.
        if (BrowserPrefs.isFirstLaunch() || this.firstRunDone) {
            return false;
        }
        // Shows once per home data version bump and stores the new version. Example: stored 0
        // gives true and stores 1, and every later call returns false.
        if (curVersion > PrefSettingsModel.getInstance().getCurHomeDataVersion()) {
            PrefSettingsModel.getInstance().setCurHomeDataVersion(curVersion);
            return true;
        }
        return false;
    }

    private void initContentView() {
        // Full screen is applied before setContentView so the window flags are in place when the
        // layout is inflated.
        if (PrefSettingsModel.getInstance().isFullScreen()) {
            setFullScreen(true);
        }
        activity.setContentView(R.layout.browser_mainview);
        rootView = (BrowserRootView) activity.findViewById(R.id.root_view);
        HomeScreenShotLoadManager manager = HomeScreenShotLoadManager.getInstance();
        // fromRestore must be known before deciding whether the saved screenshot is used as the
        // background.
        this.fromRestore = hasExternalIntent();
        // The data-loading overlay takes priority. The screenshot background is used only when
        // that overlay is not shown.
        if (shouldShowDataLoading()) {
            Logger.debug("MainController", "ShowDataLoadingView");
            this.dataLoadingShown = true;
            activity.getLayoutInflater().inflate(R.layout.home_data_loading_layout, rootView);
            setSwitching(true);
        } else if (manager.shouldUseScreenshot(activity, this.fromRestore)) {
            manager.useScreenshotAsBackground(activity, rootView);
        }
    }

}
