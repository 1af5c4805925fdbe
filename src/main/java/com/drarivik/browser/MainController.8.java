package com.drarivik.browser;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;
import android.widget.TextView;
import com.armorfly.premium.R;
import com.drarivik.browser.core.glue.KWebView;
import com.drarivik.browser.entity.UrlEntity;
import com.drarivik.browser.home.data.SearchEngine;
import com.drarivik.browser.home.view.news.NewsController;
import com.drarivik.browser.model.IHistory;
import com.drarivik.browser.model.impl.HistoryEntry;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.browser.model.impl.manager.UserBehaviorLogManager;
import com.drarivik.browser.screen.DownloadActions;
import com.drarivik.browser.screen.FullScreenStatus;
import com.drarivik.browser.screen.controller.IActivityController;
import com.drarivik.browser.screen.controller.SetDefaultBrowserHelper;
import com.drarivik.browser.stats.ClearWindowStats;
import com.drarivik.browser.stats.WindowStats;
import com.drarivik.browser.tabswitch.MultiWindowController;
import com.drarivik.browser.ui.BrowserRootView;
import com.drarivik.browser.ui.PrivateBrowsingPanelController;
import com.drarivik.browser.ui.SlidingMenuPrimaryChecker;
import com.drarivik.browser.ui.SlidingMenuSecondaryChecker;
import com.drarivik.browser.ui.SlidingMenuSpec;
import com.drarivik.browser.ui.animation.ButtonAnimationController;
import com.drarivik.browser.ui.animation.HWSwitchAnimation;
import com.drarivik.browser.ui.animation.OpenInBackgroundBanner;
import com.drarivik.browser.ui.smart.widget.SmartDialog;
import com.drarivik.browser.ui.widget.ToastHelper;
import com.drarivik.browser.utils.Logger;
import com.drarivik.browser.utils.OrientationHelper;
import com.drarivik.browser.utils.PageSaveUtils;
import com.drarivik.browser.view.InterceptRelativeLayout;
import com.drarivik.browser.view.controller.HomePageController;
import com.drarivik.browser.view.controller.SecurityPageController;
import com.drarivik.browser.view.fivestar.FiveStarView;
import com.drarivik.browser.view.impl.AddressBar;
import com.drarivik.browser.view.impl.FullScreenTool;
import com.drarivik.browser.view.impl.PageFindView;
import com.drarivik.browser.view.impl.SmartAddressBarPopup;
import com.drarivik.browser.view.impl.SmartInputPage;
import com.drarivik.browser.view.observable.ObservableScrollView;
import com.drarivik.browser.view.observable.ObservableScrollViewCallbacks;
import com.drarivik.browser.view.observable.ScrollState;
import com.drarivik.toolkit.SearchEngineHelper;
import com.drarivik.toolkit.ToolkitActivity;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;
import ks.cm.antivirus.privatebrowsing.deviceapi.PermissionWarnViewCtrlNew;
import ks.cm.antivirus.privatebrowsing.utils.Lazy;

@SuppressLint("DefaultLocale")
public class MainController implements Command.Filter, KTabController.Delegate, KTabController.IKTabActionListener, FullScreenStatus.IFullScreenObserver, IActivityController, HWSwitchAnimation.Delegate, ObservableScrollViewCallbacks {

