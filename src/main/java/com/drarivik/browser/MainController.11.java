package com.drarivik.browser;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import com.armorfly.premium.R;
import com.drarivik.browser.core.glue.KWebView;
import com.drarivik.browser.data_manage.provider.keyword_sensitive.KeywordSensitiveProvider;
import com.drarivik.browser.stats.WindowStats;
import com.drarivik.browser.home.HomeScreenShotLoadManager;
import com.drarivik.browser.home.view.HomeCardView;
import com.drarivik.browser.home.view.HomeViewBase;
import com.drarivik.browser.home.view.news.NewsController;
import com.drarivik.browser.http.NetworkStateObserver;
import com.drarivik.browser.model.IHistory;
import com.drarivik.browser.model.impl.HistoryEntry;
import com.drarivik.browser.screen.FullScreenStatus;
import com.drarivik.browser.screen.controller.IActivityController;
import com.drarivik.browser.service.NotificationService;
import com.drarivik.browser.ui.BrowserRootView;
import com.drarivik.browser.ui.SlidingMenuPrimaryChecker;
import com.drarivik.browser.ui.SlidingMenuSecondaryChecker;
import com.drarivik.browser.ui.SlidingMenuSpec;
import com.drarivik.browser.ui.animation.AnimationConfig;
import com.drarivik.browser.ui.animation.HWSwitchAnimation;
import com.drarivik.browser.ui.animation.LockAnimationController;
import com.drarivik.browser.ui.widget.ToastHelper;
import com.drarivik.browser.ui.widget.ToolBar;
import com.drarivik.browser.ui.PrivateBrowsingPanelController;
import com.drarivik.browser.utils.OrientationHelper;
import com.drarivik.browser.view.InterceptRelativeLayout;
import com.drarivik.browser.view.InterceptView;
import com.drarivik.browser.view.controller.HomePageController;
import com.drarivik.browser.view.controller.SecurityPageController;
import com.drarivik.browser.view.download.DownloadDoneView;
import com.drarivik.browser.view.impl.AddressBar;
import com.drarivik.browser.view.impl.FullScreenTool;
import com.drarivik.browser.view.impl.KMenuPopWindow;
import com.drarivik.browser.view.impl.SmartInputPage;
import com.drarivik.browser.view.impl.SmartSearchInputView;
import com.drarivik.browser.view.observable.ObservableScrollView;
import com.drarivik.browser.view.observable.ObservableScrollViewCallbacks;
import com.drarivik.browser.tabswitch.MultiWindowController;
import com.drarivik.browser.ad.AdWebViewHandler;
import com.drarivik.browser.content.widget.infobar.IncognitoInfoBarHelper;
import com.drarivik.browser.entity.UrlEntity;
import com.drarivik.browser.widget.VoiceSearchSupport;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.browser.model.impl.manager.UserBehaviorLogManager;
import com.drarivik.browser.data_manage.DataManager;
import com.drarivik.browser.core.kandroidwebview.CookieDbManager;
import com.drarivik.download_refactor.dialog.BaseDownloadDialog;

import de.greenrobot.event.EventBus;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import ks.cm.antivirus.privatebrowsing.adblock2.PBAdBlocker;
import ks.cm.antivirus.privatebrowsing.utils.Lazy;

import org.chromium.base.ApiCompatibilityUtils;

