package com.drarivik.browser;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.widget.Toast;
import com.armorfly.premium.R;
import com.drarivik.browser.ad.AdWebViewHandler;
import com.drarivik.browser.content.widget.infobar.InfoBar;
import com.drarivik.browser.core.glue.KWebView;
import com.drarivik.browser.core.glue.TabRestoreGuard;
import com.drarivik.browser.core.glue.TabSaveScheduler;
import com.drarivik.browser.entity.UrlEntity;
import com.drarivik.browser.entity.UrlPatternHolder;
import com.drarivik.browser.home.data.SearchEngine;
import com.drarivik.browser.home.view.news.NewsController;
import com.drarivik.browser.http.NetworkStateObserver;
import com.drarivik.browser.model.impl.HistoryEntry;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.browser.model.impl.manager.UserBehaviorLogManager;
import com.drarivik.browser.screen.FullScreenStatus;
import com.drarivik.browser.screen.TranslateHelper;
import com.drarivik.browser.screen.controller.IActivityController;
import com.drarivik.browser.stats.ClearWindowStats;
import com.drarivik.browser.stats.CleanAnimationStats;
import com.drarivik.browser.stats.FileNumStats;
import com.drarivik.browser.tabswitch.MultiWindowController;
import com.drarivik.browser.ui.BrowserRootView;
import com.drarivik.browser.ui.PrivateBrowsingPanelController;
import com.drarivik.browser.ui.SlidingMenuPrimaryChecker;
import com.drarivik.browser.ui.SlidingMenuSecondaryChecker;
import com.drarivik.browser.ui.SlidingMenuSpec;
import com.drarivik.browser.ui.animation.AnimationConfig;
import com.drarivik.browser.ui.animation.ExitAnimationController;
import com.drarivik.browser.ui.animation.HWSwitchAnimation;
import com.drarivik.browser.ui.smart.widget.SmartDialog;
import com.drarivik.browser.ui.widget.ToolBar;
import com.drarivik.browser.utils.PageSaveUtils;
import com.drarivik.browser.utils.UrlUtils;
import com.drarivik.browser.view.controller.HomePageController;
import com.drarivik.browser.view.controller.SecurityPageController;
import com.drarivik.browser.view.download.DownloadDoneView;
import com.drarivik.browser.view.impl.AddressBar;
import com.drarivik.browser.view.impl.FullScreenTool;
import com.drarivik.browser.view.impl.PageFindView;
import com.drarivik.browser.view.impl.ShareUtils;
import com.drarivik.browser.view.impl.TabInfo;
import com.drarivik.browser.view.observable.ObservableScrollView;
import com.drarivik.browser.view.observable.ObservableScrollViewCallbacks;
import com.drarivik.browser.view.observable.ScrollDirection;
import com.drarivik.browser.webdata.SessionData;
import com.drarivik.download_refactor.handler.DownloadHandler;
import com.drarivik.toolkit.SearchEngineHelper;
import java.util.HashMap;
import java.util.Vector;

import ks.cm.antivirus.privatebrowsing.adblock2.PBAdBlocker;
import ks.cm.antivirus.privatebrowsing.utils.Lazy;
import org.chromium.base.ThreadUtils;