    private static BrowserRootView rootView;
    private static ViewGroup contentContainer;
    private static boolean fullScreen;
    private static Activity activity;
    public static int HOME_STATE = 1;
    public static int MODE_NEWS = 2;
    /**
     * -1 is MATCH_PARENT for both sides. The one instance is shared by the address popup and the
     * video container.
     */
    private static final FrameLayout.LayoutParams MATCH_PARENT_PARAMS = new FrameLayout.LayoutParams(-1, -1);
    private View statusBarView;
    private View bottomBarView;
    private InterceptRelativeLayout interceptLayout;
    private FrameLayout contentFrame;
    private SmartInputPage smartInputPage;
    private OpenInBackgroundBanner animationController;
    private Vector<HistoryEntry> tabItems;
    private HomePageController bottomBarController;
    private MultiWindowController tabSwitchController;
    private VideoContainerLayout customViewContainer;
    private View customView;
    private WebChromeClient.CustomViewCallback customViewCallback;
    private int savedOrientation;
    private ObservableScrollView scrollView;
    private ChangePageFontSizeCallBack fontSizeCallback;
    private boolean isLoading;
    private PageFindView pageFindView;
    private long customViewStartTime;
    private InputMethodManager inputMethodManager;
    private boolean isCollapsed;
    private NewsController newsController;
    private boolean searchResultFound;
    private String searchResultUrl;
    private PermissionWarnViewCtrlNew permissionWarnController;
    private FiveStarView fiveStarView;
    private int[] tempLocation;
    private ButtonAnimationController animationController3;
    private boolean isFullScreen;
    private boolean fromRestore;
    private View actionBarBackground;
    private boolean skipLoadHandling;
    private DownloadPopupStateChangeCallback downloadPopupCallback;
    public AddressBar addressBar;
    private boolean networkAvailable;
    FullScreenStatus fullScreenStatus;
    private ArrayList<Command.Filter> filters;
    private String lastUrl;
    private boolean isActive;
    private boolean canHandleLinks;
    private Intent pendingIntent;
    private boolean dataCleanPending;
    private boolean scrollHandlingPaused;
    private final Lazy<PrivateBrowsingPanelController> lazyActionBar;
    private boolean canReportCards;
    private int fullScreenMode;
    Runnable deferredRunnable;
    private IHistory history;
    private WebContextMenuHandler menuHandler;
    private KTabController tabController;
    private int actionBarHeight;
    FullScreenTool fullScreenTool;
    private SecurityPageController securityPageController;

    /**
     * Lets a call to onNewIntent be run later from a queue.
     */
    private class IntentRunnable implements Runnable {

        private Intent intent;

        IntentRunnable(final Intent intent) {
            this.intent = intent;
        }

        @Override
        public void run() {
            onNewIntent(intent);
        }

    }

    public interface DownloadPopupStateChangeCallback {
        void onStateChanged();
    }

    interface ChangePageFontSizeCallBack {
        void onFontSizeChanged(int size);
    }

    public enum MenuType {
        /**
         * Each title is read from the application resources when the enum is first used, so
         * KApplication must already exist at that time.
         */
        NORMAL(R.string.inputorsearch, new SlidingMenuPrimaryChecker()), NEWS(R.string.inputorsearch, new SlidingMenuSecondaryChecker());
        String title = null;
        SlidingMenuSpec menuSpec = null;

        private MenuType(final int stringId, final SlidingMenuSpec menuSpec) {
            title = KApplication.getInstance().getResources().getString(stringId);
            this.menuSpec = menuSpec;
        }

        public SlidingMenuSpec getMenuSpec() {
            return menuSpec;
        }
    }

    /**
     * Each constant holds one mode that anyone can change. The mode starts as NORMAL, and a change
     * is seen by every user of that constant.
     */
    public enum PageState {
        None,
        HomePage,
        WebPage,
        Address,
        Search;

        private MenuType mode;

        private PageState() {
            mode = MenuType.NORMAL;
        }

        public MenuType getMode() {
            return mode;
        }

        public void setMode(final MenuType mode) {
            this.mode = mode;
        }

    }