@SuppressLint("DefaultLocale")
public class MainController implements Command.Filter, KTabController.Delegate, KTabController.IKTabActionListener,
        FullScreenStatus.IFullScreenObserver, IActivityController, HWSwitchAnimation.Delegate,
        ObservableScrollViewCallbacks {
    /**
     * Static, so every MainController shares the same activity, root view and content container.
     */
    private static Activity activity;
    private static BrowserRootView rootView;
    public ToolBar toolBar;
    public AddressBar addressBar;
    public KMenuPopWindow menuPopWindow;
    private IHistory history;
    private KTabController tabController;
    private MultiWindowController tabSwitchController;
    private static ViewGroup contentContainer;
    private View customView;
    public static int HOME_STATE = 1;
    /**
     * One shared params instance is reused by every addView that fills its parent.
     */
    private final static FrameLayout.LayoutParams MATCH_PARENT_PARAMS = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
    private SmartInputPage smartInputPage;
    private SmartSearchInputView smartSearchInputView;
    private HomeViewBase homeView;
    private RelativeLayout homeLayout;
    private boolean firstRunDone;
    public static int MODE_NEWS = 2;
    FullScreenStatus fullScreenStatus;
    private HomePageController bottomBarController;
    private final int maxCount;
    private Vector<HistoryEntry> historyItems;
    private LockController lockController;
    private final Lazy<PrivateBrowsingPanelController> lazyActionBar;
    private AdWebViewHandler adController;

    private String lastUrl;
    private boolean isCleaningData;
    private ArrayList<Command.Filter> filters;
    private Handler handler;
    private boolean isActive2;
    private boolean isDestroyed;
    private IncognitoInfoBarHelper infoBarController;
    private SecurityPageController securityPageController;

    private DownloadDoneView downloadDoneView;
    private ApkScanner appController;
    private boolean isAdShown;
    private static boolean adBlockEnabled = false;
    private static boolean downloadsProtectionEnabled = false;
    FullScreenTool fullScreenTool;
    private LockAnimationController fadeAnimator;
    private final PBAdBlocker adBlocker;
    private NetworkStateObserver.NetworkStateListener networkListener;
    private WebChromeClient.CustomViewCallback customViewCallback;
    Runnable deferredRunnable;
    private static boolean homeCardShown = false;
    private static boolean launched;

    private NewsController newsController;
    private ADBlockViewController adBlockController;
    private String lastUrl2;
    private boolean isQuitting;
    private EventBus eventBus;
    private AnimationConfig animationController2;
    private ObservableScrollView scrollView;
    public interface DownloadPopupStateChangeCallback {
        public void onStateChanged();
    }
    /**
     * Titles are resolved when the enum is first initialised, through KApplication, so the
     * application instance must exist before MenuType is first used.
     */
    public static enum MenuType {
        NORMAL(R.string.inputorsearch, new SlidingMenuPrimaryChecker()),
        NEWS(R.string.inputorsearch, new SlidingMenuSecondaryChecker());
        String title = null;
        SlidingMenuSpec menuSpec = null;
        MenuType(int title, SlidingMenuSpec spec){
            this.title = KApplication.getInstance().getResources().getString(title);
            this.menuSpec = spec;
        }
        public SlidingMenuSpec getMenuSpec() {
            return menuSpec;
        }
    }

    /**
     * mode lives on each constant, so it is shared by every user of that constant in the process.
     * Setting it on HomePage changes it for all.
     */
    public static enum PageState {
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

    interface ChangePageFontSizeCallBack {
        void onFontSizeChanged(int fontSize);
    }

    private InterceptRelativeLayout interceptLayout;
    private InterceptView interceptView;
    private FrameLayout contentFrame;
    private View statusBarView;

    @Override
    public void setContainerVisibility(int visibility) {
        if (bottomBarController != null) bottomBarController.setContainerVisibility(visibility);
    }

    /**
     * Storage is flushed before the tab's history is cleared.
     */
    public void releaseTab(WebTab tab) {
        BrowserEngine.getInstance().getCoreEnv().getStorage().flush();
        if (tab.getCurrentWebView() != null) tab.getCurrentWebView().clearHistory();
    }

    public void updateDisplayUrl(String url) {
        if (addressBar != null && !TextUtils.isEmpty(url)) addressBar.setDisplayUrl(url);
    }

    /**
     * Leaving full screen clears only the FULLSCREEN bit and resets system UI on the custom view
     * if one is showing, otherwise on the root view. A failure there is logged, and the window
     * attributes are still applied.
     */
    public void setFullScreen(boolean fullScreen) {
        Window window = activity.getWindow();
        WindowManager.LayoutParams attrs = window.getAttributes();
        if (fullScreen) attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        else {
            attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
            try {
                if (customView != null) {
                    customView.setSystemUiVisibility(0);
                } else if (rootView != null) {
                    rootView.setSystemUiVisibility(0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Edits to the attributes object take effect only once they are handed back to the window.
        window.setAttributes(attrs);
    }

    public boolean isPrivateMode() {
        return homeCardShown;
    }

    // Returns the object registered under the given service id, or null.
    public <T> T getService(int service) {
        switch (service) {
            case 5:
                return (T) eventBus;
            case 8:
                return (T) addressBar;
            case 17:
                return (T) lazyActionBar.get();
            case 18:
                return (T) lockController;
            case 1:
                return (T) adBlocker;
            default:
                return null;
        }
    }

    /**
     * Reports at most once per isCleaningData phase: the previous URL paired with the new one. If
     * no previous URL is recorded, it returns with the flag still set, so a later call can still
     * report. Clearing lastUrl2 stops the same pair from being sent twice.
     */
    public void reportSearch(String url) {
        if (isCleaningData) {
            if (lastUrl2 == null) return;
            isCleaningData = false;
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("value", lastUrl2);
            params.put("value1", url);
            UserBehaviorLogManager.reportWithParams("108", "0", params);
            lastUrl2 = null;
        }
    }

    public void setMenuVisible(boolean visible) {
        openTabWithEntry(null, visible ? Integer.MIN_VALUE : 0, 0);
    }

    public boolean isHomeMode() {
        return adBlockEnabled;
    }

    public boolean isHomeTab(WebTab tab) {
        return tab != null && (tab.isHomeOrLastHome());
    }

    public void setAnimationIndex(int index) {
        if (animationController2 != null) {
            animationController2.apply(null, index);
        }
    }

    /**
     * Tabs without a web view are ignored. The menu is hidden before detaching, and the toolbar is
     * refreshed afterwards.
     */
    public void resetTab(WebTab tab) {
        if (tab == null || tab.getCurrentWebView() == null) return;
        setMenuVisible(false);
        tab.detachParent();
        updateToolBarState();
    }

    public void onUrlSubmitted(String url) {
        updateSecurityIcon();
        // Search reporting runs before isQuitting is set.
        reportSearch(url);
        isQuitting = true;
    }

    /**
     * URL rules: a home tab always passes "". A non-home tab with no URL falls back to the address
     * bar's text. History is written only when saveTab is true and the URL is non-empty.
     */
    public void addNewTab(boolean saveTab) {
        WebTab currentTab = tabController.getCurrentTab();
        String url = currentTab.getCurrentUrl();
        if (!currentTab.isHomeOrLastHome() && TextUtils.isEmpty(url)) {
            if (addressBar != null) url = addressBar.getUrl();
        } else if (currentTab.isHomeOrLastHome()) {
            url = "";
        }
        int flag = saveTab ? -2147467264 : -1073725440;
        openTabWithEntry(new UrlEntity(url), flag, 0);
        openTab(currentTab);
        // The tab count is read after the new entry is opened and the previous tab has gone
        // through openTab, so it reflects both.
        updateTabCount(tabController.tabCount(true));
        pauseWebCore(saveTab);
        if (saveTab && !TextUtils.isEmpty(url)) {
            history.addHistoryItem(null, url, 0L, "", null, null);
        }
    }

    public boolean isNewsMode() {
        return downloadsProtectionEnabled;
    }

    /**
     * Does nothing when rootView is null. Old children are removed and the previous home view is
     * destroyed before inflating, so repeated calls neither stack views nor leave the old one
     * running. The layout must inflate to a HomeCardView, and bottomBarController is used without
     * a null check, so it must already be set.
     */
    public void initHomeView() {
        if (rootView != null) {
            if (homeLayout == null) homeLayout = (RelativeLayout) rootView.findViewById(R.id.home);
            if (homeLayout.getChildCount() > 0) homeLayout.removeAllViews();
            if (homeView != null) homeView.onDestroy();
            homeView = (HomeCardView) View.inflate(activity, R.layout.view_home_card, null);
            // Index 0 puts the home view beneath any other children of the home layout.
            homeLayout.addView(homeView.getRootView(), 0);

            bottomBarController.setContainerLayout(contentFrame);
            bottomBarController.setHomeView(homeView);
            bottomBarController.setAddressBar(addressBar);
            bottomBarController.setInterceptLayout(interceptLayout);
            bottomBarController.setInterceptView(interceptView);

            // Home data is announced and the engine marked ready only after the controller is
            // fully wired, so listeners see a complete home view.
            BrowserEngine.getInstance().notifyHomeData();
            BrowserEngine.getInstance().markReady();
        }
    }

    /**
     * The enabled flag marks a web view as attached. It is cleared before removal, so a second
     * call for the same tab is a no-op.
     */
    public void removeWebView(WebTab tab) {
        if (tab != null) {
            KWebView view = tab.getCurrentWebView();
            if (view != null && tab.isEnabled()) {
                tab.setEnabled(false);
                contentContainer.removeView(view);
            }
        }
    }

    /**
     * The result is posted through handler, so the info bar is always touched on that handler's
     * thread, whichever thread delivers the callback. Nothing is posted for non-sensitive URLs.
     */
    public void checkSensitiveWord(final String url) {
        DataManager.getInstance().getKeywordSensitiveProvider().checkSensitiveWord(url, new KeywordSensitiveProvider.IsSensitiveWordCallback() {
            @Override
            public void onResult(boolean sensitive) {
                if (sensitive) handler.post(new Runnable() {
                    @Override
                    public void run() {
                        infoBarController.onVisitUrl(url);
                    }
                });
            }
        });
    }

    public void setFullScreenMode(boolean fullScreenMode) {
        setMenuVisible(fullScreenMode);
    }

    public final Handler getHandler() {
        return handler;
    }

    public void openTab(WebTab tab) {
        closeTab(tab, -1);
    }

    public void openBlankTab(boolean close) {
        loadUrl("", 0, -1, -2147479552, close);
    }

    /**
     * The tab must have a current web view, because it is dereferenced directly.
     */
    public void attachFullScreenWebView(WebTab tab) {
        if (fullScreenStatus != null) {
            fullScreenStatus.setWebView(tab.getCurrentWebView().getWebView());
        }
    }

    public void showSecurityPage(String url) {
        if (securityPageController != null) securityPageController.checkUrl(url);
    }

    /**
     * Acts only on a real change, so repeated calls with the same value don't call
     * setNetworkAvailable2 again.
     */
    public void setToolbarVisible(boolean visible) {
        if (visible != isActive2) {
            isActive2 = visible;
            setNetworkAvailable2(visible);
        }
    }

    public boolean isMenuShown() {
        return menuPopWindow != null ? menuPopWindow.isShown() : false;
    }
    /**
     * Returns null for non-home tabs, and for a home tab whose news page is at the LIST stage.
     */
    public String getNewTabTitle(WebTab tab) {
        Context context = KApplication.getInstance();
        String title = null;
        if (tab.isHomeOrLastHome()) {
            if(newsController == null || newsController.getCurPage(tab) != NewsController.Stage.LIST){
                title = context.getResources().getString(R.string.newtab);
            }
        }
        return title;
    }

    /**
     * Home pages cannot be saved, a page still loading is refused, and a page that is already an
     * MHT archive is not saved again.
     */
    public void saveOfflinePage() {
        WebTab tab = getTabController().getCurrentTab();
        if (tab != null) {
            if (tab.isHomeOrLastHome()) {
                ToastHelper.showError(activity, R.string.home_not_support);
            } else {
                KWebView currentWebView = tab.getCurrentWebView();
                if (tab.isLoadFinished()) {
                    if (isMhtPage(tab)) {
                        ToastHelper.show(activity, R.string.save_offline_has_been_saved);
                    } else {
                        // The file name comes from the page title, then the URL host if the title
                        // is empty. It stays null when there is no WebView.
                        String fileName = null;
                        if (currentWebView.getWebView() != null) {
                            fileName = currentWebView.getWebView().getTitle();
                            if (TextUtils.isEmpty(fileName) && !TextUtils.isEmpty(currentWebView.getWebView().getUrl())) {
                                fileName = Uri.parse(currentWebView.getWebView().getUrl()).getHost();
                            }
                        }
                        String filePath = buildMhtFileName(fileName);
                        currentWebView.getWebView().saveWebArchive(filePath, false, new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String value) {
                                onArchiveSaved(value);
                            }

                            public void onArchiveSaved(String value) {
                                // The callback value is the saved path, and empty means the save
                                // failed. Only the part after the last separator is shown:
                                // "/x/y/page.mht" becomes "page.mht".
                                if (!TextUtils.isEmpty(value)) {
                                    if( value.lastIndexOf(File.separator) > -1)
                                        downloadDoneView.setFileName(value.substring(value.lastIndexOf(File.separator) + 1, value.length()));
                                    else downloadDoneView.setFileName(value);
                                    downloadDoneView.setVisible(true);
                                    PrefSettingsModel.getInstance().setShowDownloadBubble(true);
                                    toolBar.setMenuBubbleVisible(true);
                                    menuPopWindow.setDownloadBubble(true);
                                } else
                                    ToastHelper.show(activity, R.string.save_offline_page_failed);
                            }
                        });
                    }
                } else {
                    ToastHelper.show(activity, R.string.page_is_loading_please_try_again_later);
                }
            }
        }
    }

    public void setPrivateBrowsing(boolean isPrivate) {
        toolBar.updateTheme(isPrivate, PrefSettingsModel.getInstance().isNightMode());
        addressBar.setIsPrivateBrowsing(isPrivate);
    }

    /**
     * Flips the night-mode preference. priv is true exactly when night mode was just turned on.
     * Turning it off also clears the "switched from infobar" flag. Listeners get the new state
     * through PRIVATE_MODE_CHANGED after tabs and the window background are refreshed.
     */
    public void togglePrivateBrowsing() {
        boolean priv = false;
        if (PrefSettingsModel.getInstance().isNightMode()) {
            PrefSettingsModel.getInstance().saveNightMode(false);
            if (PrefSettingsModel.getInstance().isSwitchNightModeFromInfobar()) {
                PrefSettingsModel.getInstance().saveSwitchNightModeFromInfobar(false);
            }
        } else {
            PrefSettingsModel.getInstance().saveNightMode(true);
            priv = true;
        }
        if (infoBarController != null) infoBarController.refreshAllTabs();
        clearWindowBackground();
        NotificationService.getInstance().postEvent(NotificationService.PRIVATE_MODE_CHANGED, priv, null);
    }

    public void onTabPause(WebTab tab) {
        if (newsController != null && tab != null) newsController.onTabPause(tab);
    }

    /**
     * The full-screen tool is paused whatever pause is. Storage is suspended before the cookie
     * operation, and both happen only when CookieDbManager is supported.
     */
    public void pauseWebCore(boolean pause) {
        if (fullScreenStatus.isFullScreenEnabled()) {
            fullScreenTool.setPaused(true);
        }
        if (CookieDbManager.isSupported()) {
            BrowserEngine.getInstance().getCoreEnv().getStorage().suspend();
            CookieDbManager.getInstance(getContext2()).requestCookieOperation(pause);
        }
    }

    /**
     * Mirrors pauseWebCore: the full-screen tool is resumed, and incognito tips showing at resume
     * time are hidden.
     */
    public void onActivityResume() {
        if (fullScreenStatus.isFullScreenEnabled()) {
            fullScreenTool.setPaused(false);
        }
        if (PrefSettingsModel.getInstance().isIncognitoTipsShowing()) {
            PrefSettingsModel.getInstance().hideIncognitoTips();
        }
        toggleTabSwitch();
    }

    public void onTabResume(WebTab tab) {
        if (newsController != null && tab != null) newsController.onTabResume(tab);
    }

    /**
     * The pending deferredRunnable is removed before reposting, so at most one is queued. Repeated
     * calls keep pushing it to 1000 ms after the latest call.
     */
    @Override
    public void setSwitching(boolean refresh) {
        handler.removeCallbacks(deferredRunnable);
        handler.postDelayed(deferredRunnable, 1000);
        isDestroyed = refresh;
    }

    /**
     * addressBar must be non-null whenever a current tab exists.
     */
    public void refreshUrl() {
        if (tabController != null && tabController.getCurrentTab() != null) {
            tabController.getCurrentTab().switchUserAgent(addressBar.getUrl());
        }
    }

    public void onNewsPagePause(WebTab tab) {
        if (newsController != null && tab != null) newsController.onNewsPagePause(tab);
    }

    public void setSearchMode(boolean enabled) {
        if (bottomBarController != null) bottomBarController.setDragBlocked(enabled);
    }
    /**
     * clearPrivacyState runs only when the slide-in ends. Without fadeAnimator, nothing is
     * cleared.
     */
    public void startAnimationAndThen() {
        if (fadeAnimator != null) {
            fadeAnimator.slideIn(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    clearPrivacyState();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                }
            });
        }
    }



    public void onNewsPageResume(WebTab tab) {
        if (newsController != null && tab != null) {
            newsController.onNewsPageResume(tab);
        }
    }

    public void setPopupShown(boolean shown) {
        if (isAdShown != shown) isAdShown = shown;
    }

    public ADBlockViewController getAdBlockController() {
        return adBlockController;
    }

    /**
     * Full-screen holder for a custom view. It has a black background and consumes every touch, so
     * touches never reach the page beneath. In video mode a control panel is stacked over the
     * video. That panel exists only in video mode, so setVideoTitle must only be called there.
     */
    private static class VideoContainerLayout extends FrameLayout {
        MainController mainController;
        private VideoControllerPanel videoPanel;
        private boolean videoMode;

        public VideoContainerLayout(Context context, MainController mainController, boolean videoMode) {
            super(context);
            this.mainController = mainController;
            this.videoMode = videoMode;
            setBackgroundColor(context.getResources().getColor(R.color.black));
        }
        void addVideoView(View view) {
            addView(view, MATCH_PARENT_PARAMS);
            if (videoMode) {
                videoPanel = new VideoControllerPanel(getContext());
                addView(videoPanel, MATCH_PARENT_PARAMS);
                videoPanel.setVideoView(view);
            }
        }
        public void setVideoTitle(String title) {
            videoPanel.reportPlayTimeout(title);
        }
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            return true;
        }

        public boolean isVideoMode() {
            return videoMode;
        }

        void pauseVideo() {
            if(videoMode) videoPanel.release();
        }

        boolean isVideoPlaying() {
            return videoMode && videoPanel.consumeBackWhenLocked();
        }

        /**
         * In video mode, Back is consumed on both down and up. startTracking on down marks the
         * press as tracked for the matching up. On up, the custom view is hidden unless the panel
         * uses the press while locked. Every other key, and every key outside video mode, takes
         * the normal dispatch path.
         */
        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            if(videoMode && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                switch (event.getAction()) {
                    case KeyEvent.ACTION_DOWN:
                        event.startTracking();
                        break;
                    case KeyEvent.ACTION_UP:
                        if(!isVideoPlaying()) mainController.hideCustomView();
                        break;
                }
                return true;
            } else return super.dispatchKeyEvent(event);
        }
    }

    /**
     * Package broadcasts carry a "package:" data URI, so the filter needs that data scheme or it
     * would match nothing. unregister must use the same context as register, and it throws if the
     * receiver is not registered.
     */
    private class PackageReceiver extends BroadcastReceiver {

        void register(Context context) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_PACKAGE_ADDED);
            filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
            filter.addDataScheme("package");
            filter.addCategory("android.intent.category.DEFAULT");
            context.registerReceiver(this, filter); //register the broadcastReceiver
        }

        void unregister(Context context) {
            context.unregisterReceiver(this);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED) ||
                    intent.getAction().equals(Intent.ACTION_PACKAGE_CHANGED)) {
                Uri uri = intent.getData();
                // For data "package:a.b.c" the scheme-specific part is "a.b.c".
                final String packageName = uri.getSchemeSpecificPart();
                if (packageName != null && appController != null) {
                    // Scanning runs on its own thread because onReceive runs on the main thread
                    // and must return quickly.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            appController.scanApkFile(packageName);
                        }
                    }, "MConReceiveScan").start();
                }
            }
        }
    }
    public DownloadDoneView getDownloadDoneView() {
        return downloadDoneView;
    }
    @Override
    public void onScrollStopped() {
    }

    public HomePageController getTabUiController() {
        return bottomBarController;
    }

    public final AddressBar getAddressBar() {
        return addressBar;
    }

    /**
     * A ViewStub can be inflated only once. Afterwards it leaves the hierarchy and its id no
     * longer resolves, which is why a null stub is skipped and the bar is looked up by its own id.
     */
    public void initAddressBar2() {
        if (addressBar == null) {
            ViewStub viewStub = (ViewStub) rootView.findViewById(R.id.vs_address_bar);
            if (viewStub != null) {
                viewStub.inflate();
            }
            addressBar = (AddressBar) rootView.findViewById(R.id.common_addressbar);
            addressBar.setLogoLayout(rootView.findViewById(R.id.app_icon_title));
            addressBar.setPageState(PageState.HomePage, false);
            addressBar.setTabControl(tabController);

            // The top capture waits for the first layout, when the bar has a real size. It is
            // skipped in landscape or night mode.
            addressBar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (!OrientationHelper.getInstance().isLandscape(activity) && !PrefSettingsModel.getInstance().isNightMode()) {
                        HomeScreenShotLoadManager homeScreenShotLoadManager = HomeScreenShotLoadManager.getInstance();
                        Bitmap result = homeScreenShotLoadManager.captureView(addressBar);
                        homeScreenShotLoadManager.setTopBitmap(activity, result);
                    }
                    // The listener is removed on its first call whether or not it captured, so the
                    // capture happens at most once.
                    ApiCompatibilityUtils.removeOnGlobalLayoutListener(addressBar, this);
                }
            });

            if (bottomBarController != null) {
                bottomBarController.setAddressBar(addressBar);
            }

            if (homeView != null && homeView instanceof HomeCardView) {
                ((HomeCardView) homeView).setShowDownloadButtonTipsCountCallback();
            }
        }
    }

    public KTabController getTabController() {
        return tabController;
    }

    @Override
    public ViewGroup getMainContainer() {
        return contentContainer;
    }
    /**
     * Does nothing while the tab switcher shows or an input page already exists. onPageHide
     * removes the view and clears both fields, so the next call builds a fresh page.
     */
    @SuppressLint("InflateParams")
    public void showSearchInput() {
        if (isTabSwitchShowing()) return;
        if (smartInputPage == null) {
            dismissMenuPopWindow();
            final SmartSearchInputView searchInput = (SmartSearchInputView) LayoutInflater.from(getContext2()).inflate(R.layout.search_input_layout, null);
            smartInputPage = searchInput;
            searchInput.setOnPageStateChangedListener(new SmartInputPage.OnPageStateChangedListener() {
                @Override
                public void onPageShow() {
                    if (bottomBarController != null) bottomBarController.refreshHomeView();
                }

                @Override
                public void onPageUrlChanged(String url) {
                    if (addressBar != null)
                        addressBar.setAlpha(1);
                    updateDisplayUrl(url);
                    // commit writes synchronously, so the "user typed" flag is stored before the
                    // tab opens. MODE_MULTI_PROCESS lets other processes reread it.
                    getContext2().getSharedPreferences("is_user_type_to_search", Context.MODE_MULTI_PROCESS).edit().putBoolean("isUser", true).commit();
                    openTabWithEntry(new UrlEntity(url), 4, 0);
                }

                @Override
                public void onPageHide() {
                    rootView.removeView(searchInput);
                    smartSearchInputView = null;
                    smartInputPage = null;
                }
            });
            rootView.addView(searchInput, MATCH_PARENT_PARAMS);
            smartSearchInputView = searchInput;
        }
    }
    public void showFeedbackPopup() {
        VoiceSearchSupport.start(activity, 18);
    }

    public boolean isCurrentTabHome() {
        return tabController == null ? false : isHomeTab(tabController.getCurrentTab());
    }

    /**
     * Wraps an intent so onNewIntent can run later as a Runnable.
     */
    private class IntentRunnable implements Runnable {
        private Intent intent;

        IntentRunnable(Intent intent) {
            this.intent = intent;
        }

        @Override
        public void run() {
            onNewIntent(intent);
        }
    }

    /**
     * Option 0 clears private data. If the single "do not ask again" box (values[0]) is checked,
     * later prompts are switched off. Each branch reports its own window statistic.
     */
    class TabCleanDialog extends BaseDownloadDialog {
        public TabCleanDialog() {
            dialogType = 3;
            title = getString2(R.string.tab_clean_desc);
            options = new String[]{getString2(R.string.dialog_do_not_ask_again)};
            buttons = new String[]{getString2(R.string.dialog_btn_download), getString2(R.string.cancel)};
        }

        @Override
        public void prepare() {

        }

        @Override
        public void onResult(int which, String value) {

        }

        @Override
        public void onChecked(int which, boolean[] values) {
            if (which == 0) {
                clearPrivateData();
                if (values[0]) PrefSettingsModel.getInstance().setAskTabClean(false);
                WindowStats.reportWindow(2, 6, 2);
            } else {
                WindowStats.reportWindow(2, 3, 2);
            }
        }

        @Override
        public void onCancel2(DialogInterface dialog) {
        }
    }
}
