package com.drarivik.browser;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import com.armorfly.premium.R;
import com.cmcm.support.base.StringUtils;
import com.drarivik.browser.ad.AdWebViewHandler;
import com.drarivik.browser.content.widget.infobar.IncognitoInfoBarHelper;
import com.drarivik.browser.core.glue.KWebView;
import com.drarivik.browser.core.glue.TabRestoreGuard;
import com.drarivik.browser.core.glue.TabSaveScheduler;
import com.drarivik.browser.entity.UrlEntity;
import com.drarivik.browser.env.BrowserPrefs;
import com.drarivik.browser.gallery.GalleryOneImageView;
import com.drarivik.browser.home.data.HomeDataManager;
import com.drarivik.browser.home.view.HomeCardView;
import com.drarivik.browser.home.view.HomeViewBase;
import com.drarivik.browser.home.view.news.NewsController;
import com.drarivik.browser.model.impl.HistoryEntry;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.browser.peripheral_logic.frequently_visit_remind.FrequentlyVisitRemind;
import com.drarivik.browser.screen.FullScreenStatus;
import com.drarivik.browser.screen.controller.IActivityController;
import com.drarivik.browser.stats.CleanAnimationStats;
import com.drarivik.browser.tabswitch.MultiWindowController;
import com.drarivik.browser.tabswitch.TabSwitchManager;
import com.drarivik.browser.ui.BrowserMainView;
import com.drarivik.browser.ui.BrowserRootView;
import com.drarivik.browser.ui.PrivateBrowsingPanelController;
import com.drarivik.browser.ui.animation.ButtonAnimationController;
import com.drarivik.browser.ui.animation.ExitAnimationController;
import com.drarivik.browser.ui.animation.HWSwitchAnimation;
import com.drarivik.browser.ui.widget.ToolBar;
import com.drarivik.browser.utils.DeviceUtils2;
import com.drarivik.browser.utils.Logger;
import com.drarivik.browser.utils.VideoUtils;
import com.drarivik.browser.view.InterceptRelativeLayout;
import com.drarivik.browser.view.InterceptView;
import com.drarivik.browser.view.ParticleEffectView;
import com.drarivik.browser.view.controller.HomePageController;
import com.drarivik.browser.view.controller.SecurityPageController;
import com.drarivik.browser.view.download.WatchingVideoReminderView;
import com.drarivik.browser.view.fivestar.FiveStarView;
import com.drarivik.browser.view.impl.AddressBar;
import com.drarivik.browser.view.impl.FullScreenTool;
import com.drarivik.browser.view.impl.PageFindView;
import com.drarivik.browser.view.impl.SmartInputPage;
import com.drarivik.browser.view.impl.TabInfo;
import com.drarivik.browser.view.observable.ObservableScrollView;
import com.drarivik.browser.view.observable.ObservableScrollViewCallbacks;
import com.drarivik.debug.DebugLog;

import com.drarivik.download_refactor.handler.DownloadHandler;

import de.greenrobot.event.EventBus;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Vector;

import ks.cm.antivirus.privatebrowsing.adblock2.PBAdBlocker;
import ks.cm.antivirus.privatebrowsing.adblock.ResourceBlockChecker;
import ks.cm.antivirus.privatebrowsing.utils.Lazy;

/**
 * Coordinates the browser's main screen: tabs, home page, address bar, full-screen video, gallery
 * overlay and exit animation. activity, rootView, fullScreen and homeCardShown are static, so
 * every instance shares them.
 */