    public void showClearDataDialog(final Context context, final int way) {
        // The order here is history, cache, location, password, cookie, and it must match
        // topLabels and the checkedState indices read when the dialog closes.
        boolean[] state = {PrefSettingsModel.getInstance().isClearHistory(), PrefSettingsModel.getInstance().isClearCache(), PrefSettingsModel.getInstance().isClearLocation(), PrefSettingsModel.getInstance().isClearPassword(), PrefSettingsModel.getInstance().isClearCookie()};
        ClearWindowStats.reportClearWindow((byte) 1, state, (byte) 0, (byte) 2);

        final SmartDialog dialog = new SmartDialog(context);
        final String title = context.getString(R.string.clear_user_data_title);
        final String[] bottomBtnlabels = {context.getString(R.string.setting_ok), context.getString(R.string.setting_cancle)};
        final String[] topLabels = {
                context.getString(R.string.setting_clear_history),
                context.getString(R.string.setting_clear_cache),
                context.getString(R.string.setting_clear_location),
                context.getString(R.string.setting_clear_pwd),
                context.getString(R.string.setting_clear_cookie)
        };

        dialog.showDialogByType(3, title, topLabels, bottomBtnlabels);
        dialog.setCloseListener(new SmartDialog.KSmartDialogListener() {
            @Override
            public void onDialogClosed(final int which, final boolean[] checkedState) {
                // The dialog reports more states than the five check boxes shown
                if (null == checkedState || checkedState.length < 6) {
                    return;
                }

                // Button 0 saves the five choices as the new defaults and then clears whatever was
                // ticked. Button 2 reports an all-false selection, and any other button does
                // nothing.
                if (0 == which) {
                    ClearWindowStats.reportClearWindow((byte) 3, checkedState, (byte) 0, (byte) 2);
                    // The choices are saved even when nothing is ticked, so the next dialog opens
                    // with the same boxes preset from state.
                    PrefSettingsModel.getInstance().saveClearHistoryRecord(checkedState[0]);
                    PrefSettingsModel.getInstance().saveClearPageCache(checkedState[1]);
                    PrefSettingsModel.getInstance().saveClearLocationInfo(checkedState[2]);
                    PrefSettingsModel.getInstance().saveClearPwd(checkedState[3]);
                    PrefSettingsModel.getInstance().saveClearCookie(checkedState[4]);
                    PrefSettingsModel mgr = PrefSettingsModel.getInstance();
                    if (checkedState[0]) {
                        mgr.clearAllData();
                    }
                    if (checkedState[1]) {
                        mgr.clearWebViewCache();
                    }
                    if (checkedState[2]) {
                        mgr.clearWebViewData();
                    }
                    // Clearing passwords also clears the stored web data.
                    if (checkedState[3]) {
                        mgr.clearPasswords();
                        mgr.clearWebData();
                    }
                    if (checkedState[4]) {
                        mgr.clearCookies();
                    }

                    // Only way 0 clears private data here. Any other value just tells the user by
                    // toast.
                    if (way == 0)
                        clearPrivateData();
                    else
                        ToastHelper.showToast(context, R.string.pb_toast_data_cleaned_hint);
                    SearchEngineHelper.reportSetting(1, 4, 0);
                } else {
                    if (2 == which)
                        ClearWindowStats.reportClearWindow((byte) 2,
                                new boolean[]{false, false, false, false, false}, (byte) 0, (byte) 2);
                }
            }
        });
        dialog.setCheckEnableMode(true);
        dialog.setCheckedStates(state, true);
        dialog.showWithDelay();
    }

