package com.drarivik.browser;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.appsflyer.AppsFlyerLib;
import com.armorfly.premium.R;
import com.drarivik.browser.ad.AdWebViewHandler;
import com.drarivik.browser.ad.MyNestedScrollView;
import com.drarivik.browser.core.glue.NightModeInjector;
import com.drarivik.browser.env.AppEnvUtils;
import com.drarivik.browser.env.BrowserPrefs;
import com.drarivik.browser.env.LanguageCountry;
import com.drarivik.browser.gallery.GalleryOneImageView;
import com.drarivik.browser.home.HomeScreenShotLoadManager;
import com.drarivik.browser.model.impl.HistoryEntry;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.browser.model.impl.manager.UserBehaviorLogManager;
import com.drarivik.browser.peripheral_logic.frequently_visit_remind.FrequentlyVisitRemind;
import com.drarivik.browser.push.PushRegistrar;
import com.drarivik.browser.screen.BrowserActivity;
import com.drarivik.browser.screen.FullScreenStatus;
import com.drarivik.browser.screen.controller.IActivityController;
import com.drarivik.browser.stats.BrowsingMenuStats;
import com.drarivik.browser.stats.GalleryModeStats;
import com.drarivik.browser.stats.WindowStats;
import com.drarivik.browser.tabswitch.MultiWindowController;
import com.drarivik.browser.task.ScanTaskRunner;
import com.drarivik.browser.ui.BrowserMainView;
import com.drarivik.browser.ui.BrowserRootView;
import com.drarivik.browser.ui.KAndroidWebViewHolder;
import com.drarivik.browser.ui.SlidingMenuPrimaryChecker;
import com.drarivik.browser.ui.SlidingMenuSecondaryChecker;
import com.drarivik.browser.ui.SlidingMenuSpec;
import com.drarivik.browser.ui.animation.AnimationConfig;
import com.drarivik.browser.ui.animation.ButtonAnimationController;
import com.drarivik.browser.ui.animation.HWSwitchAnimation;
import com.drarivik.browser.ui.animation.LockAnimationController;
import com.drarivik.browser.ui.widget.ToolBar;
import com.drarivik.browser.ui.widget.ToolBarCallback;
import com.drarivik.browser.utils.AppRuntimeUtils;
import com.drarivik.browser.utils.DeviceUtils2;
import com.drarivik.browser.utils.Logger;
import com.drarivik.browser.utils.OrientationHelper;
import com.drarivik.browser.utils.ScreenMetrics;
import com.drarivik.browser.view.CompoundDrawableTextView;
import com.drarivik.browser.view.InterceptRelativeLayout;
import com.drarivik.browser.view.InterceptView;
import com.drarivik.browser.view.controller.HomePageController;
import com.drarivik.browser.view.download.DownloadDoneView;
import com.drarivik.browser.view.download.WatchingVideoReminderView;
import com.drarivik.browser.view.fivestar.FiveStarView;
import com.drarivik.browser.view.impl.AddressBar;
import com.drarivik.browser.view.impl.FullScreenTool;
import com.drarivik.browser.view.impl.KMenuPopWindow;
import com.drarivik.browser.view.impl.PageFindView;
import com.drarivik.browser.view.impl.SmartInputPage;
import com.drarivik.browser.view.impl.SmartSearchInputView;
import com.drarivik.browser.view.observable.ObservableScrollView;
import com.drarivik.browser.view.observable.ObservableScrollViewCallbacks;
import com.drarivik.browser.view.observable.ScrollViewUtils;
import com.drarivik.browser.widget.VoiceSearchSupport;
import com.drarivik.download_refactor.dialog.BaseDownloadDialog;
import com.drarivik.toolkit.ToolkitActivity;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;
import ks.cm.antivirus.privatebrowsing.deviceapi.PermissionWarnViewCtrlNew;
import ks.cm.antivirus.privatebrowsing.titlebar.shopping.ShoppingUrlListener;

import org.chromium.base.ApiCompatibilityUtils;

/**
 * 浏览器操作主控制器
 */
