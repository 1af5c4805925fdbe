package com.drarivik.browser;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.BadParcelableException;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import com.drarivik.browser.content.widget.infobar.InfoBar;
import com.drarivik.browser.content.widget.quicksite.QuickSiteUrlHelper;
import com.drarivik.browser.core.glue.KWebView;
import com.drarivik.browser.entity.UrlEntity;
import com.drarivik.browser.home.view.news.NewsController;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.browser.model.impl.manager.UserBehaviorLogManager;
import com.drarivik.browser.screen.BookmarkFavorites;
import com.drarivik.browser.screen.Favorites;
import com.drarivik.browser.screen.FullScreenStatus;
import com.drarivik.browser.screen.controller.IActivityController;
import com.drarivik.browser.service.NotificationService;
import com.drarivik.browser.stats.BrowsingMenuStats;
import com.drarivik.browser.stats.MenuClickStats;
import com.drarivik.browser.tabswitch.MultiWindowController;
import com.drarivik.browser.ui.BrowserRootView;
import com.drarivik.browser.ui.PrivateBrowsingPanelController;
import com.drarivik.browser.ui.SlidingMenuPrimaryChecker;
import com.drarivik.browser.ui.SlidingMenuSecondaryChecker;
import com.drarivik.browser.ui.SlidingMenuSpec;
import com.drarivik.browser.ui.animation.HWSwitchAnimation;
import com.drarivik.browser.ui.widget.ToastHelper;
import com.drarivik.browser.utils.Logger;
import com.drarivik.browser.utils.UrlUtils;
import com.drarivik.browser.view.controller.HomePageController;
import com.drarivik.browser.view.controller.SecurityPageController;
import com.drarivik.browser.view.draggrid.DragGridViewController;
import com.drarivik.browser.view.impl.AddressBar;
import com.drarivik.browser.view.impl.PageFindView;
import com.drarivik.browser.view.impl.SmartInputPage;
import com.drarivik.browser.view.impl.SmartSearchInputView;
import com.drarivik.browser.view.impl.TabInfo;
import com.drarivik.browser.view.observable.ObservableScrollViewCallbacks;
import com.drarivik.toolkit.QuickSiteSelfDefineView;
import com.drarivik.toolkit.ToolkitActivity;
import java.util.ArrayList;
import java.util.HashMap;
import ks.cm.antivirus.privatebrowsing.deviceapi.PermissionWarnViewCtrlNew;
import ks.cm.antivirus.privatebrowsing.utils.Lazy;