    @Override
    public void onNewIntent(final Intent intent) {
        // While inactive, the intent is only stored. A second intent arriving before activation
        // replaces the first.
        if (!isActive) {
            this.pendingIntent = intent;
            return;
        }
        this.fromRestore = hasExternalIntent();
        if (canHandleLinks && IntentHelper.isDrarivikIntent(intent)) {
            final WebTab currentTab = tabController == null ? null : tabController.getCurrentTab();
            // Pointing at the page the current tab already shows reloads that tab instead of
            // opening a new one.
            if (IntentHelper.isCurrentPageIntent(intent, currentTab)) {
                this.dismissSmartInput();
                if (isTabSwitchShowing()) {
                    this.exitTabSwitch();
                }

                currentTab.getCurrentWebView().loadUrlOrReload(currentTab.getLoadingUrl());

                UserBehaviorLogManager.reportWithLabel("desktop_web", "open", intent.getData().toString());
                return;
            }
        }

        // The default-browser settings result is checked before the action, so such an intent
        // never reaches the branches below.
        if (SetDefaultBrowserHelper.handleSettingsResult(activity, intent)) {
            ToolkitActivity.startToolkitForResult(activity, 3, R.layout.setting_activity);
            return;
        }

        final String action = intent.getAction();
        if (Intent.ACTION_VIEW.equals(action) || PageSaveUtils.ACTION_SAVE.equals(action)
                || Intent.ACTION_SEARCH.equals(action)
                || "android.intent.action.MEDIA_SEARCH".equals(action)
                || Intent.ACTION_WEB_SEARCH.equals(action)) {
            this.hideScreenshot();
            // The proactive path runs only when the external handler declines the intent.
            if (!handleExternalIntent(intent)) {
                handleProactiveIntent(intent);
            }
        } else if ("com.drarivik.intent.action.nofity_manager_virus_onclick".equals(action)) {
            DownloadActions.handleVirusNotifyClick(activity, intent.getExtras());
        } else if ("com.drarivik.browser.ACTION_SEARCH_WIDGET_CLICK".equals(action)) {
            this.initAddressBar2();
            this.setMenuVisible(true);
            // With the action emptied, handling this intent again matches none of these branches.
            intent.setAction("");
            this.addressBar.showDownloadTipsPanel(AddressBar.TriggerPoint.CLICK_WIDGET.ordinal());
        } else if (Intent.ACTION_ASSIST.equals(action)) {
            this.initAddressBar2();
            this.setMenuVisible(true);
            intent.setAction("");
            this.addressBar.showDownloadTipsPanel(AddressBar.TriggerPoint.SLIDEUP_HOME_KEY.ordinal());
            UserBehaviorLogManager.reportWithLabel("111", "0", (String) null);
        } else if ("com.drarivik.intent.action.OPEN_YOUTUBE_VIDEO".equals(intent.getAction())) {
            playYoutubeVideo(intent);
            this.registerPushToken(intent);
            this.reportPushNotification(intent);
        } else if ("com.drarivik.browser.ACTION_SEARCH_ON_NOTIFICATION_BAR".equals(action)) {
            this.initAddressBar2();
            intent.setAction("");
            this.addressBar.showDownloadTipsPanel(AddressBar.TriggerPoint.CLICK_WIDGET.ordinal());
            // Set only for the notification-bar search entry.
            this.dataCleanPending = true;

            HashMap<String, String> reportMap = new HashMap<String, String>();
            reportMap.put("action", "2");
            reportMap.put("engine", "0");
            StatsReporter.reportEvent("cmbrowser_browsing_search", reportMap);

            reportMap = new HashMap<String, String>();
            reportMap.put("action", "2");
            reportMap.put("source", "4");
            reportMap.put("browsing_time", "0");
            reportMap.put("others_site", "0");
            reportMap.put("scrollpixel", "0");
            reportMap.put("scrollpercentage", "0");
            StatsReporter.reportEventFlagged("cmbrowser_active", reportMap, true);
        } else if ("com.drarivik.intent.action.action_open_offline_page".equals(action)) {
            final Uri offlineListIntent = intent.getData();
            if (null != offlineListIntent) {
                final KTabController.TabCreateOptions opt = new KTabController.TabCreateOptions().addFlags(-2147483632);
                opt.setEntity(new UrlEntity(offlineListIntent.toString()));
                dispatchCommand(8, opt);
            }
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        // A page save that was in progress when the configuration changed is dropped.
        if (isLoading) {
            PageSaveUtils.reset();
            isLoading = false;
        }
        setLayoutMode(newConfig.orientation);
        OrientationHelper.getInstance().applyWindow(activity.getWindow());
        this.fullScreenTool.updateLayout();

        // Landscape reports label "0" and every other orientation "1". The home tab reports an
        // empty URL.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            UserBehaviorLogManager.reportWithLabel("95", "0", isCurrentTabHome() ? "" : getCurrentDisplayUrl());
        } else {
            UserBehaviorLogManager.reportWithLabel("95", "1", isCurrentTabHome() ? "" : getCurrentDisplayUrl());
        }
        // peek() is used so that a controller which was never created is not built just to pass on
        // the change.
        if (lazyActionBar != null && lazyActionBar.peek() != null) {
            lazyActionBar.peek().onConfigurationChanged(newConfig);
        }
        hideMenuIfShown();
        if (addressBar != null) {
            this.addressBar.clearTipsState();
            this.addressBar.hideTips();
        }

        // After a rotation the rating prompt is dismissed for good, not merely hidden.
        if (fiveStarView != null && fiveStarView.isPromptShowing()) {
            fiveStarView.dismissPermanently();
            WindowStats.reportWindow(11, 15, 0);
        }
    }

    /**
     * Example: a 1080x1920 root with a 150 px address bar and a 144 px toolbar gives (0, 150,
     * 1080, 1776).
     */
    public void computeContentRect(final Rect out) {
        // This check runs only when assertions are enabled. Otherwise a null out fails at set().
        assert (out != null);
        final int addressBarHeight = getAddressBarHeight();
        final int toolbarHeight = getToolBarHeight();
        out.set(0, addressBarHeight, rootView.getWidth(), rootView.getHeight() - toolbarHeight);
    }