@SuppressLint("DefaultLocale")
public class MainController  implements
        Command.Filter,
        KTabController.Delegate,
        KTabController.IKTabActionListener, FullScreenStatus.IFullScreenObserver,
        IActivityController, HWSwitchAnimation.Delegate, ObservableScrollViewCallbacks {

    public static int HOME_STATE = 1;
    public static int MODE_NEWS = 2;
    /**
     * These three fields are static, so every MainController instance shares one root view, one
     * content container and one activity.
     */
    private static BrowserRootView rootView;
    private static ViewGroup contentContainer;
    private static Activity activity;
    protected int currentTabIndex;
    public AddressBar addressBar;
    public KMenuPopWindow menuPopWindow;
    public ToolBar toolBar;
    private InterceptRelativeLayout interceptLayout;
    private FrameLayout contentFrame;
    private InterceptView interceptView;
    private RelativeLayout homeLayout;
    private ArrayList<Command.Filter> filters;
    private HomePageController bottomBarController;
    private SmartInputPage smartInputPage;
    private SmartInputPage galleryImageView;
    FullScreenStatus fullScreenStatus;
    private View actionBarBackground;
    private CompoundDrawableTextView addressBarText;
    private InputMethodManager inputMethodManager;
    private View leftView;
    private View bottomView;
    private View bottomBarView;
    private View statusBarView;
    private View bottomView2;

    private FrameLayout menuContainer;
    private MultiWindowController tabSwitchController;
    FullScreenTool fullScreenTool;
    private LockAnimationController fadeAnimator;
    private ADBlockViewController adBlockController;
    private PermissionWarnViewCtrlNew permissionWarnController;
    private DownloadDoneView downloadDoneView;
    private WatchingVideoReminderView videoReminderView;
    private FiveStarView fiveStarView;

    // 全屏相关View
    private VideoContainerLayout customViewContainer;
    private View customView;
    private WebChromeClient.CustomViewCallback customViewCallback;

    private HWSwitchAnimation switchAnimation;
    private Handler handler;
    private Vector<HistoryEntry> historyItems;
    private SmartSearchInputView smartSearchInputView;
    private KTabController tabController;
    Runnable delayedTask;

    private int actionBarHeight;
    private int fullScreenState;

    private boolean isFullScreen;
    private boolean isDestroyed;
    private boolean canHandleLinks;

    private boolean dataLoadingShown;

    /**
     * Enum constants are singletons, so setMode on a constant changes the mode seen by every
     * holder of that constant, not just the caller.
     */
    public enum PageState {
        None, HomePage, WebPage, Address, Search;

        private MenuType mode = MenuType.NORMAL;

        public MenuType getMode() {
            return mode;
        }

        public void setMode(MenuType mode) {
            this.mode = mode;
        }

    }

    /**
     * Both entries share the same title string and differ only in their sliding-menu spec.
     */
    public enum MenuType {
        NORMAL (R.string.inputorsearch, new SlidingMenuPrimaryChecker()),
        NEWS (R.string.inputorsearch, new SlidingMenuSecondaryChecker());

        String title = null;
        SlidingMenuSpec menuSpec = null;

        MenuType(int titleId, SlidingMenuSpec menuSpec) {
            // The title is resolved once, when the enum class is first initialised, so
            // KApplication must already be available then, and a later locale change does not
            // update it.
            this.title = KApplication.getInstance().getResources().getString(titleId);
            this.menuSpec = menuSpec;
        }

        public SlidingMenuSpec getMenuSpec() {
            return this.menuSpec;
        }
    }

    private int openUrlSource;
    private int[] tempLocation;
    private boolean flagAd;
    private AdWebViewHandler adController;
    private boolean fromRestore;
    private FrequentlyVisitRemind frequentlyVisitRemind;
    private boolean isAddressTrend;

    private boolean scrollViewReady;
    private float scrollRatio;
    private ObservableScrollView scrollView;
    private View headerView;
    private int addressBarHeight;
    private View appIconTitleView;
    private AnimationConfig animationController2;
    private boolean firstRunDone;
    private boolean fiveStarShown;
    private ShoppingUrlListener shoppingController;
    private boolean cleanExitRequested;
    private PageFindView pageFindView;
    private boolean hasPressedBackOnce;
    private boolean finishing;
    private String lastUrl;
    private BrowserMainView browserMainView;
    private boolean iconsDirInited;
    private ButtonAnimationController animationController3;

    /**
     * The dialog has one checkbox option ("do not ask again") and two buttons, so checked holds a
     * single entry.
     */
    class TabCleanDialog extends BaseDownloadDialog {

        public TabCleanDialog() {
            this.dialogType = 3;
            this.title = getString2(R.string.tab_clean_desc);
            this.options = new String[]{getString2(R.string.dialog_do_not_ask_again)};
            this.buttons = new String[]{getString2(R.string.dialog_btn_download),
                    getString2(R.string.cancel)};
        }

        @Override
        public void onResult(int index, String text) {
        }

        @Override
        public void onCancel2(DialogInterface dialog) {
        }

        @Override
        public void prepare() {
        }

        @Override
        public void onChecked(int which, boolean[] checked) {
            // Index 0 is the first button: it clears private data and, if the checkbox is ticked,
            // turns the prompt off for good. Any other button only reports stats.
            if (which == 0) {
                MainController.this.clearPrivateData();
                if (checked[0]) {
                    PrefSettingsModel.getInstance().saveTabCleanPrompt(false);
                }
                WindowStats.reportWindow(2, 6, 2);
            } else {
                WindowStats.reportWindow(2, 3, 2);
            }
        }

    }

    /**
     * Builds the main screen. activity, rootView, fullScreenTool, tabController and
     * frequentlyVisitRemind must be set before this runs. The layout is inflated first so that
     * every findViewById below can find its view.
     */
    private void initMainView() {

        // generate all the views
        activity.getLayoutInflater().inflate(R.layout.browser_mainview_content,
                rootView, true);
        browserMainView =
                (BrowserMainView) rootView.findViewById(R.id.browser_main_view);
        contentFrame = (FrameLayout) rootView.findViewById(R.id.browser_home);
        fullScreenTool.init();

        toolBar = (ToolBar) rootView.findViewById(R.id.tool_bar);
        toolBar.initViews();
        // With saved tabs and the multi-window button visible, the restored count is shown only if
        // it is positive; a zero or negative count leaves the toolbar's current value. In every
        // other case the count is 1.
        if (BrowserPrefs.hasSavedTabs() && isMultiWindowVisible()) {
            int tabCount = BrowserPrefs.getRestoreTabCount();
            if (tabCount > 0) {
                toolBar.setMultiWindowCount(tabCount);
            }
        } else {
            toolBar.setMultiWindowCount(1);
        }

        actionBarBackground = browserMainView.findViewById(R.id.action_bar_background);
        // The background spans the full screen width, with its height taken from actionBarHeight.
        actionBarBackground.setLayoutParams(
                new FrameLayout.LayoutParams(ScreenMetrics.getScreenWidth((Context) activity),
                        actionBarHeight));

        initAddressBar();

        menuContainer = (FrameLayout) rootView.findViewById(R.id.menu_view);

        ToolBarCallback toolBarCallback = new ToolBarCallback();
        toolBarCallback.setController(this);
        toolBar.setToolBarNavigateListener(toolBarCallback);

        // Runs on the first layout pass only, because the listener removes itself at the end. The
        // toolbar is captured only in portrait with night mode off.
        toolBar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (!OrientationHelper.getInstance().isLandscape(activity)) {
                    // Get night mode setting from settings
                    boolean isNightMode = PrefSettingsModel.getInstance().isNightMode();
                    if (!isNightMode) {
                        Bitmap bitmap =
                                HomeScreenShotLoadManager.getInstance().captureView(toolBar);
                        //Toolbar截图
                        HomeScreenShotLoadManager.getInstance()
                                .setBottomBitmap(activity, bitmap);
                    }
                }
                // The listener is removed outside the branches so it goes away even when no
                // capture is taken.
                ApiCompatibilityUtils.removeOnGlobalLayoutListener(toolBar, this);
            }
        });

        contentContainer = (KAndroidWebViewHolder) rootView.findViewById(R.id.webviewholder);

        LinearLayout.LayoutParams contentContainerLP =
                (LinearLayout.LayoutParams) contentContainer.getLayoutParams();
                //To modify the height of home screen with trending searches
        int topBarHeight = (int) activity.getResources().getDimension(
                AppRuntimeUtils.hasEnoughTrendingSearches() && PrefSettingsModel.getInstance().isAddressTrendEnabled()
                        ? R.dimen.address_plus_trend_height : R.dimen.address_height);
        int bottomBarHeight = (int) activity.getResources().getDimension(R.dimen.homepage_toolbar_height);
        contentContainerLP.setMargins(
                0,
                topBarHeight,
                0,
                bottomBarHeight);
        contentContainer.setLayoutParams(contentContainerLP);

        // The first animation view gets the same margins as the content container, so the switch
        // animation covers exactly the content area.
        FrameLayout.LayoutParams switchAnimationLP  =
                (FrameLayout.LayoutParams)rootView.findViewById(R.id.animaiton_view1).getLayoutParams();
        switchAnimationLP.setMargins(
                0,
                topBarHeight,
                0,
                bottomBarHeight
                );
        (rootView.findViewById(R.id.animaiton_view1)).setLayoutParams(switchAnimationLP);

        // Created only after the margins are applied, so the animation uses the final layout of
        // both views.
        switchAnimation = new HWSwitchAnimation(rootView.findViewById(R.id.animaiton_view1),
                rootView.findViewById(R.id.animaiton_view2), this, activity);
        // tabController must be non-null here. Tab actions are then routed to the full-screen
        // tool.
        tabController.setTabActionListener(fullScreenTool);

        inputMethodManager =
                (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        FrameLayout rootLayout = (FrameLayout)rootView.findViewById(R.id.root_layout);
        tabSwitchController = new MultiWindowController();
        tabSwitchController.bindController(this, rootView, rootLayout);

        clearWindowBackground();

        frequentlyVisitRemind.start(getContext2());

        // The same scroll view is passed for both arguments.
        adController = new AdWebViewHandler(
                (MyNestedScrollView)
                        rootView.findViewById(R.id.scrollview),
                (MyNestedScrollView)
                        rootView.findViewById(R.id.scrollview)
        );

        // currentTabIndex is set here to the flexible space image height in pixels.
        currentTabIndex = activity.getResources().
                getDimensionPixelSize(R.dimen.flexible_space_image_height);
        addressBarHeight = activity.getResources()
                .getDimensionPixelSize(R.dimen.address_bar_height);
        interceptView = (InterceptView) rootView.findViewById(R.id.home_top_view);
        homeLayout = (RelativeLayout) rootView.findViewById(R.id.home);
        bottomView2 = rootView.findViewById(R.id.overlay);
        // A click on the overlay only reports a stats event (action 7, page 1, types 0); it
        // changes no UI.
        bottomView2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HashMap<String, String> infoc_map = new HashMap<>();
                infoc_map.put("action", "7");
                infoc_map.put("page", "1");
                infoc_map.put("types", "0");
                StatsReporter.reportEvent("armorfly_browsing_page_operation", infoc_map);
            }
        });
        scrollView = (ObservableScrollView) rootView.findViewById(R.id.scroll_view);
        scrollView.setScrollViewCallbacks(this);
        headerView = rootView.findViewById(R.id.iv_logo_map);
        appIconTitleView = rootView.findViewById(R.id.app_icon_title);
        // Run on ready.
        ScrollViewUtils.runWhenReady(scrollView, new Runnable() {
            @Override public void run() {
                // re-layout main view when scroll view is ready.
                scrollViewReady = true;
                int orientation = activity.getResources().getConfiguration().orientation;
                adjustLayoutForOrientation(orientation);
            }
        });
        shoppingController = new ShoppingUrlListener(this);
        animationController2 = new AnimationConfig(this);
        fadeAnimator = new LockAnimationController(this);

        // When the address-bar video download option is on, the ad-block counting start time is
        // reset.
        if (PrefSettingsModel.getInstance().isAddressBarVideoDownload()) {
            PrefSettingsModel.getInstance().saveStartCountAdblockTime();
            PrefSettingsModel.getInstance().saveFirstCountAdblockTime(false);
        }
        adBlockController = new ADBlockViewController(this);
        permissionWarnController = new PermissionWarnViewCtrlNew(this);
        downloadDoneView = new DownloadDoneView(this);

        animationController3 = new ButtonAnimationController(this);

        // These views are looked up under rootLayout, so they must be part of root_layout.
        View secondaryView = rootLayout.findViewById(R.id.open_new_backgroud_anim_container);
        View primaryView = rootLayout.findViewById(R.id.open_new_backgroud_anim_view);
        View anchorView = rootLayout.findViewById(R.id.tool_bar);
        View badgeView = rootLayout.findViewById(R.id.open_new_backgroud_anim_circle_view);

        animationController3.setSecondaryView(secondaryView);
        animationController3.setPrimaryView(primaryView);
        animationController3.setAnchorView(anchorView);
        animationController3.setBadgeView(badgeView);
        if (toolBar != null) {
            animationController3.setScaleView(toolBar.getMultiWindowView());
        }
    }

    /**
     * The address bar itself is created lazily, on the first click of the placeholder layout.
     */
    private void initAddressBar() {

        interceptLayout =
                (InterceptRelativeLayout) rootView.findViewById(R.id.home_address_bar);
        interceptLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initAddressBar2();
                // initAddressBar2 may leave addressBar null; in that case neither the tips panel
                // nor the stats event is triggered.
                if (addressBar != null) {
                    addressBar.showDownloadTipsPanel(
                            AddressBar.TriggerPoint.CLICK_ADDRESS_BAR.ordinal());

                    // 上报统计
                    HashMap<String, String> infoc_map = new HashMap<>();
                    infoc_map.put("action", "3");
                    infoc_map.put("page", "1");
                    infoc_map.put("types", "0");
                    StatsReporter.reportEvent("armorfly_browsing_page_operation",
                            infoc_map);

                }
            }
        });

        addressBarText = (CompoundDrawableTextView) interceptLayout
                .findViewById(R.id.tv_address_bar);
        // The voice icon is added on the right only when voice search is available. Event 106/0
        // records the result, with label 1 for available and 0 for not.
        if (VoiceSearchSupport.isVoiceSearchAvailable(activity.getApplicationContext())) {
            addressBarText.setCompoundDrawables(0, 0, R.drawable.search_widget_voice, 0);
            addressBarText.setCompoundDrawableOnClickListener(new CompoundDrawableTextView
                    .CompoundDrawableOnClickListener() {
                @Override
                public boolean onDrawableClick(TextView v, Drawable drawable, int position) {
                    Logger.d("CompoundDrawableOnClickListener", "position:" + position);
                    BrowserActivity.getInstance().getMainController().showFeedbackPopup();
                    UserBehaviorLogManager.report("106", "1");
                    return true;
                }
            });

            UserBehaviorLogManager.reportWithLabel("106", "0", "1");

        } else {
            UserBehaviorLogManager.reportWithLabel("106", "0", "0");
        }
    }

    /**
     * The menu views are created lazily, on first use. If any of the four views is missing, they
     * are all looked up again.
     */
    private void initToolbarMenu() {
        if (leftView == null || bottomView == null || bottomBarView == null ||
                statusBarView == null) {

            final ViewStub vsMenuRetractContainer =
                    (ViewStub) rootView.findViewById(R.id.vs_toolbar_menu_retract);
            // A ViewStub leaves the hierarchy after it inflates, so this lookup is null on later
            // calls and the null check stops a second inflate.
            if (vsMenuRetractContainer != null) {
                vsMenuRetractContainer.inflate();
            }

            leftView = rootView.findViewById(R.id.toolbar_menu_retract);
            bottomView = rootView.findViewById(R.id.toolbar_menu_retractview);
            bottomBarView = rootView.findViewById(R.id.toolbar_menu_settingview);
            statusBarView = rootView.findViewById(R.id.toolbar_menu_exitview);
            applyRippleEffect();

            bottomView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    refreshMenuPopup(true);
                    BrowsingMenuStats.reportBrowsingMenu(21, isCurrentTabHome());
                }
            });

            bottomBarView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    refreshMenuPopup(false);
                    // Request code 3 identifies the settings result when it returns to the
                    // activity.
                    ToolkitActivity.startToolkitForResult(activity, 3, R.layout.setting_activity);
                    BrowsingMenuStats.reportBrowsingMenu(14, isCurrentTabHome());
                }
            });

            statusBarView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    refreshMenuPopup(false);


                    BrowsingMenuStats.reportBrowsingMenu(15, isCurrentTabHome());


                    showExitRateDialog(true);
                }
            });
        }
    }

    /**
     * Does nothing until the root view exists. The home page controller is created at most once,
     * and the home view is re-initialised on every call.
     */
    private void initViewController() {
        if (rootView == null) {
            return;
        }

        if (bottomBarController == null) {
            bottomBarController = new HomePageController(this);
        }

        initHomeView();
    }

    /**
     * Returns true if the first run is done, if the tab type is neither 2 nor 4, or if
     * multi-window is enabled in settings. For example, type 2 with the first run not done and the
     * setting off gives false.
     */
    private boolean isMultiWindowVisible() {
        int type = BrowserPrefs.getTabType();

        return (firstRunDone
                || (type != 2
                && type != 4))
                || PrefSettingsModel.getInstance().isMultiWindowEnabled();
    }

    /**
     * Call this at most once. After inflate the stub is gone, so a second call would find no stub.
     */
    private void initPageFindView() {
        ViewStub stub = (ViewStub) rootView.findViewById(R.id.webpage_find_stub);
        View view = stub.inflate();
        pageFindView =
                (PageFindView) view.findViewById(R.id.webpage_find_view);
        pageFindView.setListener(new PageFindView.OnPageFindListener() {
            @Override
            public void onDismiss() {
                dismissFindView();
            }
        });
    }

    /**
     * The flag is set before the icon directory is configured, so a failure there is not retried
     * on a later call.
     */
    private void initIconsDir() {
        if (iconsDirInited) {
            return;
        }

        iconsDirInited = true;
        BrowserEngine.getInstance().getCoreEnv().getIconCache()
                .setIconDir(activity.getDir("icons", Context.MODE_PRIVATE).getPath());
    }

    /**
     * If there is no tab controller, none of the startup work or reporting below runs.
     */
    private void reportStartupStats() {
        final KTabController controller = getTabController();
        if (controller == null) {
            return;
        }

        WebTab currentTab = controller.getCurrentTab();
        if (currentTab != null) {
            releaseTab(currentTab);
        }

        // Page preloading needs both the report setting and enough free memory.
        if (PrefSettingsModel.getInstance().isBrowserStartReportEnabled() &&
                AppEnvUtils.hasEnoughMemory(activity)) {
            PrefetchPageLoader.preload();
        }

        AppEnvUtils.checkSignature(activity);

        BrowserEngine.getInstance().stopServices();
        checkGcmInstalled();

        PushRegistrar.register(KApplication.getInstance());
        registerLocaleReceiver();
        pushSyncIfEnabled();
        periodicPushSync();
        syncPushToken();
        checkPushChange();

        AppsFlyerLib.a(activity);
        HomePageLoader.getInstance().initWithActivity(tabController, activity);

        HashMap<String, String> dataMap = new HashMap<String, String>(2);
        dataMap.put("value", PrefSettingsModel.getInstance().isNeedFirstScanVideos() ? "1" : "0");
        dataMap.put("value1", DeviceUtils2.isPackageInstalled(activity, "com.android.vending") ? "1" : "0");
        UserBehaviorLogManager.reportWithParams("90", "6", dataMap);

        UserBehaviorLogManager.reportWithLabel("96", "0", PrefSettingsModel.getInstance().isNeedFirstScanVideos() ? "0" : "1");
        UserBehaviorLogManager.reportWithLabel("96", "1", PrefSettingsModel.getInstance().isInitDownloadFolder() ? "0" : "1");
        UserBehaviorLogManager.reportWithLabel("96", "2", PrefSettingsModel.getInstance().isFirstLaunchVideoDownloadCard() ? "0" : "1");
        UserBehaviorLogManager.reportWithLabel("96", "3", PrefSettingsModel.getInstance().isDownloadVideoReminderOn() ? "0" : "1");

        // "1" means the news feed is shown; it is reported only when the locale override applies.
        // Every other case reports "2".
        String labelDisplayNewsFeed;
        if (LanguageCountry.getInstance().shouldUseLocaleOverride()) {
            labelDisplayNewsFeed = PrefSettingsModel.getInstance().isNewsFeedShown() ? "1" : "2";
        } else {
            labelDisplayNewsFeed = "2";
        }
        HashMap<String, String> dataMapNewsFeed = new HashMap<String, String>(1);
        dataMapNewsFeed.put("value",labelDisplayNewsFeed);
        UserBehaviorLogManager.reportWithParams("new_homepage", "Display_News_Feed", dataMapNewsFeed);

        // 推送开启和禁止情况：1 开启，2 关闭
        String labelNotification;
        if (PrefSettingsModel.getInstance().isNotificationOn()) {
            labelNotification = "1";
        } else {
            labelNotification = "2";
        }
        HashMap<String, String> dataMapNotification = new HashMap<String, String>(1);
        dataMapNotification.put("value",labelNotification);
        UserBehaviorLogManager.reportWithParams("setting", "Notification", dataMapNotification);

        NightModeInjector.getInstance().register();

        ScanTaskRunner.getInstance().startPending();

        refreshPushTopic();

        if (BrowserPrefs.isFirstLaunch()) {
            refreshPushTopic();
        }
    }

    /**
     * The menu counts as shown while its menu_bar view is present in the container.
     */
    private void dismissMenuIfShown() {
        if (menuContainer != null && menuContainer.findViewById(R.id.menu_bar) != null) {
            dismissMenuPopWindow();
        }
    }

    /**
     * The flag stops a second removal. Clearing it also ends the switching state that the loading
     * view set up.
     */
    private void removeDataLoadingView() {
        if (dataLoadingShown) {
            Logger.d("MainController", "removeView DataLoadingView");
            View v = rootView.findViewById(R.id.homeDataLoad);
            rootView.removeView(v);
            dataLoadingShown = false;
            setSwitching(false);
        }
    }

    /**
     * Command 6 is not dispatched while the home grid is in edit mode or while a full-screen
     * custom view is showing.
     */
    private void showOverflowMenu() {
        if ((bottomBarController == null || !bottomBarController.isGridEditMode()) && customView == null) {
            dispatchCommand(6, new Object[0]);
        }
    }

    /**
     * Back is handled by the topmost open layer, in this fixed priority order. Command 3 runs only
     * when none of the layers applies, so reordering the branches changes what back closes.
     */
    private void handleBackPressed() {
        if (bottomBarController != null && bottomBarController.isGridEditMode()) {
            bottomBarController.exitGridEditMode();
        } else if (isPageFindVisible()) {
            dismissFindView();
        } else if (customView != null) {
            // Close fullscreen only if video is not playing.
            if (customViewContainer.isVideoPlaying()) {
                return;
            }

            hideCustomView();
        } else if (smartInputPage != null) {
            smartInputPage.show();
        } else if (galleryImageView != null) {
            GalleryModeStats.reportGalleryMode(
                    5, 0,
                    ((GalleryOneImageView) galleryImageView).getTypeForInfoc(), 0);
            galleryImageView.show();
        } else if (toolBar != null && toolBar.isActive()) {
            toolBar.collapse();
        } else if (isMenuShown()) {
            dismissMenuPopWindow();
            BrowsingMenuStats
                    .reportBrowsingMenu(20, isCurrentTabHome());
        } else if (tabSwitchController != null && isTabSwitchShowing()) {
            // If the tab switcher is showing but not in gallery mode, back is consumed without
            // doing anything.
            if (tabSwitchController.isInGallery()) {
                exitTabSwitch();
                updateToolBarState();
            }
        } else if (fiveStarView != null && fiveStarView.isPromptShowing()) {
            fiveStarView.dismissPermanently();
            WindowStats.reportWindow(11, 9, 0);
        } else {
            dispatchCommand(3, new Object[0]);
        }
    }

    /**
     * Ignored while the tab switcher is showing. The toolbar menu views are prepared before the
     * popup is shown. An existing popup is reused by bringing its container to the front;
     * otherwise a new one is created.
     */
    private void openMenu() {
        if (isTabSwitchShowing()) {
            return;
        }
        initToolbarMenu();
        if (menuPopWindow != null) {
            if (menuContainer != null) {
                menuContainer.setVisibility(View.VISIBLE);
                menuContainer.bringToFront();
            }
        } else {
            showMenuPopWindow();
        }
        menuPopWindow.show();

        // Full screen is left temporarily so the menu is visible above the page.
        fullScreenStatus.tempExitFullScreen(true, true);
    }

    /**
     * The keyboard is hidden before the menu opens, and the back-press flag is reset so the next
     * back press starts counting again.
     */
    private void resetAndOpenMenu() {
        hideKeyboard();

        openMenu();
        hasPressedBackOnce = false;
    }
}