@SuppressLint("DefaultLocale")
public class MainController implements Command.Filter, KTabController.Delegate,
        KTabController.IKTabActionListener, FullScreenStatus.IFullScreenObserver, IActivityController, HWSwitchAnimation.Delegate, ObservableScrollViewCallbacks {

    private static BrowserRootView rootView;
    private static ViewGroup contentContainer;
    private static boolean fullScreen;
    private static Activity activity;
    public static int HOME_STATE = 1;
    public static int MODE_NEWS = 2;
    private static boolean homeCardShown = false;
    private View leftView;
    private View contentView;
    private SmartInputPage smartInputPage;
    private SmartSearchInputView smartSearchInputView;
    private HWSwitchAnimation switchAnimation;
    private boolean isBookmarked;
    private HomePageController bottomBarController;
    private MultiWindowController tabSwitchController;
    private VideoContainerLayout customViewContainer;
    private ChangePageFontSizeCallBack fontSizeCallback;
    private PageFindView pageFindView;
    private long browseStartTime;
    private NewsController newsController;
    private ADBlockViewController adBlockController;
    private PermissionWarnViewCtrlNew permissionWarnController;
    private int openUrlSource;
    private boolean isFullScreen;
    private boolean isCollapsed;
    private View actionBarBackground;
    private Runnable pendingRunnable;
    private DownloadPopupStateChangeCallback downloadPopupCallback;
    public AddressBar addressBar;
    private boolean isDestroyed;
    private ArrayList<Command.Filter> filters;
    private boolean isStopped;
    private boolean isSmartInputPageShowing;
    private PackageReceiver broadcastReceiver;
    private boolean canReportCards;
    private final Lazy<PrivateBrowsingPanelController> lazyActionBar;
    private float scrollRatio;
    private long customViewStartTime;
    private boolean fromRestore;
    private int fullScreenMode;
    NotificationService.Listener notificationListener;
    private String pendingUrl;
    Runnable deferredRunnable;
    private ClipboardManager.OnPrimaryClipChangedListener clipboardListener;
    private PrefSettingsModel dataManager;
    private WebContextMenuHandler menuHandler;
    private KTabController tabController;
    private SecurityPageController securityPageController;
    private ApkScanner appController;

    /**
     * Titles are resolved from resources when the enum is first used, so the application instance
     * must already exist by then.
     */
    public enum MenuType {
        NORMAL(com.armorfly.premium.R.string.inputorsearch, new SlidingMenuPrimaryChecker()),
        NEWS(com.armorfly.premium.R.string.inputorsearch, new SlidingMenuSecondaryChecker());

        String title = null;
        SlidingMenuSpec menuSpec = null;

        MenuType(int title, SlidingMenuSpec spec) {
            this.title = KApplication.getInstance().getResources().getString(title);
            this.menuSpec = spec;
        }

        public SlidingMenuSpec getMenuSpec() {
            return this.menuSpec;
        }
    }

    public enum PageState {
        None,
        HomePage,
        WebPage,
        Address,
        Search;

        /**
         * Mode is held on the enum constant, so setMode changes it for every caller that reads
         * that page state, for example isHomePageAction.
         */
        private MenuType mode = MenuType.NORMAL;

        public MenuType getMode() {
            return mode;
        }

        public void setMode(MenuType type) {
            this.mode = type;
        }
    }

    /**
     * Runs a sliding-menu item by its string resource id. Items the home-page menu spec does not
     * accept are refused on a home tab with a toast. They are silently dropped while the news list
     * page is showing.
     */
    public void handleToolbarAction(int id) {
        int onValue = 1;
        if (!isHomePageAction(id)) {
            WebTab tab = getTabController().getCurrentTab();
            if (tab != null) {
                if (newsController != null && newsController.getCurPage(tab) == NewsController.Stage.LIST) {
                    return;
                }
                if (tab.isHomeOrLastHome()) {
                    ToastHelper.show(getContext2(), com.armorfly.premium.R.string.home_not_support);
                    return;
                }
            }
        }
        new HashMap<>();
        switch (id) {
            case com.armorfly.premium.R.string.adblock_title_text:
                {
                    Intent intent = new Intent(getActivity(), ADBlockActivity.class);
                    getActivity().startActivity(intent);
                    BrowsingMenuStats.reportBrowsingMenu(26, isCurrentTabHome());
                    MenuClickStats.report(27, 0);
                    break;
                }
            case com.armorfly.premium.R.string.add_in_fav:
            case com.armorfly.premium.R.string.remove_in_fav:
                BookmarkFavorites.getInstance(getContext2()).toggleFavorite();
                // The second stat value is 1 when the action adds or enters and 2 when it removes
                // or exits. Full screen and night mode below follow the same rule.
                MenuClickStats.report(10, id != com.armorfly.premium.R.string.add_in_fav ? 2 : onValue);
                break;
            case com.armorfly.premium.R.string.adjust_text_size_auto:
                if (fontSizeCallback != null) {
                    // Reset to 100 is saved even when no font-size callback is registered. The
                    // plus and minus steps below change nothing in that case.
                    fontSizeCallback.onFontSizeChanged(100);
                }
                PrefSettingsModel.getInstance().setFontSize(100);
                BrowsingMenuStats.reportBrowsingMenu(29, isCurrentTabHome());
                MenuClickStats.report(15, 0);
                break;
            case com.armorfly.premium.R.string.exit_full_screen:
            case com.armorfly.premium.R.string.full_screen:
                toggleFullScreen();
                MenuClickStats.report(18, id != com.armorfly.premium.R.string.full_screen ? 2 : onValue);
                break;
            case com.armorfly.premium.R.string.exit_incognito:
            case com.armorfly.premium.R.string.switch_to_incognito:
                togglePrivateBrowsing();
                break;
            case com.armorfly.premium.R.string.find_in_page:
                showPageFind();
                MenuClickStats.report(17, 0);
                BrowsingMenuStats.reportBrowsingMenu(37, isCurrentTabHome());
                break;
            case com.armorfly.premium.R.string.night_mode:
                toggleNightMode();
                // This reads the setting after the toggle, so it reports 1 when night mode is now
                // on and 2 when it is now off.
                MenuClickStats.report(12, !PrefSettingsModel.getInstance().isNightMode() ? 2 : onValue);
                break;
            case com.armorfly.premium.R.string.send_to_desk:
                bookmarkCurrentPage();
                MenuClickStats.report(24, 0);
                BrowsingMenuStats.reportBrowsingMenu(36, isCurrentTabHome());
                break;
            case com.armorfly.premium.R.string.setting_about_our_facebook:
                loadUrl("https://social.example/page", false);
                break;
            case com.armorfly.premium.R.string.share:
                shareCurrentPage();
                MenuClickStats.report(11, 0);
                break;
            case com.armorfly.premium.R.string.sliding_menu_add_navigator:
                if (addressBar != null) {
                    new QuickSiteSelfDefineView(getContext2())
                            .showAddDialog(7, QuickSiteUrlHelper.normalizeUrl(addressBar.getUrl()), addressBar.getTitle());
                }
                MenuClickStats.report(25, 0);
                BrowsingMenuStats.reportBrowsingMenu(32, isCurrentTabHome());
                break;
            case com.armorfly.premium.R.string.sliding_menu_feedback:
                ToolkitActivity.launch(activity, com.armorfly.premium.R.layout.feedback_layout);
                MenuClickStats.report(20, 0);
                break;
            case com.armorfly.premium.R.string.sliding_menu_quit:
                showExitRateDialog(true);
                MenuClickStats.report(21, 0);
                break;
            case com.armorfly.premium.R.string.sliding_menu_remove_navigator:
                if (addressBar != null) {
                    DragGridViewController.removeQuickSite(this, QuickSiteUrlHelper.normalizeUrl(addressBar.getUrl()));
                }
                MenuClickStats.report(26, 0);
                BrowsingMenuStats.reportBrowsingMenu(33, isCurrentTabHome());
                break;
            case com.armorfly.premium.R.string.sliding_menu_setting:
                ToolkitActivity.launchWithType(activity, 3, com.armorfly.premium.R.layout.setting_activity);
                MenuClickStats.report(19, 0);
                break;
            case com.armorfly.premium.R.string.switch_desktop_site:
            case com.armorfly.premium.R.string.switch_mobile_site:
                switchUserAgent();
                MenuClickStats.report(id == com.armorfly.premium.R.string.switch_desktop_site ? 22 : 23, 0);
                BrowsingMenuStats.reportBrowsingMenu(id == com.armorfly.premium.R.string.switch_desktop_site ? 30 : 31, isCurrentTabHome());
                break;
            case com.armorfly.premium.R.string.translate_menu_cancel:
                cancelTranslate();
                break;
            case com.armorfly.premium.R.string.translate_page:
                translatePage();
                MenuClickStats.report(16, 0);
                BrowsingMenuStats.reportBrowsingMenu(38, isCurrentTabHome());
                break;
            case com.armorfly.premium.R.string.adjust_text_size_minus:
                if (fontSizeCallback != null) {
                    // font size is kept within 70..170 in steps of 10
                    if (PrefSettingsModel.getInstance().getFontSize() <= 70) {
                        // At the lower bound the saved size is left alone and 70 is re-applied.
                        // Otherwise one step down, for example 100 becomes 90.
                        fontSizeCallback.onFontSizeChanged(70);
                    } else {
                        PrefSettingsModel.getInstance().setFontSize(PrefSettingsModel.getInstance().getFontSize() - 10);
                        fontSizeCallback.onFontSizeChanged(PrefSettingsModel.getInstance().getFontSize());
                    }
                }
                BrowsingMenuStats.reportBrowsingMenu(29, isCurrentTabHome());
                MenuClickStats.report(13, 0);
                break;
            case com.armorfly.premium.R.string.adjust_text_size_plus:
                if (fontSizeCallback != null) {
                    // At 170 or above the saved size is left alone and 170 is re-applied.
                    // Otherwise one step up, for example 160 becomes 170.
                    if (PrefSettingsModel.getInstance().getFontSize() >= 170) {
                        fontSizeCallback.onFontSizeChanged(170);
                    } else {
                        PrefSettingsModel.getInstance().setFontSize(PrefSettingsModel.getInstance().getFontSize() + 10);
                        fontSizeCallback.onFontSizeChanged(PrefSettingsModel.getInstance().getFontSize());
                    }
                }
                BrowsingMenuStats.reportBrowsingMenu(29, isCurrentTabHome());
                MenuClickStats.report(14, 0);
                break;
            default:
                break;
        }
    }

    @Override
    public void onCommand(int command, Object... args) {
    }

    public void onNewIntent2(Intent intent) {
        if (bottomBarController != null) {
            bottomBarController.addQuickSite(intent);
        }
    }

    public void restoreInputState(Bundle outState) {
        if (smartSearchInputView != null)
            smartSearchInputView.restoreState(outState);
    }

    @Override
    public void onActionModeFinished(ActionMode mode) {
        // Only on API levels below 23 are the smart input page and find view moved back to zero
        // translation, and the action bar background hidden, when an action mode ends.
        if (Build.VERSION.SDK_INT < 23) {
            if ((smartInputPage != null) && smartInputPage instanceof View) {
                ((View) smartInputPage).setTranslationY(0.0F);
                if (actionBarBackground != null)
                    actionBarBackground.setVisibility(View.GONE);
            }
            if ((pageFindView != null) && pageFindView instanceof View) {
                pageFindView.setTranslationY(0.0F);
            }
        }
    }

    public final void removeFilter(Command.Filter f) {
        filters.remove(f);
    }

    /**
     * A tab opened in a new tab that cannot save its session is discarded when it has a parent.
     * The parent is shown again with a vertical enter animation, and none of the other handling
     * below runs.
     */
    @Override
    public void onTabAdded(WebTab tab) {
        if (tab == null)
            return;
        if (!tab.isClosedOnExit()) {
            if (tab.isOpenedInNewTab() && !tab.canSaveSession()) {
                WebTab parent = tab.getParentTab();
                if (parent != null) {
                    // The bitmap must be captured before the web view is removed so the animation
                    // starts from the page being left.
                    Bitmap bitmap = getCurrentVisibleBitmap();
                    removeWebView(tab);
                    tabController.removeTab(tab);
                    tabController.selectTab(parent);
                    showTab(parent);
                    if (parent.isHomeOrLastHome()) {
                        showHomePage(false, true);
                        // The news container is restored only when the parent is the news tab and
                        // the removed tab was not its home page.
                        if (newsController != null && parent == newsController.getTab() && !newsController.isHomePage(tab)) {
                            newsController.showNewsContainer();
                        }
                    } else {
                        showWebPage(false, false, null);
                    }
                    switchAnimation.startVerticalEnter(bitmap);
                    return;
                }
            }
        }
        // Otherwise a close-on-exit tab is closed. A home tab brings up the exit-rate dialog, and
        // any other tab falls back to the home page.
        if (tab.isClosedOnExit()) {
            closeTabOnExit(tab);
        } else {
            if (tab.isHomeOrLastHome()) {
                showExitRateDialog(false);
            } else {
                showHomePage(true, true);
            }
        }
        restoreOrientation();
    }

    public void openUrl(String url) {
        openTabWithEntry(new UrlEntity(url), -1610547200, 0);
        showOpenInBackground((String) null);
    }

    public void refreshIfNeeded(String from, String to) {
        if (isPageFindVisible()) {
            dismissFindView();
        }
    }

    public void setNetworkAvailable2(boolean network) {
        KWebView webView = tabController.getCurrentWebView();
        if (webView != null)
            webView.setNetworkAvailable(network);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back and Menu act only on a tracked key-up that was not canceled. Otherwise false is
        // returned so the system can handle the key.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (event.isTracking() && !event.isCanceled()) {
                    handleBackPressed();
                    return true;
                }
                return false;
            case KeyEvent.KEYCODE_MENU:
                if (event.isTracking() && !event.isCanceled()) {
                    showOverflowMenu();
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    @Override
    public boolean onKeyUpEvent(KeyEvent event) {
        // After destroy, key, trackball and generic motion events are reported as handled.
        return isDestroyed;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return menuHandler.shouldPrepareMenu(menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return menuHandler.shouldHandleMenuItem(item);
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        return isDestroyed;
    }

    @Override
    public MainController getMainController() {
        return this;
    }

    /**
     * Selects the tab at index and shows it as home page or web page. Choosing the current index
     * does not reselect, it only pauses that tab's web view.
     */
    public void switchToTab(int index) {
        if (lazyActionBar != null && lazyActionBar.get() != null) {
            lazyActionBar.get().notifyNavigationScroll(0);
            lazyActionBar.get().destroyFullPage();
        }
        runPendingRunnable();
        int cindex = tabController.getCurrentIndex();
        WebTab currentTab = tabController.getCurrentTab();
        if (index != cindex) {
            currentTab = tabController.getTab(index);
            if (currentTab != null) {
                tabController.selectTab(currentTab);
            }
        } else if (currentTab != null)
            currentTab.pauseWebView();

        if (newsController != null) {
            // cindex was read before selection, so the news controller receives the old tab and
            // then the new one.
            newsController.switchTab(tabController.getTab(cindex), tabController.getTab(index));
        }

        if (addressBar != null) {
            addressBar.refreshRemoteImages();
            addressBar.updateDownloadLayout(tabController.getTab(index), 2);
        }

        if (currentTab != null && currentTab.isHomeOrLastHome()) {
            showHomePage(false, true);
        } else {
            showWebPage(false, false, null);
        }

        WebTab selectedTab = tabController.getCurrentTab();
        if (bottomBarController != null && selectedTab != null) {
            // The saved tag is consumed on restore and cleared afterwards, unless the home card is
            // shown.
            bottomBarController.restoreState(selectedTab.getTag());
            if (!homeCardShown)
                selectedTab.setTag((Object) null);

            if (tabController != null) {
                String action = activity.getIntent().getAction();
                // No URL-visit info bar is shown when the activity was started from the search
                // widget or by the assist action.
                boolean fromOutSearch = "com.drarivik.browser.ACTION_SEARCH_WIDGET_CLICK".equals(action)
                        || "android.intent.action.ASSIST".equals(action);
                if (!fromOutSearch) {
                    tabController.getCurrentTab().showInfoBar(InfoBar.createUrlVisitInfoBar(activity));
                }
            }
        }
    }

    /**
     * Runs a toolbar or page command. The first filter whose shouldIntercept returns true stops
     * all further handling, including the analytics event and the onCommand notifications at the
     * end. Command ids have no names here, so each case relies on its number.
     */
    public final void dispatchCommand(int command, Object... args) {
        // Navigation-type commands (2, 3, 4, 5, 7, 8, 9) refresh the download popup. They also
        // slide out the ad-block banner if it is showing, or stop it from showing if it is not.
        // This happens before the filters run, so it occurs even for intercepted commands.
        if (command == 2 || command == 3 || command == 4 || command == 5
                || command == 7 || command == 8 || command == 9) {
            if (downloadPopupCallback != null)
                downloadPopupCallback.onStateChanged();

            if (adBlockController != null) {
                if (adBlockController.isShowing()) {
                    adBlockController.slideBanner(false);
                } else {
                    adBlockController.setAllowShow(false);
                }
            }
        }
        // a filter may consume the command before it is handled here
        for (Command.Filter f : filters)
            if (f.shouldIntercept(command, args))
                return;

        if (lazyActionBar != null && lazyActionBar.get() != null) {
            lazyActionBar.get().notifyNavigationScroll(command);
            lazyActionBar.get().destroyFullPage();
        }
        if (permissionWarnController != null && permissionWarnController.isShowing()) {
            permissionWarnController.hideWithReason(command);
        }
        if (securityPageController != null) {
            securityPageController.reportScanResult(command);
        }
        // The default event fields depend on the address bar. When it is INVISIBLE the event is
        // action 6 on page 1, otherwise action 56 on page 2. Commands 1 and 2 replace the action
        // but keep the page.
        HashMap<String, String> infoMap = new HashMap<String, String>();
        if (addressBar != null && addressBar.getVisibility() == View.INVISIBLE) {
            infoMap.put("action", "6");
            infoMap.put("page", "1");
        } else {
            infoMap.put("action", "56");
            infoMap.put("page", "2");
        }

        // Only commands that set report to true send an event, and "types" carries the type chosen
        // in the case. Commands that leave type at 0 without setting report send nothing.
        boolean report = false;
        int type = 1;
        switch (command) {
        case 1:
            stopLoading();
            infoMap.remove("action");
            infoMap.put("action", "55");
            type = 0;
            report = true;
            break;
        case 2:
            refreshTab();
            infoMap.remove("action");
            infoMap.put("action", "54");
            type = 0;
            report = true;
            break;
        case 3:
            updateToolbarState();
            if (addressBar != null) {
                addressBar.hideTips();
                addressBar.clearTipsState();
                addressBar.refreshRemoteImages();
                if (tabController.getCurrentTab() != null
                        && addressBar.getTabMap().get(tabController.getCurrentTab()) != null) {
                    ((TabInfo) addressBar.getTabMap().get(tabController.getCurrentTab()))
                            .update(new TabInfo(false, false, "", "", 0L, ""));
                    addressBar.updateDownloadLayout(tabController.getCurrentTab(), 2);
                }
            }
            report = true;
            break;
        case 4:
            goForward();
            report = true;
            type = 2;
            break;
        case 5:
            goHome();
            report = true;
            type = 4;
            break;
        case 6:
            clearPrivacyState();
            BrowsingMenuStats.reportBrowsingMenu(1, isCurrentTabHome());
            report = true;
            type = 3;
            break;
        case 7:
            // The event for command 7 is still sent after destroy. Only the browsing-time report
            // is skipped.
            if (!isDestroyed)
                reportBrowsingTime();
            type = 5;
            report = true;
            break;
        case 8:
            // Cases that read args assume the caller passed the right types. A missing element or
            // a wrong type throws here.
            onTabSwitched((KTabController.TabCreateOptions) args[0]);
            type = 0;
            break;
        case 9:
            openInNewTab((String) args[0]);
            type = 0;
            break;
        case 10:
        case 11:
        case 12:
        case 20:
            sendMessageToWebView((Message) args[0]);
            type = 0;
            break;
        case 13:
            downloadUrl((String) args[0]);
            type = 0;
            break;
        case 14:
            showLinkDialog((String) args[0]);
            type = 0;
            break;
        case 15:
            reloadTab();
            type = 0;
            break;
        case 16:
            toggleVoice();
            type = 0;
            break;
        case 17:
            clearUrlAndShowMenu();
            type = 0;
            break;
        case 18:
            openUrlInTab((String) args[0]);
            type = 0;
            break;
        case 19:
            addBookmark();
            type = 0;
            break;
        case 21:
            handleToolbarAction(((Integer) args[0]).intValue());
            type = 0;
            break;
        case 22:
            openVideoUrl((String) args[0]);
            type = 0;
            break;
        case 23:
            // Command 23 needs at least four args. It reads the url at index 0, a string at index
            // 2 and a Long at index 3, and ignores index 1.
            showDownloadDialog((String) args[0], (String) args[2], ((Long) args[3]).longValue());
            type = 0;
            break;
        case 24:
            showDownloadPrompt();
            type = 6;
            report = true;
            break;
        default:
            type = 0;
            break;
        }
        if (report) {
            infoMap.put("types", "" + type);
            EventReporter.reportEvent("armorfly_browsing_page_operation", infoMap);
        }

        // Every filter is told about the command after it is handled, not only the ones that
        // passed on it.
        for (Command.Filter f : filters)
            f.onCommand(command, args);
    }

    /**
     * Opens or reuses a tab for an incoming intent. A foreign view intent whose entity matches the
     * current tab reuses that tab, and every other intent opens a new tab.
     */
    public void handleNewIntent(Intent intent) {
        // This default flag set is what notification intents open with. They never take openFlags,
        // so they also skip the foreign bit added below.
        int intentFlag = -2147483632;
        initAddressBar2();
        Bundle bundle = intent.getExtras();
        UrlEntity urlEntity = UrlUtils.getUrlEntityFromIntent(activity.getContentResolver(), intent);
        boolean foreign = isForeignViewIntent(intent);
        // Foreign view intents with a URL are logged. The open source defaults to 11 when the
        // extra is absent.
        if (foreign && !urlEntity.isEmpty()) {
            this.openUrlSource = intent.getIntExtra("key_open_url_from", 11);
            handleDefaultBrowserPrompt();
            if (GooglePlayUrlHelper.isGooglePlayDetailsUrl(urlEntity.getUrl())) {
                UserBehaviorLogManager.reportWithLabel("60", "1", urlEntity.getUrl());
            }
            UserBehaviorLogManager.reportWithLabel("63", "0", urlEntity.getUrl());
        }
        WebTab tab;
        if (foreign && isCurrentTabEntity(urlEntity)) {
            tab = tabController.getCurrentTab();
        } else {
            boolean isFromDrarivikIntent = IntentHelper.isDrarivikIntent(intent);
            if (bundle != null) {
                dismissSmartInput();
            }
            int openFlags;
            // Reading extras can throw while the bundle is unparcelled. Any failure falls back to
            // the default flags rather than aborting the intent.
            try {
                if (bundle != null && bundle.containsKey("_load_url_from_kbrowser_")
                        && bundle.get("_load_url_from_kbrowser_").equals("_load_url_from_kbrowser_url_visit_helper_")) {
                    openFlags = -2147482624;
                } else {
                    openFlags = -2147483632;
                }
            } catch (BadParcelableException e) {
                Logger.e("MainController", "extra data error! " + e.toString());
                openFlags = -2147483632;
            } catch (Exception e) {
                Logger.e("MainController", "extra data error! " + e.toString());
                openFlags = -2147483632;
            }
            if (tabSwitchController.isAnimating())
                tabSwitchController.dismissGallery();
            KTabController.TabCreateOptions options = new KTabController.TabCreateOptions();
            if (foreign) {
                // Foreign intents add this bit to the flags and apply the language defaults.
                openFlags |= 0x10000000;
                dataManager.applyLanguageDefaults();
            }
            if (intent.getBooleanExtra("com.drarivik.browser.ACTION_NOTIFY_NOTIFICATION", false)) {
                registerPushToken(intent);
                reportPushNotification(intent);
            } else {
                intentFlag = openFlags;
            }
            tab = openTabFromOptions(options.setEntity(urlEntity).addFlags(intentFlag));
            // Tabs opened from the app's own intents are marked as restored and their URL is
            // logged.
            if (isFromDrarivikIntent && tab != null) {
                tab.markRestoredTab();
                HashMap<String, String> logInfo = new HashMap<String, String>();
                logInfo.put("value", urlEntity.getUrl());
                UserBehaviorLogManager.reportWithParams("109", "1", logInfo);
            }
        }

        if (tab != null) {
            KWebView webView = tab.getCurrentWebView();
            if (webView != null) {
                Logger.d("MainController", "default text encoding:" + webView.getSettings().getDefaultTextEncodingName());
            }
            if (addressBar != null) {
                addressBar.ensureTabSettings(tab);
            }
        }
    }

    /**
     * The engine must know this controller before initEnvironment runs. Scan failures are
     * swallowed so they cannot block startup, and the receiver is registered on the application
     * context.
     */
    @Override
    public void onRestoreState(Bundle extra) {
        isFullScreen = true;
        isStopped = false;

        BrowserEngine.getInstance().setMainController(this);
        BrowserEngine.getInstance().initEnvironment(extra);

        NotificationService.getInstance().addListener(NotificationService.CHANNEL_TWO, notificationListener);

        initLaunchUI();
        if (appController != null) {
            try {
                appController.startScan();
            } catch (Exception e) {
            }
        }
        broadcastReceiver.register(activity.getApplication());
    }

    @Override
    public void onOptionsMenuClosed(Menu menu) {
        Logger.d("MainController", "onOptionsMenuClosed");
    }

    @Override
    public void onTabRemoved(WebTab tab) {
        if (tab == null)
            return;
        if (tab.isHomeOrLastHome())
            showWebPage(true, false, null);
        restoreOrientation();
    }

    /**
     * The incognito flag is set before the tab is opened, and private browsing is switched on
     * afterwards.
     */
    public void openUrlFromWidget(String value) {
        MultiWindowController.setIncognito(true);
        openTabWithEntry(new UrlEntity(value), -1073709056, 0);
        setPrivateBrowsing(true);
        pauseWebCore(true);
    }

    /**
     * When there is no address bar, the call is ignored and isBookmarked keeps its old value.
     */
    public void setBookmarked(boolean value) {
        if (addressBar != null) {
            isBookmarked = value;
            Favorites favorites = BookmarkFavorites.getInstance(getContext2());
            favorites.setUrlAndTitle(addressBar.getUrl(), addressBar.getTitle());
            favorites.setFavorited(isBookmarked);
        }
    }

    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        return isDestroyed;
    }

    public PermissionWarnViewCtrlNew getPermissionWarnController() {
        return permissionWarnController;
    }

    @Override
    public void onSaveState(Bundle outState) {
        updateTabGlue(2, false);
    }

    @Override
    public void onTabSelected(WebTab tab) {
        if (!tab.isHomeOrLastHome()) {
            showHomePage(true, false);
            updateToolBarState();
        }
    }

    /**
     * isFullScreen is always the inverse of the overlay's visibility, and showing the overlay also
     * raises it above its siblings.
     */
    public void setOverlayVisible(boolean value) {
        if (value) {
            leftView.setVisibility(View.VISIBLE);
            leftView.bringToFront();
            isFullScreen = false;
        } else {
            leftView.setVisibility(View.GONE);
            isFullScreen = true;
        }
    }

    /**
     * Lets the home page menu spec handle a menu item.
     * @param id the menu item id
     * @return the result of the home page menu spec for this id
     */
    @SuppressLint("Assert")
    public final boolean isHomePageAction(int id) {
        return PageState.HomePage.getMode().getMenuSpec().onMenuItemSelected(id);
    }

    /**
     * Reopens the input, or the current page when input is null or empty, as a normalized entity.
     * An empty input falls back to the web view URL, then to the tab's original URL. The result is
     * false on a home tab or when there is no web view.
     */
    public boolean openSearchOrUrl(String input) {
        boolean bookmarked = false;
        if (!isCurrentTabHome()) {
            KWebView currentWebView = getCurrentWebView();
            if (currentWebView != null) {
                if (input == null || input.length() == 0) {
                    input = currentWebView.getUrl();
                    if (input == null) {
                        input = tabController.getCurrentTab().getOriginalUrl();
                    }
                }
                openEntityWithTitle(UrlEntity.normalizeUrl(input), getCurrentTitle());
                bookmarked = isBookmarked;
            }
        }
        return bookmarked;
    }
}