    @SuppressLint("InflateParams")
    public void showAddressBarPopup(final Bundle arguments) {
        // The private-browsing panel is reset before the popup opens, even when the steps below
        // return early.
        if (lazyActionBar != null && lazyActionBar.peek() != null) {
            lazyActionBar.peek().notifyNavigationScroll(0);
            lazyActionBar.peek().destroyFullPage();
        }

        if (permissionWarnController != null && permissionWarnController.isShowing()) {
            permissionWarnController.hideWithReason(0);
        }
        // No address popup is opened over the tab switcher.
        if (isTabSwitchShowing()) {
            return;
        }
        // A page that is already showing is reused. Only a SmartAddressBarPopup takes the new
        // arguments, and no second page is inflated.
        if (smartInputPage != null) {
            if (smartInputPage instanceof SmartAddressBarPopup) {
                smartInputPage.restoreState(arguments);
            }
            return;
        }

        this.dismissMenuPopWindow();
        final SmartAddressBarPopup popup = (SmartAddressBarPopup) LayoutInflater.from(getContext2()).inflate(
                R.layout.address_bar_layout_popup, null);
        smartInputPage = popup;
        popup.setActivity(activity);
        popup.setOnPageStateChangedListener(new SmartInputPage.OnPageStateChangedListener() {

            @Override
            public void onPageShow() {
                if (isCurrentTabHome()) {
                    if (bottomBarController != null) {
                        bottomBarController.setContainerVisibility(View.VISIBLE);
                    }
                }
                if (popup != null) {
                    popup.reloadSearchEngine();
                }

                if(bottomBarController != null)
                {
                    bottomBarController.refreshHomeView();
                }
            }

            @Override
            public void onPageUrlChanged(final String url) {
                if (isActive) {
                    updateDisplayUrl(url);
                    // Mode 4 is Context.MODE_MULTI_PROCESS. The flag marks the URL as typed by the
                    // user.
                    getContext2().getSharedPreferences("is_user_type_to_search", 4).edit().putBoolean("isUser", true).commit();
                    openTabWithEntry(new UrlEntity(url), 4, 1);
                }
            }

            @Override
            public void onPageHide() {
                // Clearing smartInputPage lets the next call inflate a fresh popup.
                rootView.removeView(popup);

                smartInputPage = null;
                // The operation stats and home-card report are sent only when the popup was made
                // INVISIBLE before it was hidden.
                if (popup.getVisibility() == View.INVISIBLE) {

                    HashMap<String, String> reportMap = new HashMap<String, String>();
                    reportMap.put("action", "1");
                    reportMap.put("page", "1");
                    reportMap.put("types", "0");
                    StatsReporter.reportEvent("armorfly_browsing_page_operation", reportMap);

                    if (scrollView != null) {
                        // fullScreenMode is reset to -1 before the visible home cards are
                        // reported.
                        fullScreenMode = -1;
                        reportVisibleHomeCards(scrollView.getCurrentScrollY(), true);
                    }
                }
                // isFullScreen is false while the popup is attached and set back to true once it
                // is removed.
                isFullScreen = true;
            }
        });
        rootView.addView(popup, MATCH_PARENT_PARAMS);
        popup.restoreArguments(arguments);
        isFullScreen = false;

    }

    @Override
    public void onActionModeStarted(final ActionMode mode) {
        // Before API 23 the action mode shows as a bar at the top of the window. The input page
        // and find bar are pushed down by its height so they are not covered.
        if (Build.VERSION.SDK_INT < 23) {
            if (this.smartInputPage != null && this.smartInputPage instanceof View) {
                ((View) smartInputPage).setTranslationY(this.actionBarHeight);
                if (this.actionBarBackground != null) {
                    this.actionBarBackground.bringToFront();
                    this.actionBarBackground.setVisibility(View.VISIBLE);
                }
            }
            if (this.pageFindView != null && this.pageFindView instanceof View) {
                pageFindView.setTranslationY(actionBarHeight);
            }
        }
    }

    public void showContextMenu(final ContextMenu menu, final View webView, final ContextMenu.ContextMenuInfo contextMenuInfo) {
        menuHandler.showContextMenu(menu, webView, contextMenuInfo);
    }