@SuppressLint("DefaultLocale")
public class MainController implements
        Command.Filter,
        KTabController.Delegate,
        KTabController.IKTabActionListener,
        FullScreenStatus.IFullScreenObserver,
        IActivityController,
        HWSwitchAnimation.Delegate,
        ObservableScrollViewCallbacks
{
    private static BrowserRootView rootView;
    private static ViewGroup contentContainer;
    private static boolean sInitialized;
    private static Activity activity;
    private View maskView;
    private HWSwitchAnimation switchAnimation;
    private HomePageController bottomBarController;
    private MultiWindowController tabSwitchController;
    private BrowserHelper browserHelper;
    private ChangePageFontSizeCallBack fontSizeCallBack;
    private boolean isLoading;
    private NewsController newsController;
    private DownloadDoneView downloadDoneView;
    private String lastUrl;
    private final Lazy<PrivateBrowsingPanelController> privatePanelController;
    private float scaleFactor;
    private boolean pendingHomeRefresh;
    private Handler handler;
    private Runnable quitRunnable;
    private long lastQuitTime;
    private String pendingTitle;
    private String pendingUrl;
    Runnable delayedTask;
    private NewsController.ControllerListener newsControllerListener;
    private boolean isNewsStage;
    private int toolbarOffset;
    private PrefSettingsModel dataManager;
    private SecurityPageController securityPageController;
    private final ExitAnimationController animationHelper;
    private final PBAdBlocker adBlocker;

    private WebChromeClient.CustomViewCallback customViewCallback;
    protected int currentTabIndex;
    private boolean isAdShown;
    private long browseStartTime;
    private AnimationConfig animationController2;
    private boolean fiveStarShown;
    public static int MODE_NEWS = 2;

    public static int HOME_STATE = 1;
    private ObservableScrollView scrollView;
    FullScreenStatus fullScreenStatus;
    private AdWebViewHandler adController;
    private Vector<HistoryEntry> tabItems;
    private boolean cleanExitRequested;
    private long lastCheckTime;

    /**
     * INVISIBLE rather than GONE keeps both panels in the layout, so showing them again does not
     * change the sizes around them. A null controller is skipped.
     */
    private void setPanelsVisibility(boolean adVisible, boolean bottomBarVisible) {
        int adFlag = adVisible ? View.VISIBLE : View.INVISIBLE;
        int bottomFlag = bottomBarVisible ? View.VISIBLE : View.INVISIBLE;

        if (bottomBarController != null) {
            bottomBarController.setContainerVisibility(bottomFlag);
        }
        if (adController != null) {
            adController.setScrollViewVisibility(adFlag);
        }
    }


    /**
     * Passes the held intent to onNewIntent when run, so the intent can be handled later, from a
     * posted task.
     */
    private class IntentRunnable implements Runnable {
        private Intent mIntent;

        IntentRunnable(Intent intent) {
            mIntent = intent;
        }

        @Override
        public void run() {
            MainController.this.onNewIntent(mIntent);
        }
    }


    /**
     * mode lives on the enum constant itself, so a change made through one reference is seen by
     * every user of that constant.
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

    private boolean isCollapsed;


    FullScreenTool fullScreenTool;
    private boolean isQuitting;

    private boolean hasPressedBackOnce;



    /**
     * Without a current web view, the default user agent and an empty referer are used.
     */
    private void showDownloadDialog(String url, String mimeType, long contentLength) {
        String userAgent;
        String referer;
        KWebView webView = getCurrentWebView();
        userAgent = webView != null ? webView.getSettings().getUserAgent() : UrlEntity.getDefaultUserAgent();
        referer = webView != null ? webView.getUrl() : "";

        downloadHandler.startDownload(activity, url, userAgent, null, mimeType, contentLength, referer, false);
    }


    /**
     * When quit confirmation is enabled, the press-back-twice flow is used. Otherwise the
     * clear-data dialog is shown.
     */
    private void handleBackPress(boolean backPressedTwice, long delayMillis) {
        PrefSettingsModel prefModel = PrefSettingsModel.getInstance();
        if (prefModel.isQuitConfirmEnabled()) {
            handleQuitRequest(backPressedTwice, delayMillis);
        } else {
            showQuitDialog(delayMillis);
        }
    }


    public AddressBar addressBar;
    public ToolBar toolBar;

    /**
     * Animates only when asked and the tab switcher is not open. The other path resets the
     * content's horizontal offset so a page is not left shifted by an earlier slide.
     */
    private void animateTabSwitch(boolean animate, boolean verticalOverlay, Bitmap img) {
        if (animate && !isTabSwitchShowing()) {
            WebTab current = tabController.getCurrentTab();
            setPanelsVisibility(true, false);
            if (switchAnimation != null) {
                if (verticalOverlay) {
                    // The last argument is true only for a tab that is neither home nor last-home.
                    switchAnimation.startOverlayVertical(current, img, !current.isHomeOrLastHome());
                } else {
                    switchAnimation.startHorizontalSwitch(current);
                }
            }
        } else {
            if (adController != null) {
                adController.setScrollViewVisibility(View.VISIBLE);
            }
            contentContainer.setTranslationX(0.0F);
            if (bottomBarController != null) {
                bottomBarController.setContainerVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Reports entries 0 to 6 under codes 1 to 7, so a non-null array needs at least seven entries.
     * A null array reports nothing.
     */
    private void reportStatistics(int[] fileNumInfo) {
        if (fileNumInfo != null) {
            FileNumStats.reportFileNum((byte) 1, fileNumInfo[0]);
            FileNumStats.reportFileNum((byte) 2, fileNumInfo[1]);
            FileNumStats.reportFileNum((byte) 3, fileNumInfo[2]);
            FileNumStats.reportFileNum((byte) 4, fileNumInfo[3]);
            FileNumStats.reportFileNum((byte) 5, fileNumInfo[4]);
            FileNumStats.reportFileNum((byte) 6, fileNumInfo[5]);
            FileNumStats.reportFileNum((byte) 7, fileNumInfo[6]);
        }
    }

    private int[] tempLocation;

    private boolean resetTabIfSameUrl(UrlEntity urlE) {
        boolean handled = false;
        if (urlE != null && !TextUtils.isEmpty(urlE.getUrl())) {
            String targetUrl = urlE.getUrl();
            WebTab targetTab = tabController.getCurrentTab();

            if (targetTab != null && !targetTab.isHomeOrLastHome()) {
                String loadingUrl = targetTab.getOriginalUrl();

                // Only a single trailing slash is removed, so "a.com//" still differs from
                // "a.com".
                if (targetUrl != null && targetUrl.endsWith("/")) {
                    targetUrl = targetUrl.substring(0, targetUrl.length() - 1);
                }
                if (loadingUrl != null && loadingUrl.endsWith("/")) {
                    loadingUrl = loadingUrl.substring(0, loadingUrl.length() - 1);
                }

                if (targetUrl == null || targetUrl.equals(loadingUrl)) {
                    dismissSmartInput();
                    targetTab.getCurrentWebView().loadUrlOrReload(targetTab.getLoadingUrl());
                    handled = true;
                }
            }
        }
        return handled;
    }


    /**
     * Any pending intent is handled only after the session restore succeeds. A failed restore
     * leaves it pending.
     */
    private boolean tryRestoreWebData(SessionData webData) {
        boolean handled = false;
        if (SessionData.isAvailable() && webData != null && hasWebData(webData)) {
            if (restoreWebData(webData)) {
                handlePendingIntent();
                handled = true;
            }
        }
        return handled;
    }


    /**
     * Returns true when the input was taken as a search query, even if no default engine is set
     * and nothing is opened. Returns false for null input and for anything that any of the three
     * checks accepts as a URL.
     */
    private boolean handleNonUrlInput(String query, Bundle appData, String extraData) {
        boolean handled = false;
        if (query != null) {
            String pureUrl = UrlUtils.normalizeInput(query).trim();
            // All three tests must reject the text before it is searched, so input that any one of
            // them accepts goes down the URL path instead.
            if (!Patterns.WEB_URL.matcher(pureUrl).matches()
                    && !UrlPatternHolder.urlPattern.matcher(pureUrl).matches()
                    && UrlUtils.getInputType(pureUrl) == 0) {
                // Not a URL: search it with the default engine
                SearchEngine engineInfo = dataManager.getDefaultSearchItem();
                if (engineInfo != null) {
                    // The raw query is used here, not the normalized and trimmed text that the URL
                    // checks ran on.
                    String searchUrl = engineInfo.buildSearchUrl(query);

                    UrlEntity searchEntity = new UrlEntity(searchUrl);
                    int tabFlags = 0x80000200;

                    openTabWithEntry(searchEntity, tabFlags, 0);
                }
                handled = true;
            }
        }
        return handled;
    }

    private void shareCurrentPage() {
        shareCurrentUrl();
        UserBehaviorLogManager.reportWithLabel("55", "3", addressBar.getUrl());
    }



    private void bookmarkCurrentPage() {
        String titleBasic = getActivity().getResources()
                .getText(R.string.title_bar_loading).toString();
        KWebView kWebView = getCurrentWebView();

        if (kWebView != null) {
            String title = kWebView.getTitle();
            String url = kWebView.getUrl();
            // A missing title, or the loading placeholder in either its key or its resource form,
            // is replaced by the URL so the bookmark has readable text.
            if (TextUtils.isEmpty(title) || title.equals("__title_bar_loading__")
                    || title.equals(titleBasic)) {
                title = url;
            }

            PageSaveUtils.saveAsBookmark(kWebView, getActivity(), title, url);
            isLoading = true;
            UserBehaviorLogManager.reportWithLabel("55", "4", addressBar.getUrl());
        }
    }

    private void startFullScreenAccess() {
        if (getCurrentWebView() != null) {
            TranslateHelper.translatePage(getCurrentWebView().getUrl());
        }
    }

    private void stopFullScreenAccess() {
        if (getCurrentWebView() != null) {
            TranslateHelper.showTranslateBar();
        }
    }

    private PageFindView pageFindView;

    /**
     * The find view is built on first use and is then reused, attached each time to whatever web
     * view is current.
     */
    private void showFindInPage() {
        if (pageFindView == null) {
            initPageFindView();
        }
        pageFindView.attachWebView(getCurrentWebView());

        getFullScreenStatus().setFullScreen(true);

        if (getCurrentWebView() != null) {
            String url = getCurrentWebView().getUrl();
            // This check runs after full screen was just switched on, so it reads the state set
            // above.
            if (fullScreenStatus.isFullScreenEnabled()) {
                UserBehaviorLogManager.reportWithLabel("55", "11", url);
            } else {
                UserBehaviorLogManager.reportWithLabel("55", "10", url);
            }
        }
    }

    private void exitFullScreen() {
        fullScreenStatus.switchFullScreenMode();

        if (getCurrentWebView() != null) {
            UserBehaviorLogManager.reportWithLabel("55", "10", getCurrentWebView().getUrl());
        }
    }

    private void reportTabMaxCount() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("value", String.valueOf(tabController.getNormalTabCount()));
        params.put("value1", String.valueOf(tabController.getPrivateTabCount()));
        UserBehaviorLogManager.reportWithParams("tool", "tab_max", params);
    }



    private TabSaveScheduler webViewGlue;

    /**
     * The save scheduler is created once, on the first save, and bound to the tab controller.
     */
    private void updateTabGlue(int tabId, boolean isCurrentTab) {
        if (webViewGlue == null) {
            webViewGlue = new TabSaveScheduler(tabController);
        }
        webViewGlue.saveTab(tabId, isCurrentTab);
    }


    /**
     * Does nothing unless a clean exit was requested. The four settings are read once here, and
     * the close listener compares against these snapshots, so only options the user changed are
     * written back.
     */
    private void showQuitDialog(long delayMillis) {
        if (!cleanExitRequested) return;
        final PrefSettingsModel settingsModel = PrefSettingsModel.getInstance();
        final boolean clearHistory = settingsModel.isClearHistoryExit();
        final boolean clearCache = settingsModel.isClearCache();
        final boolean clearPassword = settingsModel.isClearPassword();
        final boolean clearCookies = settingsModel.isClearCookie();
        // options follows the dialog rows: 0 history, 1 cache, 2 password, 3 cookies. optionReport
        // has five slots, with slot 2 always false, so password is reported at 3 and cookies at 4.
        boolean[] options = new boolean[4];
        final boolean[] optionReport = new boolean[5];
        if (!clearHistory && !clearCache && !clearPassword && !clearCookies) {
            // Nothing chosen yet: preselect the cache option
            options[0] = false;
            options[1] = true;
            options[2] = false;
            options[3] = false;
            optionReport[0] = false;
            optionReport[1] = true;
            optionReport[2] = false;
            optionReport[3] = false;
            optionReport[4] = false;
        } else {
            options[0] = clearHistory;
            options[1] = clearCache;
            options[2] = clearPassword;
            options[3] = clearCookies;
            optionReport[0] = clearHistory;
            optionReport[1] = clearCache;
            optionReport[2] = false;
            optionReport[3] = clearPassword;
            optionReport[4] = clearCookies;
        }

        ClearWindowStats.reportClearWindow((byte) 1, optionReport, (byte) 0, (byte) 1);
        SmartDialog smartDialog = new SmartDialog(activity);
        String dialogTitle = activity.getString(R.string.quit_dialog_alter_text);
        String[] btns =
                new String[]{activity.getString(R.string.dialog_exit_text),
                        activity.getString(R.string.setting_cancle)};
        smartDialog.showDialogByType(16, dialogTitle,
                new String[]{
                        activity.getString(R.string.setting_clear_history),
                        activity.getString(R.string.setting_clear_cache),
                        activity.getString(R.string.setting_clear_pwd),
                        activity.getString(R.string.setting_clear_cookie)
                },
                btns);

        smartDialog.setCloseListener(new SmartDialog.KSmartDialogListener() {
            @Override
            public void onDialogClosed(int closeType, boolean[] selected) {

                // Any result shorter than six entries is ignored, so the dialog closes with no
                // save, no clearing and no exit.
                if (selected == null || selected.length < 6) return;

                if (closeType == 0) {
                    reportStatistics(tempLocation);
                    cleanExitRequested = false;
                    // Each flag is stored only when it differs from the value read at open.
                    if (clearHistory != selected[0]) {
                        settingsModel.saveClearHistoryExit(selected[0]);
                    }
                    if (clearCache != selected[1]) {
                        settingsModel.setClearCacheFlag(selected[1]);
                    }
                    if (clearPassword != selected[2]) {
                        settingsModel.setClearPasswordFlag(selected[2]);
                    }
                    if (clearCookies != selected[3]) {
                        settingsModel.setClearCookieFlag(selected[3]);
                    }
                    optionReport[0] = selected[0];
                    optionReport[1] = selected[1];
                    optionReport[2] = false;
                    optionReport[3] = selected[2];
                    optionReport[4] = selected[3];
                    byte eventCode = settingsModel.isQuitConfirmEnabled() ? (byte) 1 : (byte) 2;
                    ClearWindowStats.reportClearWindow((byte) 3, optionReport,
                            eventCode, (byte) 1);
                    // With no delay, an empty selection exits at once. Otherwise the chosen data
                    // is cleared only when the message animation ends, and the exit follows it.
                    // With a delay, the data is cleared right away, before quitDelayed.
                    if (delayMillis == 0L) {
                        if (!selected[0] && !selected[1] && !selected[2] && !selected[3]) {
                            finishAndExit();
                        } else {
                            String message = getActivity().getResources().getText(R.string.pb_toast_data_cleaned_hint).toString();
                            animationHelper.showWithMessage(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    // The clearing runs inside the animation callback, so if the
                                    // animation never ends, nothing is cleared and the app does
                                    // not exit.
                                    if (selected[0]) {
                                        settingsModel.clearAllData();
                                    }
                                    if (selected[1]) {
                                        settingsModel.clearWebViewCache();
                                    }
                                    if (selected[2]) {
                                        settingsModel.clearPasswords();
                                        settingsModel.clearWebData();
                                    }
                                    if (selected[3]) {
                                        settingsModel.clearCookies();
                                    }
                                    finishAndExit();
                                }
                            }, message);
                        }
                    } else {
                        if (selected[0]) {
                            settingsModel.clearAllData();
                        }
                        if (selected[1]) {
                            settingsModel.clearWebViewCache();
                        }
                        if (selected[2]) {
                            settingsModel.clearPasswords();
                            settingsModel.clearWebData();
                        }
                        if (selected[3]) {
                            settingsModel.clearCookies();
                        }
                        quitDelayed();
                    }

                    SearchEngineHelper.reportSetting(1, 4, 0);

                } else if (2 == closeType) {
                    // When closeType is 2, five false flags are reported whatever was ticked.
                    boolean[] optionChecked = new boolean[]{false, false, false, false, false};
                    ClearWindowStats.reportClearWindow((byte) 2, optionChecked,
                            (byte) 0, (byte) 1);
                }
            }
        });
        smartDialog.setCheckEnableMode(true);
        boolean isAnimationEnd = false;
        smartDialog.setCheckedStates(options, isAnimationEnd);
        smartDialog.showWithDelay();
    }

    private NetworkStateObserver.NetworkStateListener networkListener;
    private DownloadHandler downloadHandler;
    private KTabController tabController;


    private int toolbarsHeight;

    private ClipboardManager.OnPrimaryClipChangedListener clipboardListener;

    /**
     * A usable entity or flag 8 opens the request in a tab through openTabFromRequest. Anything
     * else creates a tab through createTabFromRequest. The two branches cannot both run.
     */
    private void applyTabCreateOptions(KTabController.TabCreateOptions request) {
        boolean extractTab = request.isEntityUsable() ;
        extractTab = extractTab || request.hasFlag(8);

        boolean useActiveTab = !extractTab;

        WebTab resultTab = null;
        if (useActiveTab) {
            resultTab = createTabFromRequest(request);
        } else if (extractTab) {
            resultTab = openTabFromRequest(request);
            if (addressBar != null) {
                addressBar.refreshRemoteImages();
                if (addressBar.getTabMap().get(tabController.getCurrentTab()) != null) {
                    ((TabInfo) addressBar.getTabMap().get(tabController.getCurrentTab()))
                            .updateFrom(new TabInfo(false, false, "", "", 0L, ""));
                    addressBar.updateDownloadLayout(tabController.getCurrentTab(), 2);
                }
            }
        }

        if (newsController != null && resultTab != null) {
            newsController.executeOpenPage(resultTab);
        }
        updateToolBarState();
        // fullScreenState only ever rises, so it holds the highest tab count seen.
        if (fullScreenState < tabController.getTabCount()) {
            fullScreenState = tabController.getTabCount();
        }
        if (request != null) {
            request.setTab(resultTab);
        }

        // flagAd applies to a single tab: the first tab produced after it is set is released and
        // the flag is cleared.
        if (flagAd && resultTab != null) {
            releaseTab(resultTab);
            flagAd = false;
        }
        restoreOrientation();

    }

    private boolean flagAd;

    private int fullScreenState;



    /**
     * Snaps a part-scrolled header to fully shown (0) or fully hidden (currentTabIndex). It does
     * nothing once the scroll is at or past currentTabIndex, or when the direction is neither UP
     * nor DOWN.
     */
    private void snapHeaderToPosition(ScrollDirection dragDirection) {
        int curScrollPos = scrollView.getCurrentScrollY();
        if (curScrollPos < currentTabIndex) {
            if (dragDirection == ScrollDirection.UP) {

                // Dragging up needs only a third of the distance to hide the header. With
                // currentTabIndex 300, a scroll of 100 or more snaps to 300.
                if (curScrollPos >= (currentTabIndex / 3)) {
                    scrollView.scrollToY(currentTabIndex);
                } else {
                    scrollView.scrollToY(0);
                }
            } else if (dragDirection == ScrollDirection.DOWN) {

                // Dragging down needs two thirds. With 300, the scroll must be 200 or more to snap
                // to 300. Multiplying before dividing keeps precision: for 100 this gives 66,
                // where 100 / 3 * 2 would give 66 as well but 101 * 2 / 3 gives 67 against 66.
                if (curScrollPos >= (currentTabIndex * 2 / 3)) {
                    scrollView.scrollToY(currentTabIndex);
                } else {
                    scrollView.scrollToY(0);
                }
            }
        }
    }

    /**
     * Titles are resolved when the enum is first loaded, so KApplication must already have an
     * instance by then. Both menus use the same string and differ only in their menu spec.
     */
    public enum MenuType {
        NORMAL(R.string.inputorsearch, new SlidingMenuPrimaryChecker()),
        NEWS(R.string.inputorsearch, new SlidingMenuSecondaryChecker());

        String title = null;
        SlidingMenuSpec menuSpec = null;

        MenuType(int titleStringID, SlidingMenuSpec provider) {
            title = KApplication.getInstance().getResources().getString(titleStringID);
            menuSpec = provider;
        }

        public SlidingMenuSpec getMenuSpec() {
            return menuSpec;
        }

    }



    /**
     * The first back press only sets the flag, reports the tab counts and shows a toast. The next
     * press, or a call with backPressedTwice set, exits. The flag is not cleared anywhere in this
     * method.
     */
    private void handleQuitRequest(boolean backPressedTwice, long delayMillis) {
        if (hasPressedBackOnce || backPressedTwice) {
            hasPressedBackOnce = true;
            reportStatistics(tempLocation);

            // A positive delay takes priority. The cleaned-data animation runs only when there is
            // no delay and there is data to clean.
            if (delayMillis > 0L) {
                quitDelayed();
            } else if (hasCleanableData()) {
                String message = getActivity().getResources().getText(R.string.pb_toast_data_cleaned_hint).toString();
                animationHelper.showWithMessage(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        applyPendingSettings();
                        finishAndExit();
                    }
                }, message);
                CleanAnimationStats.reportCleanAnimation(2);
            } else {
                // With nothing to clean, the exit still waits 200 ms rather than finishing in this
                // call.
                ThreadUtils.postOnUiThreadDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finishAndExit();
                    }
                }, 200L);
            }
        } else {
            hasPressedBackOnce = true;
            reportTabMaxCount();
            Toast.makeText(activity, R.string.quit_press_back_again, Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Running switch animations are cancelled first, so a previous slide cannot finish over the
     * home view.
     */
    private void showHomePage(boolean animate, boolean justCollapse) {
        browseStartTime = System.currentTimeMillis();
        if (switchAnimation != null) {
            switchAnimation.cancelAnimations();
        }
        ensureHomeView();
        if (animate && !isTabSwitchShowing()) {
            switchAnimation.startSlideSwitch(tabController.getCurrentTab(), justCollapse);
        } else {
            setPanelsVisibility(false, true);
            bottomBarController.setHomeTranslationX(0.0F);
            bottomBarController.setHomeTranslationY(0.0F);
        }
        bottomBarController.updateHistory(tabItems);

        if (bottomBarController != null) {
            bottomBarController.updateHistory(tabItems);
        }
        bottomBarController.enableQuickAccess();
        bottomBarController.onActivityPaused();
        if (addressBar != null) {
            addressBar.setPageState(PageState.HomePage, true);
            addressBar.setSecurityIcon(2);
        }
        fullScreenTool.setSecurityLevel(2);
        fullScreenStatus.restoreFullScreen();
        fullScreenTool.reset();

        if (addressBar != null) {
            addressBar.setVisibility(View.INVISIBLE);
        }
        refreshAddressBar();

        updateToolBarState();
        restoreOrientation();
        WebTab homeTab = tabController.getCurrentTab();
        if (homeTab != null) {
            bottomBarController.restoreState(homeTab.getTag());
            homeTab.dismissSecurityInfoBar();
            // The URL-visit info bar is skipped when the activity was started from the search
            // widget or by the assist action.
            String action = activity.getIntent().getAction();
            boolean feedback = "com.drarivik.browser.ACTION_SEARCH_WIDGET_CLICK".equals(action) ||
                    "android.intent.action.ASSIST".equals(action);

            if (!feedback) {
                InfoBar infoBar = InfoBar.createUrlVisitInfoBar(activity);
                homeTab.showInfoBar(infoBar);
            }
        }

        if(bottomBarController != null) {
            bottomBarController.enterHomePage(true);
        }

        HashMap<String, String> report = new HashMap<>();
        report.put("action", "1");
        report.put("page", "1");
        report.put("types", "0");
        StatsReporter.reportEvent("armorfly_browsing_page_operation", report);

        if (scrollView != null) {
            // fullScreenMode is reset to -1 before the visible home cards are reported.
            fullScreenMode = -1;
            reportVisibleHomeCards(scrollView.getCurrentScrollY(), true);
        }

    }

    private void showWebPage(boolean animate, boolean reverse, Bitmap snapshot) {
        if (bottomBarController != null) {
        }
        animateTabSwitch(animate, reverse, snapshot);
        if (addressBar != null) {
            addressBar.setVisibility(View.VISIBLE);
            addressBar.setPageState(PageState.WebPage, true);
            WebTab curTab = tabController.getCurrentTab();
            if (curTab != null) {
                curTab.applyFontSize();
                addressBar.setSecurityIcon(curTab.getSafetyState().getLevel());
                fullScreenTool.setSecurityLevel(curTab.getSafetyState().getLevel());
            }
        }
        refreshAddressBar();
        updateToolBarState();
        restoreOrientation();
        if(bottomBarController != null){
            bottomBarController.enterHomePage(false);
        }

        HashMap<String, String> report2 = new HashMap<>();
        report2.put("action", "51");
        report2.put("page", "2");
        report2.put("types", "0");
        StatsReporter.reportEvent("armorfly_browsing_page_operation", report2);
    }


    private TabRestoreGuard webDataGlue;

    /**
     * The restore guard is created once and reused.
     */
    private boolean restoreWebData(SessionData webData) {
        if (webDataGlue == null) {
            webDataGlue = new TabRestoreGuard(this);
        }
        return webDataGlue != null ? webDataGlue.restoreTab(webData) : false;
    }

    /**
     * Ignored while the switcher is animating or when the current tab has no web view. A home tab
     * is attached first so it can show in the gallery.
     */
    private void toggleTabSwitch() {
        if (tabSwitchController.isAnimating()) {
            return;
        }
        WebTab currentTab = tabController.getCurrentTab();
        if(currentTab == null || currentTab.getCurrentWebView() == null) {
            return;
        }
        boolean isHome = currentTab.isHomeOrLastHome();
        if(isHome) {
            attachViewController(currentTab);
        }
        if (bottomBarController != null) {
            bottomBarController.enterHomePage(false);
        }
        updateScreenOrientation();
        tabSwitchController.openGalleryMode(!isHome);
        if (MultiWindowController.isIncognito()) {
            UserBehaviorLogManager.report("55", "15");
        } else if (addressBar != null) {
            // On a home tab the address bar holds no page, so the last URL visited is reported
            // instead.
            UserBehaviorLogManager.reportWithLabel("55", "12", isHome ? lastUrl :addressBar.getUrl());
            resetInfoBarCounter();
        }
    }

    private Runnable pendingRunnable;

    /**
     * The runnable is removed from the handler before it runs, so a posted copy does not run a
     * second time.
     */
    private void runPendingRunnable() {
        if (pendingRunnable != null) {
            handler.removeCallbacks(pendingRunnable);
            pendingRunnable.run();
        }
    }


    private int fullScreenMode;

    /**
     * Returns 0 when there is no address bar. The toolbar height below has no such guard, so
     * toolBar must already be set.
     */
    private int getAddressBarHeight() {
        return addressBar != null ? addressBar.getHeight() : 0;
    }

    private int getToolBarHeight() {
        return toolBar.getHeight();
    }


    /**
     * The home tab has no page URL, so the store listing for this app's own package is shared.
     */
    private void shareCurrentUrl() {
        if (isCurrentTabHome()) {
            String shareurl = "https://play.google.com/store/apps/details?id=" + activity.getPackageName();
            ShareUtils.share(activity, shareurl, "");
        } else {
            if (getCurrentWebView() != null) {
                ShareUtils.share(activity, getCurrentWebView().getUrl(),
                        getCurrentTitle());
            }
        }
    }

    /**
     * saveSnapshot's result decides the branch. When it is true, the tab's security level is shown
     * and its current URL is kept as the pending title, never null. When it is false on a
     * last-home tab, or on a tab that cannot save its session, the news stage is rolled back and
     * both pending fields are emptied.
     */
    private void updateToolbarState() {
        WebTab currentTab = tabController.getCurrentTab();
        boolean isLocked = false;
        if (addressBar != null) {
            addressBar.resetAnimations();
        }
        boolean isLastHome = currentTab != null && currentTab.getTabState() == WebTab.TabState.STATE_LAST_HOME_PAGE;
        if (currentTab != null) {
            isLocked = currentTab.saveSnapshot();
        }
        if (addressBar != null) {
            if (currentTab != null && isLocked) {
                addressBar.setSecurityIcon(currentTab.getSafetyState().getLevel());
                fullScreenTool.setSecurityLevel(currentTab.getSafetyState().getLevel());

                pendingTitle = currentTab.getCurrentUrl();
                pendingUrl = "";
                if (pendingTitle == null) {
                    pendingTitle = "";
                }
            }
        }
        if (addressBar != null) {
            if (currentTab != null && !isLocked && (isLastHome || !currentTab.canSaveSession())) {
                NewsController.StageResult result = new NewsController.StageResult();
                if (newsController != null) {
                    newsController.executeBack(currentTab, result);
                    if (currentTab == newsController.getTab()) {
                        newsController.showNewsContainer();
                    }
                }
                resetInfoBarCounter();
                pendingTitle = "";
                pendingUrl = "";
                // A stage result is committed only when executeBack filled in a tab.
                if (newsController != null && result.mTab != null) {
                    newsController.commitStageResult(result);
                }
            }
        }
        PrivateBrowsingPanelController controller = getService(17);
        if (controller != null) {
            controller.isPanelShowing();
        }

        updateToolBarState();
    }

    private View statusBarView;
}