@SuppressLint("DefaultLocale")
public class MainController implements Command.Filter, KTabController.Delegate, KTabController.IKTabActionListener,
        FullScreenStatus.IFullScreenObserver, IActivityController, HWSwitchAnimation.Delegate,
        ObservableScrollViewCallbacks {

    private WebContextMenuHandler menuHandler;

    public static int HOME_STATE = 1;
    public static int MODE_NEWS = 2;
    /**
     * Last mode applied by setHomePageMode; the home card is rebuilt only when a different mode is
     * requested.
     */
    private static boolean fullScreen;
    private static BrowserRootView rootView;
    /**
     * One params instance shared by every overlay added to the root view.
     */
    private static final FrameLayout.LayoutParams MATCH_PARENT_PARAMS =
            new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
    private Handler handler;
    private InputMethodManager inputMethodManager;
    private static Activity activity;
    private SecurityPageController securityPageController;
    private Vector<HistoryEntry> tabEntries;
    FullScreenTool fullScreenTool;
    FullScreenStatus fullScreenStatus;
    private static boolean homeCardShown = false;

    private boolean flagAd;
    private boolean flagAo;
    private boolean isAdShown;

    private DownloadHandler downloadHandler;
    private KTabController tabController;
    private HomePageController bottomBarController;
    private AdWebViewHandler adController;
    private IncognitoInfoBarHelper infoBarController;
    private PageFindView pageFindView;
    private SmartInputPage smartInputPage;
    private boolean dataLoadingShown;

    public ToolBar toolBar;

    private FrameLayout menuContainer;

    public AddressBar addressBar;

    private MultiWindowController tabSwitchController;
    private ArrayList<Command.Filter> filters;
    private BrowserMainView browserMainView;

    private boolean webClientCacheEnabled;

    private boolean explicitLoadRequest;
    private boolean restoringStateOnReLaunch;
    private String lastUrl;
    private String lastUrl2;
    private TabSaveScheduler webViewGlue;
    private TabRestoreGuard webDataGlue;

    protected int currentTabIndex;

    private InterceptRelativeLayout interceptLayout;

    private View statusBarView;

    private InterceptView interceptView;

    private FrameLayout contentFrame;

    private HomeViewBase homeView;

    private RelativeLayout homeLayout;

    // 用于记录当前视频播放的信息
    private VideoContainerLayout customViewContainer;
    private WebChromeClient.CustomViewCallback customViewCallback;
    private View customView;
    private View customView2;
    private int savedOrientation;
    private long customViewStartTime;

    private String pendingUrl;
    private String pendingTitle;

    // for copy/paste
    private ClipboardManager clipboardManager;
    private ClipboardManager.OnPrimaryClipChangedListener clipboardListener;

    private View appIconTitleView;

    private ObservableScrollView scrollView;
    private View headerView;
    private View bottomView2;
    private int addressBarHeight;

    private boolean canHandleLinks;
    private boolean hasPressedBackOnce;
    private boolean fiveStarShown;
    private boolean dataCleanPending;

    private FiveStarView fiveStarView;
    private WatchingVideoReminderView videoReminderView;
    private FrequentlyVisitRemind frequentlyVisitRemind;

    private NewsController newsController;

    private final Lazy<PrivateBrowsingPanelController> lazyActionBar;
    private ButtonAnimationController animationController3;

    private final ExitAnimationController animationHelper;

    //Font Size
    private ChangePageFontSizeCallBack fontSizeCallback;

    private boolean finishing;

    private final ResourceBlockChecker    privateBrowsingController;

    private boolean isActive;

    private final PBAdBlocker adBlocker;
    private EventBus eventBus;
    private SmartInputPage galleryImageView;
    private int pendingTabAction;

    private boolean isDestroyed;

     /**
      * Shows one image over the root view. Empty URLs and any URL containing "baidu" or "google"
      * are ignored. A gallery that is already showing is reused and updated in place, so repeated
      * calls never stack views.
      */
     @SuppressLint("InflateParams")
    public void showGalleryImage(final String url, String title, int type) {

        if (!StringUtils.isEmpty(url)
                && !url.contains("baidu")
                && !url.contains("google")) {

            // Captured before the gallery can change orientation, so onBack can restore the
            // orientation and header height.
            final int originalOrientation = activity.getRequestedOrientation();
            final int barHeight = DeviceUtils2.getStatusBarHeight(activity);
            final GalleryOneImageView galleryView;

            if (galleryImageView != null) {
                galleryView = (GalleryOneImageView) galleryImageView;
            } else {
                galleryView = (GalleryOneImageView) LayoutInflater.from(getContext2()).inflate(R.layout.gallery_image_pager, null);
            }
            galleryView.setType(type);
            galleryView.setUrl(url, title);
            galleryView.setActivity(activity);
            galleryView.initialize(null);

            final GalleryOneImageView pagerView = galleryView;

            galleryView.setOnBackClickListener(new GalleryOneImageView.OnBackClickListener() {
                @Override
                public void onBack() {
                    Configuration config = activity.getResources().getConfiguration();

                    rootView.removeView(pagerView);
                    // Clearing this makes isGalleryShowing false and makes the next call inflate
                    // and add a fresh view.
                    galleryImageView = null;

                    activity.setRequestedOrientation(originalOrientation);
                    adjustHeaderHeight(config.orientation, barHeight);
                }
            });

            // Checked before the assignment below, so only a newly inflated view is added; a
            // reused one is already attached.
            if (galleryImageView == null) {
                rootView.addView(galleryView, MATCH_PARENT_PARAMS);
            }
            galleryImageView = galleryView;
        }
    }


    /**
     * With actionMenu set, the URL is ignored and only the menu is hidden.
     */
    public void loadUrl(String url, boolean actionMenu) {
        if (actionMenu) {
            setMenuVisible(false);
        } else {
            UrlEntity entity = new UrlEntity(url);
            openTabWithEntry(entity, Integer.MIN_VALUE, 0);
        }
    }

    /**
     * Does nothing before the root view exists, or when the mode is unchanged. Otherwise it tears
     * down the news controller and the old home view, inflates a fresh card, and rewires the
     * bottom bar controller before notifying the engine.
     */
    public void setHomePageMode(boolean fullScreen) {
        if (rootView == null) {
            return;
        }

        if (fullScreen != MainController.fullScreen) {
            if (newsController != null && homeCardShown) {
                newsController.onDestroy();
                updateToolBarState();
            }
            if (homeLayout == null) {
                homeLayout = (RelativeLayout) rootView.findViewById(R.id.home);
            }
            // Cleared first so the home layout never holds more than one card.
            if (homeLayout.getChildCount() > 0) {
                homeLayout.removeAllViews();
            }

            if (homeView != null) {
                homeView.onDestroy();
            }

            homeView = (HomeCardView) getActivity().getLayoutInflater().inflate(
                    R.layout.view_home_card, null);
            homeLayout.addView(homeView.getRootView(), 0);

            bottomBarController.setContainerLayout(contentFrame);
            bottomBarController.setHomeView(homeView);
            bottomBarController.setInterceptLayout(interceptLayout);
            bottomBarController.setInterceptView(interceptView);
            // The mode is recorded only after rebuilding; a repeat call with the same value is
            // then skipped.
            MainController.fullScreen = fullScreen;

            BrowserEngine.getInstance().notifyHomeData();
            BrowserEngine.getInstance().markReady();
        }

    }

    /**
     * BACK and MENU are consumed, and startTracking lets the platform deliver long-press and
     * key-up for them. BACK first resets the saved video download info to empty strings. Other
     * keys fall through to default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                VideoUtils.saveVideoDownloadInfo(getContext2(), "", "");
                event.startTracking();
                return true;
            case KeyEvent.KEYCODE_MENU: {
                event.startTracking();
                return true;
            }
        }
        return false;
    }

    /**
     * Never intercepts a command. Its only effect is closing a visible find bar. args[1], when
     * present, must be a Boolean; false keeps the find bar open. With fewer than two args it
     * defaults to true.
     */
    @Override
    public boolean shouldIntercept(int cmd, Object... args) {
        boolean refresh = true;
        if (args != null && args.length > 1) {
            refresh = (Boolean) args[1];
        }
        if (isPageFindVisible() && refresh) {
            dismissFindView();
        }

        return false;
    }

    public boolean launchIntent(Intent intent, int requestCode) {
        return activity.startActivityIfNeeded(intent, requestCode);
    }

    /**
     * Key events are consumed only after destruction.
     */
    @Override
    public boolean onKeyDownEvent(KeyEvent event) {
        return isDestroyed;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return menuHandler.shouldCreateMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return menuHandler.shouldSelectMenuItem(item);
    }

    /**
     * Measures the panel with UNSPECIFIED specs so its natural height is known even before layout.
     * A touch below the panel's bottom edge plus an offset dismisses it: a panel at screen top
     * gets a third of its height added, otherwise 20 px. Example: height 300 at y=0 gives a
     * threshold of 100+300=400; at y=50 it gives 70+300=370. Touches are consumed while destroyed
     * or inactive.
     */
    @Override
    public boolean onTouchEvent2(MotionEvent event) {
        // Hide the window when touched below that window location.
        if (lazyActionBar != null && lazyActionBar.get() != null) {
            View panelView = lazyActionBar.get().getPanelView();
            if (panelView != null) {
                panelView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                int height = panelView.getMeasuredHeight();
                if (height != 0) {
                    int[] location = new int[2];
                    panelView.getLocationOnScreen(location);
                    if (location[1] == 0) {
                        location[1] += height / 3;
                    } else {
                        location[1] += 20;
                    }
                    if (event.getY() >= location[1] + height) {
                        if (DebugLog.enabled) {
                            DebugLog.log("MainController", "Dismiss the window touch Y:" + event.getY()
                                    + " Height is:" + height + " location y is:" + location[1]);
                        }
                        lazyActionBar.get().notifyNavigationScroll(0);
                    }
                }
            }
        }
        if (isDestroyed) {
            return true;
        }
        if (!isActive) {
            return true;
        }
        // Any touch resets the back-press flag, so the next back press counts as the first one
        // again.
        hasPressedBackOnce = false;
        return false;
    }


    /**
     * Removes the loading view even when hdm is null. Tab entries are replaced only for non-null
     * data. Returns false while there is no home controller.
     */
    public boolean setHomeData(HomeDataManager hdm) {
        removeDataLoadingView();
        if (hdm != null) {
            tabEntries = hdm.getModelItems();
        }
        return bottomBarController != null ? bottomBarController.setHomeData(hdm) : false;
    }

    /**
     * Always returns true; the home controller is updated only when it exists.
     */
    public boolean setTabItems(Vector<HistoryEntry> tabEntryList) {
        tabEntries = tabEntryList;
        if (bottomBarController != null) {
            bottomBarController.updateHistory(tabEntryList);
        }
        return true;
    }

    public void showAdBlockHint() {
        if (browserMainView != null) {
            infoBarController.showNightModeTip(activity, browserMainView);
            BrowserPrefs.menuBarEnabled = true;
        }
    }

    /**
     * A ViewStub's id no longer resolves once inflated, so repeat calls skip inflation and only
     * rebind views. Inflating before the lookups puts the stub content in the hierarchy first.
     */
    public void initExitAnimationViews() {
        ViewStub hkStub = (ViewStub) rootView.findViewById(R.id.hk_text_view);
        if (hkStub != null) {
            hkStub.inflate();
        }

        View hkTextView = rootView.findViewById(R.id.hk_text_layout);
        animationHelper.setOverlayView(hkTextView);

        ViewStub animationViewBackground = (ViewStub) rootView.findViewById(
                R.id.exitAnimationBackgroundView);
        if (animationViewBackground != null) {
            animationViewBackground.inflate();
        }

        View browserMainView = rootView.findViewById(R.id.browser_main_view);
        animationHelper.setContentView(browserMainView);

        View exitAnimaLayout = rootView.findViewById(R.id.exit_animation_layout);
        animationHelper.setHintView(exitAnimaLayout);

        View exitAnimationBgLayout = rootView.findViewById(R.id.exit_animation_bg_layout);
        animationHelper.setHeaderView(exitAnimationBgLayout);

        View exitAnimationItemLayout = rootView.findViewById(R.id.exit_animation_item_set_layout);
        animationHelper.setItemView(exitAnimationItemLayout);

        ParticleEffectView particleView = (ParticleEffectView) rootView.findViewById(
                R.id.particleEffectView);
        animationHelper.setParticleView(particleView);

        View broom_container = rootView.findViewById(R.id.icon_broom_view);
        animationHelper.setPanelView(broom_container);

        ImageView broomCoverView = (ImageView) rootView.findViewById(R.id.icon_scrap);
        animationHelper.setIconView(broomCoverView);
    }

    /**
     * All four flags are read before any clearing, so one clear step cannot change what the later
     * steps see.
     */
    public void applyPendingSettings() {
        PrefSettingsModel prefSettingsModel = PrefSettingsModel.getInstance();
        boolean clearAllData = prefSettingsModel.shouldClearAllData();
        boolean clearWebViewCache = prefSettingsModel.shouldClearWebViewCache();
        boolean clearWebData = prefSettingsModel.shouldClearWebData();
        boolean clearHttpAuthCache = prefSettingsModel.shouldClearHttpAuthCache();

        if (clearAllData) {
            prefSettingsModel.clearAllData();
        }
        if (clearWebViewCache) {
            prefSettingsModel.clearWebViewCache();
        }
        // The web-data flag also clears saved passwords.
        if (clearWebData) {
            prefSettingsModel.clearPasswords();
            prefSettingsModel.clearWebData();
        }
        // The HTTP-auth flag clears cookies.
        if (clearHttpAuthCache) {
            prefSettingsModel.clearCookies();
        }

    }

    @Override
    public AdWebViewHandler getAdPanel() {
        return adController;
    }

    public EventBus getEventBus() {
        return eventBus;
    }

    /**
     * Null when there is no tab controller, current tab or KWebView.
     */
    public WebView getWebView2() {
        if (tabController != null) {
            WebTab webTab = tabController.getCurrentTab();
            if (webTab != null) {
                KWebView webView = webTab.getCurrentWebView();
                if (webView != null) {
                    return webView.getWebView();
                }
            }
        }

        return null;
    }

    /**
     * Does nothing without a current tab. The tab is reset only in onAnimationEnd, so the page
     * stays under the clean animation until it finishes. The address bar entry is reset right
     * away.
     */
    public void clearPrivateData() {
        final WebTab tab = tabController.getCurrentTab();
        if (tab != null) {
            CharSequence msg = getActivity().getResources().getText(
                    R.string.pb_toast_data_cleaned_hint);
            String showText = msg.toString();
            AnimatorListenerAdapter listener = new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    tabController.resetTabToHome(tab);
                    tabController.rebindTab(tab);
                    showHomePage(false, false);

                    // Pending title and URL are cleared only after the tab has been reset to home.
                    pendingTitle = "";
                    pendingUrl = "";

                    animationHelper.dismissViews();
                }
            };

            animationHelper.showWithMessage(listener, showText);

            if (addressBar != null) {
                addressBar.refreshRemoteImages();
                if (addressBar.getTabMap().get(tab) != null) {
                    ((TabInfo) addressBar.getTabMap().get(tab)).update(new TabInfo(false, false, "", "", 0L, ""));
                    addressBar.updateDownloadLayout(tab, 2);
                }
            }
            CleanAnimationStats.reportCleanAnimation(1);
        }
    }

    public ResourceBlockChecker getPrivateBrowsingManager() {
        return privateBrowsingController;
    }

    /**
     * True only when both the ad flag and the new-function tip setting are set.
     */
    public boolean isPrivateModeEnabled() {
        return isAdShown && PrefSettingsModel.getInstance().isSettingNewfuncTip();
    }

    /**
     * Filters load only when the status is 0; any other status leaves the blocker alone.
     */
    public void handleAdBlockerState() {
        switch (adBlocker.getLoadingStatus()) {
            case 0:
                adBlocker.loadFilters(true);
                break;
            default:
                break;
        }
    }

    /**
     * Debug-only helper. The property gives seconds between page loads, stored in ms. Example: "5"
     * schedules URLs at 0, 5000 and 10000 ms. An unset or unparsable value keeps the previous
     * interval, which starts at 0, so all URLs go out at once.
     */
    public void loadTestingWebs() {
        if (DebugLog.enabled) {
            final String key = "debug.armorfly.test_web_time";
            String value = android.os.a.a_2.a(key, "");
            if (value != null && value != "") {
                try {
                    pendingTabAction = Integer.parseInt(value) * 1000;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        Log.d("TEST_WEB", "**** loadTestingWebs ****");
        ArrayList<String> webURLs = new ArrayList<String>();
        try {
            // One URL per line, read from a file named after the package in external storage.
            // Without the file, nothing is scheduled.
            File adBlockTestWebListFile = new File(Environment.getExternalStorageDirectory(), KApplication.getInstance().getPackageName() + "/adblock_test_web_list");
            if ((adBlockTestWebListFile == null) || (!adBlockTestWebListFile.exists())) {
                DebugLog.log("TEST_WEB", "No test web list file");
                return;
            }

            DebugLog.log("TEST_WEB", "Load test web list file");
            FileInputStream webListFileInputStream = new FileInputStream(adBlockTestWebListFile);
            StringBuilder builder = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(webListFileInputStream, "UTF-8"));
            while (true) {
                String line = reader.readLine();
                if (line != null) {
                    webURLs.add(line);
                } else {
                    break;
                }
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Drops pending messages 101 first, so a rerun replaces the old schedule instead of adding
        // to it.
        handler.removeMessages(101);
        // Despite its name, this is the running delay in ms for the next queued URL.
        int BIGGEST_DOWNLOADFILE_INDEX = 0;
        for (int i = 0; i < webURLs.size(); i++) {
            String currentTestWebURL = webURLs.get(i);
            DebugLog.log("TEST_WEB", "request test web url:" + currentTestWebURL);
            handler.sendMessageDelayed(handler.obtainMessage(101, 0, 0, currentTestWebURL), BIGGEST_DOWNLOADFILE_INDEX);
            BIGGEST_DOWNLOADFILE_INDEX += pendingTabAction;
        }
    }

    public boolean isGalleryShowing() {
        return galleryImageView != null;
    }

    public FiveStarView getFiveStarView() {
        return fiveStarView;
    }

    /**
     * The stub is inflated on the first call only, and views are wired only once, when
     * fiveStarView is first created.
     */
    public FiveStarView ensureFiveStarView() {
        ViewStub votePopWindowStub = (ViewStub) rootView.findViewById(R.id.five_star_layout);
        if (votePopWindowStub != null) {
            votePopWindowStub.inflate();
        }
        if (fiveStarView == null) {
            fiveStarView = new FiveStarView(this);

            View promptView = rootView.findViewById(R.id.five_star_container);
            View closeView = rootView.findViewById(R.id.five_star_view);
            View containerView = rootView.findViewById(R.id.five_star_close_view);
            Button goButton = (Button) rootView.findViewById(R.id.five_star_go_btn_view);
            Button feedbackButton = (Button) rootView.findViewById(
                    R.id.five_star_send_feedback_btn_view);
            fiveStarView.setPromptView(promptView);
            fiveStarView.setCloseView(closeView);
            fiveStarView.setContainerView(containerView);
            fiveStarView.setGoButton(goButton);
            fiveStarView.setFeedbackButton(feedbackButton);
        }
        return fiveStarView;
    }

    public WatchingVideoReminderView getWatchingVideoReminderView() {
        return videoReminderView;
    }

    public void refreshHomeView() {
        if (bottomBarController != null) {
            bottomBarController.enableQuickAccess();
        }
    }

    public void updateSecurityIcon() {
        WebTab webTab = tabController.getCurrentTab();
        if (addressBar != null && webTab != null) {
            addressBar.setSecurityIcon(webTab.getSecurityInfo().getLevel());
            fullScreenTool.setSecurityIcon(webTab.getSecurityInfo().getLevel());
        }
    }

    /**
     * No-op without a custom view. Play time is checked while the container is still in video
     * mode, before pausing. Full screen is left before the container is detached and the callback
     * is told.
     */
    public void hideCustomView() {
        if (customView != null) {
            tabController.getCurrentWebView().getWebViewContainer().setVisibility(View.VISIBLE);
            tabSwitchController.setVisible(true);

            if (customViewContainer.isVideoMode()) {
                checkVideoPlayTime();
            }

            customViewContainer.pauseVideo();

            if (fullScreenStatus.isFullScreenEnabled()) {
                fullScreenStatus.toggleFullScreen();
            } else {
                setFullScreen(false);
            }

            FrameLayout decormWindowView = (FrameLayout) activity.getWindow().getDecorView();
            try {
                decormWindowView.removeView(customViewContainer);

                customViewCallback.onCustomViewHidden();
            } catch (Exception e) {
                Logger.error("MainController", "hideCustomView onCustomViewHidden exception");
            } finally {
                customViewCallback = null;
                customViewContainer = null;
                customView = null;
            }

            // Restores the orientation held in savedOrientation, after the container has been
            // detached.
            activity.setRequestedOrientation(savedOrientation);
        }
    }

    /**
     * Inflated once and reused on later calls.
     */
    @SuppressLint("InflateParams")
    public View getVideoLoadingView() {
        if (customView2 == null) {
            customView2 = LayoutInflater.from(getContext2()).inflate(
                    R.layout.video_loading_progress, null);
        }
        return customView2;
    }

    public void dismissSmartInput() {
        if (smartInputPage != null) {
            smartInputPage.show();
        }
    }

    /**
     * False when there is no activity.
     */
    public boolean isIntentHandled() {
        if (activity == null) {
            return false;
        }
        Intent intent = activity.getIntent();
        if (isForeignViewIntent(intent)) {
            return true;
        }
        return false;
    }

    public ToolBar getToolBar() {
        return toolBar;
    }

    public boolean isTabSwitchShowing() {
        return tabSwitchController != null ? tabSwitchController.isAnimating() : false;
    }

    public boolean hasSmartInputPage() {
        return smartInputPage != null;
    }

    /**
     * The ad scroll view is hidden when there is no tab or the tab is home.
     */
    public void exitTabSwitch() {
        setPanelsVisibility(true, true);
        tabSwitchController.setBackAction();
        final WebTab tab = tabController.getCurrentTab();
        boolean hideScrollView = tab == null || tab.isHomeOrLastHome();
        if (adController != null)
            adController.setScrollViewVisibility(hideScrollView ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Locks the current orientation. Reverse variants are chosen when the display is rotated 180
     * or 270. Example: landscape with ROTATION_270 requests REVERSE_LANDSCAPE. An orientation that
     * is neither portrait nor landscape leaves the request unchanged.
     */
    public void updateScreenOrientation() {
        int currentOrientation = activity.getResources().getConfiguration().orientation;
        int displayRotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        if (android.os.Build.VERSION.SDK_INT <= 8) {
        }

        if (displayRotation == Surface.ROTATION_0 || displayRotation == Surface.ROTATION_90) {
            if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
         }
        else if (displayRotation == Surface.ROTATION_180
                || displayRotation == Surface.ROTATION_270) {

                if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                } else if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                }

        }
    }

    /**
     * Undoes the lock set by updateScreenOrientation.
     */
    public void resetOrientation() {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /**
     * Runs pending runnables before refreshing the toolbar and unlocking orientation. The
     * full-screen tool is reshown only when full screen is on.
     */
    public void resetViewState() {

        if (bottomBarController != null) {
            bottomBarController.refreshWeatherTips();
        }

        runPendingRunnable();

        updateToolBarState();

        resetOrientation();

        showPrivacyTip();

        if (fullScreenStatus.isFullScreenEnabled()) {
            fullScreenTool.setVisible(true);
        }
    }

    /**
     * Builds the home controller first if needed. The current tab is reset to home and kept, not
     * removed. Returns that tab, or null without one.
     */
    public WebTab closeCurrentTab() {
        ensureHomeView();
        MultiWindowController.isIncognito();
        WebTab webTab = tabController.getCurrentTab();
        if (webTab != null) {
            WebTab parent = tabController.getCurrentTab();
            tabController.resetTabToHome(webTab);
            boolean needAttach = parent != null ? parent.isHomeOrLastHome() : false;
            if (needAttach) {
                attachViewController(parent);
            }
            tabController.selectTab(webTab);
            showTab(webTab);
            bottomBarController.restoreState(null);
            showHomePage(false, true);

            return webTab;
        }

        return null;
    }

    public DownloadHandler getDownloadHandler() {
        return downloadHandler;
    }

    /**
     * Closing the find bar also leaves full screen.
     */
    public void dismissFindView() {
        if (pageFindView != null) {
            pageFindView.dismiss();
            getFullScreenStatus().setFullScreen(false);
        }
    }

    @Override
    public void onFullScreenExited() {
    }

    @Override
    public void onFullScreenEntered() {
    }

    public final FullScreenStatus getFullScreenStatus() {
        return fullScreenStatus;
    }

    public final void refreshFullScreen() {
        fullScreenStatus.onHomePageTouch();
    }

    public final Bitmap captureTabSwitchBitmap() {
        return TabSwitchManager.getInstance().getSnapshot();
    }

    public boolean isTouchLocked() {
        return isDestroyed;
    }

    @Override
    public View getOverlayView() {
        return bottomBarController != null ? bottomBarController.getContainerLayout() : contentFrame;
    }

    /**
     * Builds the home controller lazily on first need.
     */
    public void ensureHomeView() {
        if (bottomBarController == null) {
            initViewController();
        }
    }

    public HomePageController getHomeView() {
        return bottomBarController;
    }

    /**
     * Shown at most once: in incognito, while pending, and before the pref records it. Both flags
     * are then updated.
     */
    public void showPrivacyTip() {
        if (MultiWindowController.isIncognito() && !PrefSettingsModel.getInstance().isIncognitoInfobarShown() && infoBarController.isPending()) {
            infoBarController.showIncognitoPopup(getContext2(), browserMainView);
            infoBarController.setPending(false);
            PrefSettingsModel.getInstance().markIncognitoInfobarShown();
        }
    }

    /**
     * Uses the news screenshot when the news controller owns the current, non-home tab. Otherwise
     * it uses the home screenshot, or null without a home controller.
     */
    @Override
    public Bitmap getPlaceholder() {
        WebTab tab = tabController.getCurrentTab();
        if (tab != null
                && newsController != null
                && newsController.getNewsContainer() != null
                && newsController.getTab() == tab
                && !newsController.isHomePage(tab)) {
            return newsController.getNewsContainer().getScreenshotWithoutScroll();
        }
        return bottomBarController != null ? bottomBarController.captureScreenshot() : null;
    }

    @Override
    public void setOffsetY(float translationY) {
        if (bottomBarController != null) {
            bottomBarController.setHomeTranslationY(translationY);
        }
    }

    // Handles the given intent when run.
    private class IntentRunnable implements Runnable {
        private Intent intent;

        IntentRunnable(Intent intent) {
            this.intent = intent;
        }

        @Override
        public void run() {
            MainController.this.handleIntent(intent);
        }
    }

    /**
     * mode lives on each enum constant, so one value is shared by every user of that constant. It
     * defaults to NORMAL.
     */
    public static enum PageState {
        None, HomePage, WebPage, Address, Search;

        private MenuType mode = MenuType.NORMAL;

        public MenuType getMode() {
            return mode;
        }

        public void setMode(MenuType mode) {
            this.mode = mode;
        }
    }
}