    public void hideSoftInput(final View view) {
        if (inputMethodManager != null && view != null) {
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public void showCustomView(final View view, final boolean isFlashPlayer, final int orientation, final WebChromeClient.CustomViewCallback callback) {
        // Only one custom view is shown at a time. When one is already showing, or the window is
        // not active, the callback is told at once that the view is hidden, so the page does not
        // wait for it.
        if (customView != null || !activity.getWindow().isActive()) {
            callback.onCustomViewHidden();
            return;
        }

        // The current orientation is kept here before the orientation requested by the page
        // replaces it below.
        savedOrientation = activity.getRequestedOrientation();
        final FrameLayout decor = (FrameLayout) activity.getWindow().getDecorView();
        customViewContainer = new VideoContainerLayout(activity, this, isFlashPlayer);
        customViewContainer.addVideoView(view);
        decor.addView(customViewContainer, MATCH_PARENT_PARAMS);
        // This keeps the screen on while the video plays.
        customViewContainer.setKeepScreenOn(true);
        customView = view;
        this.setFullScreen(true);
        customViewCallback = callback;

        if (tabSwitchController != null) {
            tabSwitchController.setVisible(false);
        }

        // The page's web view is hidden while the custom view covers the window.
        tabController.getCurrentWebView().getWebViewContainer().setVisibility(View.GONE);

        activity.setRequestedOrientation(orientation);
        // The start time is taken after the view is attached and the orientation is requested.
        customViewStartTime = System.currentTimeMillis();
    }

    public final void addFilter(final Command.Filter filter) {
        filters.add(filter);
    }

    public void setChangePageFontSizeCallBack(final ChangePageFontSizeCallBack fontSizeCallback) {
        this.fontSizeCallback = fontSizeCallback;
    }

    public void setDownloadPopupStateChangeCallback(final DownloadPopupStateChangeCallback downloadPopupCallback) {
        this.downloadPopupCallback = downloadPopupCallback;
    }

    @Override
    public void attachWebView(final KWebView view) {
        if (view != null) {
            // A null view is ignored.
            contentContainer.addView(view);
        }
    }

    @Override
    public void onTabSelected(final WebTab tab) {
        if (tab != null) {
            KWebView view = tab.getCurrentWebView();
            // The tab is marked as attached before its view is added to the container.
            tab.setAttached(true);
            if (view != null) {
                contentContainer.addView(view);
            }
            if (tabController.getCurrentTab() != null) {
                tabController.getCurrentTab().onShown();
            }
            refreshViews();
        }
    }

    public void closeTab(final WebTab tab, final int index) {
        closeTab(tab, index, false);
    }

    public void closeTab(final WebTab tab, final int index, final boolean skipHomeUpdate) {
        if (tab != null) {
            if (newsController != null) {
                newsController.closeTab(tab, index);
            }
            if (addressBar != null) {
                addressBar.getTabMap().remove(tab);
            }
            // Both indices are read before the tab is removed.
            int closedIndex = tabController.indexOf(tab);
            int currentIndex = tabController.getCurrentIndex();
            if (closedIndex == currentIndex) {
                // Closing the current tab: pick the tab to show next
                if (index == -1 && closedIndex == 0 && tabController.getTabCount() > 1) {
                    closedIndex++;
                } else {
                    closedIndex = 0;
                }
                int nextIndex = index == -1 ? closedIndex : index;
                tabController.removeTab(tab);
                WebTab nextTab = tabController.getTab(nextIndex);
                // If nothing is at that position, no tab is current any more.
                if (nextTab == null) {
                    tabController.setCurrentTab(null);
                } else {
                    tabController.setCurrentTab(nextTab);
                    onTabSelected(nextTab);
                    // The home state is refreshed only when the new tab is the home page, the
                    // caller did not ask to skip it, and the tab switcher is not showing.
                    if (isHomeTab(nextTab) && !skipHomeUpdate && !isTabSwitchShowing()) {
                        updateHomeState(false);
                    }
                }
            } else {
                tabController.removeTab(tab);
                // Removing a tab before the current one shifts the current position down by one,
                // for example from 3 to 2 after closing tab 1. A tab after the current one needs
                // no change.
                if (closedIndex < currentIndex) {
                    int nextIndex = index == -1 ? currentIndex - 1 : index;
                    tabController.setCurrentIndex(nextIndex);
                }
            }
        }
    }

    public void onPageLoaded(final WebTab tab, final String url) {
        updateTabViews(tab);
        if (tab != null) {
            if (!skipLoadHandling) {
                onTabLoadFinished(tab);
                if (PrefSettingsModel.getInstance().shouldProcessLoadedTab()) {
                    processLoadedTab(tab);
                }
            }
            // skipLoadHandling applies to one finished load only and is cleared even when it was
            // not set.
            skipLoadHandling = false;
        }
    }

    public void onPageStarted(final WebTab tab, final String url, final Bitmap favicon) {
        getSecurityPageController().onPageStarted(tab, url, favicon);
        updateUrlState(url);
        // A page started while offline has its web view told there is no network.
        if (!networkAvailable) {
            tab.getCurrentWebView().setNetworkAvailable(false);
        }
        rootView.setVisibility(View.VISIBLE);
        if (url.contains("www.paypal.com")) {
            UserBehaviorLogManager.reportWithLabel("107", "0", url);
        }
        if (PrefSettingsModel.getInstance().isSearchTrackEnabled()) {
            SearchEngine engine = PrefSettingsModel.getInstance().getSearchEngine();
            // Tracking only applies when the selected engine is named "General search".
            if (engine.getName().equals("General search")) {
                String keyword = PrefSettingsModel.getInstance().getLastSearchKeyword();
                // Remember the first page opened from the last search keyword
                if (!TextUtils.isEmpty(keyword) && url.contains(engine.getSearchUrl(keyword)) && !searchResultFound) {
                    searchResultFound = true;
                    this.searchResultUrl = url;
                }
            }
        }
    }

    @SuppressLint("InflateParams")
    public void showPageInfo(final WebTab tab, final boolean detailed) {
        View view = LayoutInflater.from(getContext2()).inflate(R.layout.page_info, null);
        KWebView webView = tab.getCurrentWebView();
        String url;
        String title;
        if (webView == null) {
            url = tab.getUrl();
            title = tab.getTitle();
        } else {
            url = webView.getUrl();
            title = webView.getTitle();
        }
        // Null values become empty strings, so the dialog text is always "title\nurl".
        if (url == null) {
            url = "";
        }
        if (title == null) {
            title = "";
        }
        ((TextView) view.findViewById(R.id.address)).setText(url);
        ((TextView) view.findViewById(android.support.v4.R.id.title)).setText(title);
        SmartDialog dialog = new SmartDialog(activity);
        dialog.setStyle(3);
        dialog.showDialogByType(0, title + "\n" + url, null, new String[]{getContext2().getString(R.string.close)});
        dialog.setCloseListener(new SmartDialog.KSmartDialogListener() {
            @Override
            public void onDialogClosed(final int which, final boolean[] checkedState) {}
        });
        dialog.showWithDelay();
    }

    @Override
    public void onScrollFinished(final ScrollState state) {
        // Pausing scroll handling does not stop the home-card report below.
        if (!scrollHandlingPaused) {
            handleScrollState(state);
        }
        if (canReportCards) {
            reportVisibleHomeCards(scrollView.getCurrentScrollY(), false);
        }
    }

    public void showOpenInBackground(final String url) {
        // The banner appears only in full screen on a page that is not home. The stub is inflated
        // once and reused. Every other case runs the button animation.
        if (fullScreenStatus != null && fullScreenStatus.isFullScreen() && !isCurrentTabHome()) {
            if (animationController == null) {
                View view = ((ViewStub) rootView.findViewById(R.id.open_inbackground_stub)).inflate();
                animationController = new OpenInBackgroundBanner(view);
            }
            animationController.show(null, url);
        } else {
            animationController3.start(null, 1);
        }
    }

    public void updateFavicon(final String url, final Bitmap icon) {
        // A null icon leaves the history unchanged.
        if (icon != null) {
            history.updateIcon(null, url, icon, null, null);
        }
    }

    public void updateTitle(final String url, final String title) {
        Logger.debug("MainController", "updateTitle url : %s title : %s", url, title);
        // The URL is normalized first so the title is stored under the same key as the history
        // entry.
        String normalizedUrl = UrlEntity.normalizeUrl(url);
        history.updateTitle(title, normalizedUrl, null, null);
        // The tab switcher shows titles, so it is refreshed while it is visible.
        if (isTabSwitchShowing()) {
            tabSwitchController.refresh();
        }
    }

}
