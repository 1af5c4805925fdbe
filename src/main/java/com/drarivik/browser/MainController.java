package com.drarivik.browser;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import com.armorfly.premium.R;
import com.drarivik.browser.ad.AdWebViewHandler;
import com.drarivik.browser.content.widget.infobar.IncognitoInfoBarHelper;
import com.drarivik.browser.core.glue.KWebView;
import com.drarivik.browser.core.glue.TabRestoreGuard;
import com.drarivik.browser.core.glue.TabSaveScheduler;
import com.drarivik.browser.data_manage.provider.tips_card.TipsCardUtil;
import com.drarivik.browser.entity.UrlEntity;
import com.drarivik.browser.env.BrowserPrefs;
import com.drarivik.browser.env.LanguageCountry;
import com.drarivik.browser.stats.HomepageCardStats;
import com.drarivik.browser.stats.WindowStats;
import com.drarivik.browser.home.view.HomeViewBase;
import com.drarivik.browser.home.view.news.NewsController;
import com.drarivik.browser.http.NetworkStateObserver;
import com.drarivik.browser.model.IHistory;
import com.drarivik.browser.model.impl.HistoryEntry;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.browser.notification.NotificationHelper;
import com.drarivik.browser.peripheral_logic.frequently_visit_remind.FrequentlyVisitRemind;
import com.drarivik.browser.privatealbum.provider.AlbumContract;
import com.drarivik.browser.screen.BookmarkFavorites;
import com.drarivik.browser.screen.FullScreenStatus;
import com.drarivik.browser.screen.controller.IActivityController;
import com.drarivik.browser.service.NotificationService;
import com.drarivik.browser.tabswitch.MultiWindowController;
import com.drarivik.browser.tabswitch.TabSwitchManager;
import com.drarivik.browser.ui.BrowserMainView;
import com.drarivik.browser.ui.BrowserPopup;
import com.drarivik.browser.ui.BrowserRootView;
import com.drarivik.browser.ui.SlidingMenuPrimaryChecker;
import com.drarivik.browser.ui.SlidingMenuSecondaryChecker;
import com.drarivik.browser.ui.SlidingMenuSpec;
import com.drarivik.browser.ui.animation.AnimationConfig;
import com.drarivik.browser.ui.animation.ButtonAnimationController;
import com.drarivik.browser.ui.animation.ExitAnimationController;
import com.drarivik.browser.ui.animation.HWSwitchAnimation;
import com.drarivik.browser.ui.animation.LockAnimationController;
import com.drarivik.browser.ui.animation.OpenInBackgroundBanner;
import com.drarivik.browser.ui.widget.ToolBar;
import com.drarivik.browser.utils.ClipboardUtil;
import com.drarivik.browser.utils.Logger;
import com.drarivik.browser.utils.ScreenUtils;
import com.drarivik.browser.utils.UIUtil;
import com.drarivik.browser.view.CompoundDrawableTextView;
import com.drarivik.browser.view.InterceptRelativeLayout;
import com.drarivik.browser.view.InterceptView;
import com.drarivik.browser.view.controller.HomePageController;
import com.drarivik.browser.view.controller.SecurityPageController;
import com.drarivik.browser.view.download.DownloadDoneView;
import com.drarivik.browser.view.download.WatchingVideoReminderView;
import com.drarivik.browser.view.fivestar.FiveStarView;
import com.drarivik.browser.view.impl.AddressBar;
import com.drarivik.browser.view.impl.FullScreenTool;
import com.drarivik.browser.view.impl.KMenuPopWindow;
import com.drarivik.browser.view.impl.PageFindView;
import com.drarivik.browser.view.impl.ShareHelper;
import com.drarivik.browser.view.impl.SmartInputPage;
import com.drarivik.browser.view.impl.SmartSearchInputView;
import com.drarivik.browser.view.observable.ObservableScrollView;
import com.drarivik.browser.view.observable.ObservableScrollViewCallbacks;
import com.drarivik.debug.DebugLog;
import com.drarivik.download_refactor.DownloadController;
import com.drarivik.download_refactor.DownloadManagerImp;
import com.drarivik.download_refactor.dialog.BaseDownloadDialog;
import com.drarivik.download_refactor.handler.DownloadHandler;
import com.drarivik.safe.SafeService;

import de.greenrobot.event.EventBus;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import ks.cm.antivirus.privatebrowsing.adblock2.PBAdBlocker;
import ks.cm.antivirus.privatebrowsing.adblock.ResourceBlockChecker;
import ks.cm.antivirus.privatebrowsing.deviceapi.PermissionWarnViewCtrlNew;
import ks.cm.antivirus.privatebrowsing.titlebar.shopping.ShoppingTitleBarController;
import ks.cm.antivirus.privatebrowsing.utils.Lazy;
import ks.cm.antivirus.privatebrowsing.utils.LazyLoader;

/**
 * Controller shared by the browser screen. The activity, root view, content container and several
 * feature flags are static, so a new instance replaces them for every user of this class.
 */
@SuppressLint("DefaultLocale")
public class MainController implements Command.Filter, KTabController.Delegate,
		KTabController.IKTabActionListener, FullScreenStatus.IFullScreenObserver, IActivityController, HWSwitchAnimation.Delegate, ObservableScrollViewCallbacks {
	/**
	 * Enum constants are single shared objects, so setMode on a constant changes that page state
	 * for the whole process, not for one controller.
	 */
	public static enum PageState {None,HomePage,WebPage,Address,Search;
		PageState(){mode = MenuType.NORMAL;}
		private MenuType mode;public MenuType getMode(){return mode;}public void setMode(MenuType mode){this.mode=mode;}
	}
	public static enum MenuType{
			NORMAL(R.string.inputorsearch, new SlidingMenuPrimaryChecker()),
			NEWS(R.string.inputorsearch, new SlidingMenuSecondaryChecker());
			/**
			 * Resources are read when the enum class is first loaded, so KApplication must already
			 * exist before MenuType is touched.
			 */
			MenuType(int string, SlidingMenuSpec menuSpec){ title = KApplication.getInstance().getResources().getString(string);this.menuSpec=menuSpec; }
		public SlidingMenuSpec getMenuSpec(){ return menuSpec;}
		String title = null;
		SlidingMenuSpec menuSpec = null;
	}
	interface ChangePageFontSizeCallBack{
		void onFontSizeChanged(int size);
	}
	public interface DownloadPopupStateChangeCallback{
		void onStateChanged();
	}
	/**
	 * Confirmation dialog for clearing private data. Button 0 clears the data and reports it; any
	 * other button only reports the dismissal.
	 */
	class CleanDataDialog extends BaseDownloadDialog {
		public CleanDataDialog(){
			dialogType = 3;
			message = getString(R.string.tab_clean_desc);
			checkBoxTexts = new String[]{ getString(R.string.dialog_do_not_ask_again) };
			buttonTexts = new String[]{ getString(R.string.dialog_btn_download), getString(R.string.cancel) };
		}

		@Override public void prepare() {}
		@Override public void onResult(int buttonID, String strText) {}

		@Override
		public void onChecked(int buttonID, boolean[] bOptionState){
			if (buttonID == 0) {
				clearPrivateData();

				// bOptionState must hold at least one entry, one for each check box text set in
				// the constructor.
				if (bOptionState[0]){
					PrefSettingsModel.getInstance().saveDoNotAskAgain(false);
				}
				WindowStats.reportWindow(2, 6, 2);
			} else {
				WindowStats.reportWindow(2, 3, 2);
			}
		}

		@Override
		public void onCancel(DialogInterface dialog) {
		}

	}

	/**
	 * Defers onNewIntent so the intent captured at construction can be handled later on a handler
	 * or queue.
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

	private static BrowserRootView rootView;

	private static ViewGroup contentContainer; //内容容器

	private static boolean fullScreen;

	private static Activity activity;

	public static int HOME_STATE = 1;
	public static int MODE_NEWS = 2;

	private static int defaultDelayMs = 1000;
	private static final FrameLayout.LayoutParams MATCH_PARENT_PARAMS =
			new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	private static boolean homeCardShown = false;
	private static boolean adBlockEnabled = false;
	private static boolean downloadsProtectionEnabled = false;

	private boolean isFullScreen;
	private View leftView;
	private View bottomView;
	private View statusBarView;
	private View actionBarBackground;
	private InterceptRelativeLayout interceptLayout;
	private FrameLayout contentFrame;
	private InterceptView interceptView;
	private RelativeLayout homeLayout;
	private SmartInputPage smartInputPage;
	private SmartSearchInputView smartSearchInputView;
	private ButtonAnimationController buttonAnimationController;
	private HWSwitchAnimation switchAnimation;
	private boolean isQuitting;
	private Vector<HistoryEntry> tabItems;
	private HomePageController homePageController;
	private MultiWindowController tabSwitchController;
	private VideoContainerLayout customViewContainer;
	private View customView;
	private WebChromeClient.CustomViewCallback customViewCallback;
	private int savedOrientation;
	private View fullScreenView;
	private int fullScreenState;
	private ClipboardManager clipboardManager;
	private HomeViewBase homeView;
	private AdWebViewHandler adController;
	private ObservableScrollView scrollView;
	private View headerView;
	private View footerView;
	private View topView;
	private int addressBarHeight;
	private boolean isAdShown;
	private ChangePageFontSizeCallBack fontSizeCallback;
	private ShoppingTitleBarController shoppingController;
	private AnimationConfig animationConfig;
	private boolean isAddressTrend;
	private PageFindView pageFindView;
	private long customViewStartTime;
	private InputMethodManager inputMethodManager;
	private FrameLayout menuContainer;
	private boolean isBookmarked;
	private boolean isLoading;
	private TabSaveScheduler webViewGlue;
	private BrowserMainView browserMainView;
	private NewsController newsController;
	private boolean finishing;
	private String pendingUrl;
	private OpenInBackgroundBanner openInBackgroundBanner;
	private ADBlockViewController adBlockController;
	private PermissionWarnViewCtrlNew permissionWarnController;
	private SmartInputPage searchInputPage;
	private int itemViewWidth;
	private CompoundDrawableTextView downloadTipView;
	private DownloadDoneView downloadDoneView;
	private WatchingVideoReminderView videoReminderView;
	private FiveStarView fiveStarView;
	private int[] tempLocation;
	private LockAnimationController fadeAnimator;
	private boolean canShowVideoReminder;
	private boolean fiveStarShown;
	private View maskView;
	private boolean isDestroyed;
	private Runnable pendingRunnable;
	private DownloadPopupStateChangeCallback downloadPopupCallback;
	private boolean iconsDirInited;
	public AddressBar addressBar;
	public ToolBar toolBar;
	public KMenuPopWindow menuPopWindow;
	protected int currentTabIndex;
	private boolean fromRestore;
	private boolean isPaused;
	private final int maxCount = 1000;
	FullScreenStatus fullScreenStatus = null;
	ArrayList<Command.Filter> filters = new ArrayList<Command.Filter>();
	private String lastUrl = "0";
	private boolean isActive = false;
	private boolean firstRunDone = false;
	private TabRestoreGuard webDataGlue = null;
	private boolean isStarted = false;
	private boolean canHandleLinks = true;
	private Intent pendingIntent = null;
	private boolean dataLoadingShown = false;
	private FrequentlyVisitRemind frequentlyVisitRemind = new FrequentlyVisitRemind();
	public boolean isMainVisible = true;
	private boolean dataCleanPending = false;
	private BrowserReceiver stateReceiver = new BrowserReceiver();
	private boolean isCollapsed = false;
	/**
	 * The popup is built on first access, using whichever activity is stored in the static field
	 * at that moment.
	 */
	private final Lazy<BrowserPopup> browserPopup = new LazyLoader() {
		public BrowserPopup createPopup() {
			return new BrowserPopup(MainController.activity);
		}

		@Override
		public Object create() {
			return createPopup();
		}
	};
	private float scrollProgress = 0.0F;
	private long lastActionTime = 0L;
	private boolean canReportCards = true;
	private int lastReportedCardIndex = -1;
	private boolean cleanExitRequested = true;
	NotificationService.Listener notificationListener = new NotificationService.Listener() {
		@Override
		public void notify(int channel, Object msg, Object val) {
			// msg goes through String.valueOf, so a null key becomes "null" and matches no branch.
			// val is unboxed, so a null value throws.
			if (channel == NotificationService.CHANNEL_TWO) {
				if ("pref_display_news_feed".equals(String.valueOf(msg))) {
					homeCardShown = (Boolean) val;
					WebTab currentTab = tabController.getCurrentTab();
					// A missing current tab counts as home. The home button then stays enabled
					// only while the news feed is shown.
					boolean needDisable = currentTab != null ? currentTab.isHomeOrLastHome() : true;
					toolBar.setHomeButtonEnable(homeCardShown || !needDisable);
				} else if ("fraud_prevention".equals(String.valueOf(msg))) {
					adBlockEnabled = (Boolean) val;
				} else if("downloads_protection".equals(String.valueOf(msg))){
					downloadsProtectionEnabled = (Boolean) val;
				} else if ("trending_bar_enable".equals(String.valueOf(msg))) {
					if (addressBar != null) addressBar.onDisplayChanged(false);
				}
			}
		}
	};
	private Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				// Expects obj to be a URL string.
				case 101: {
					DebugLog.log("TEST_WEB", "load test web url:" + msg.obj);
					openUrl(new UrlEntity((String) msg.obj), 4, 1);
					break;
				}
				case 102: {
					String url = msg.getData().getString("url");
					// A null or empty URL is ignored without touching obj.
					if (url != null && url.length() != 0) {
						// obj must be a HashMap holding the web view under "_web_view_". The
						// action runs only if that view is still current, so menu actions for a
						// tab that has since been switched away are dropped.
						KWebView view = (KWebView) ((HashMap) msg.obj).get("_web_view_");
						if (getCurrentWebView() == view) {
							switch (msg.arg1) {
								case R.string.contextmenu_copypiclink:
									ClipboardUtil.copyText(activity, url);
									break;
								case R.string.contextmenu_open_in_incognito_tab:
									openInIncognitoTab(url);
									break;
								// The incognito and normal "open picture link in new tab" entries
								// both open a normal new tab here.
								case R.string.contextmenu_openpiclink_incognito_newtab:
								case R.string.contextmenu_openpiclink_newtab:
									openInNewTab(url);
									break;
								case R.string.contextmenu_share:
									if (activity != null) {
										ShareHelper.share(activity, url, null);
									}
									break;
								default:
									break;
							}
						}
					}
					break;
				}
				case 103: {
					// obj is unboxed, so it must be a non-null Boolean.
					boolean show = (Boolean) msg.obj;
					if (show) {
						downloadDoneView.show(show);
						break;
					}
					// When not shown, the download manager's notification is pushed back by 2000
					// ms instead.
					DownloadManagerImp manager = DownloadController.getInstance().downloadManager;
					manager.delayNotify(2000L);
					break;
				}
				case 104: {
					// obj is unboxed as in 103. false does nothing.
					boolean show = (Boolean) msg.obj;
					if (show) {
						videoReminderView.show(show);
					}
					break;
				}
				default:
					break;
			}
		}
	};
	private Handler backgroundHandler=new Handler(Looper.getMainLooper());
	// Shows the video reminder when an unplayed video exists in the private album
	private Runnable videoReminderCheck = new Runnable() {
		@Override
		public void run() {
			// Sorting by _id descending with LIMIT 1 returns at most the newest unplayed video.
			// Only whether a row exists matters.
			Cursor cursor = activity.getContentResolver()
					.query(AlbumContract.VideoTable.CONTENT_URI, new String[]{"_id"},
					"is_video_played=?", new String[]{"0"}, "_id DESC LIMIT 1");
			if (cursor != null) {
				// With the home-only preference on, the reminder shows only while the home page is
				// visible. With it off, it shows on any page.
				boolean homeOnlyAndOnHome = PrefSettingsModel.getInstance().isHomeOnlyReminder() && isHomePageShowing();
				boolean anyPage = !PrefSettingsModel.getInstance().isHomeOnlyReminder();
				boolean allowed = canShowVideoReminder;
				if (cursor.getCount() > 0 && allowed && (anyPage || homeOnlyAndOnHome)) {
					videoReminderView.setShowing(true);
					// Every display increments the stored reminder count.
					int count = PrefSettingsModel.getInstance().getVideoReminderCount();
					PrefSettingsModel.getInstance().setVideoReminderCount(count + 1);
				}
				cursor.close();
			}
		}
	};
	private long lastVideoCheckTime = 0L;
	private String pendingTitle = "";
	private String pendingReferrer = "";
	private IntentRunnable intentRunnable = null;
	private NetworkStateObserver.NetworkStateListener networkStateListener = new NetworkStateObserver.NetworkStateListener() {
		@Override
		public void onNetworkStateChanged(NetworkInfo info) {
			// A null NetworkInfo is ignored, so no toggle is sent.
			if (info != null) {
				boolean available = info.isAvailable();
				onNetworkToggle(available);
				Logger.d("MainController", "onNetworkToggle:" + available);
			}
		}
	};
	Runnable resetSwitchingRunnable = new Runnable() {
		@Override
		public void run() {
			setSwitching(false);
		}
	};
	private ClipboardManager.OnPrimaryClipChangedListener clipChangedListener = new ClipboardManager.OnPrimaryClipChangedListener() {
		@Override
		public void onPrimaryClipChanged() {
			ClipboardUtil.handleClipChange(getContext(), null, "text/cmb.copy");
		}
	};
	private NewsController.ControllerListener newsControllerListener = new NewsController.ControllerListener() {
		@Override
		public void onCurrentStageChanged(WebTab tab, NewsController.Action action, NewsController.Stage oldStage,
				NewsController.Stage newStage) {
			WebTab currentTab = tabController.getCurrentTab();
			// Only changes to the tab that is current when the callback arrives are applied.
			if (currentTab != null && tab != null && tab == currentTab) {
				// The hint is updated only while the tab is not showing a web page.
				if (tab.getState() != WebTab.TabState.STATE_WEB_PAGE) {
					updateHintForStage(newStage);
				}
				// Home is made visible when leaving the news list for home, and hidden again when
				// entering the list from home.
				if ((newStage == NewsController.Stage.HOME || newStage == NewsController.Stage.LAST_HOME)
						&& oldStage == NewsController.Stage.LIST && homePageController != null) {
					homePageController.setHomeVisible(true);
				}
				if (newStage == NewsController.Stage.LIST
						&& (oldStage == NewsController.Stage.HOME || oldStage == NewsController.Stage.LAST_HOME)
						&& homePageController != null) {
					homePageController.setHomeVisible(false);
				}
			}
		}

		@Override
		public void onOpenAndShowTab(WebTab tab) {
			WebTab currentTab = tabController.getCurrentTab();
			if (currentTab != null && tab != null && tab == currentTab && tab.getState() != WebTab.TabState.STATE_WEB_PAGE) {
				updateHintForStage(NewsController.Stage.HOME);
			}
		}

		@Override
		public void onSwitchTab(WebTab tab) {
			if (tab != null && tab.getState() != WebTab.TabState.STATE_WEB_PAGE) {
				updateHintForStage(NewsController.Stage.HOME);
			}
		}
	};
	private boolean reminderScheduled = false;
	private int reminderDelayMs = 8000;
	private PrefSettingsModel dataManager;
	private IHistory history;
	private WebContextMenuHandler menuHandler;
	private DownloadHandler downloadHandler;
	private KTabController tabController;
	private int actionBarHeight;
	FullScreenTool fullScreenTool;
	private SecurityPageController securityPageController;
	private IncognitoInfoBarHelper infoBarController;
	private boolean pageReady;
	private final ExitAnimationController animationHelper;
	private final ResourceBlockChecker privateBrowsingController;
	private EventBus eventBus;
	private final PBAdBlocker adBlocker;
	private LockController lockController;
	private ApkScanner appController;

	public MainController(Activity activity, Bundle bundle) {
		MainController.activity = activity;
		// A saved-state bundle means the activity is being recreated, so the first-run work counts
		// as done.
		if(null != bundle ){
			firstRunDone=true;
		}
		setSwitching(true);
		dataManager = PrefSettingsModel.getInstance();
		history = BrowserEngine.getInstance().getManagers().getHistory();
		PrefSettingsModel.getInstance().setMainController(this);
		this.menuHandler = new WebContextMenuHandler(this);
		this.downloadHandler = new DownloadHandler(this);
		tabController=new KTabController();
		tabController.setDelegate(this);
		tabController.setTabActionListener(this);
		TabSwitchManager.getInstance().bindController(tabController, activity);

		BookmarkFavorites.getInstance(getContext()).setTabController(tabController);
		TypedValue tv = new TypedValue();
		// Resolves the theme's action bar size into pixels. For example, 56dp at density 3.0 gives
		// 168 px.
		activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true);
		actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,activity.getResources().getDisplayMetrics());
		fullScreenTool = new FullScreenTool(MainController.activity, this);
		//全屏状态栏观察者
		fullScreenStatus = new FullScreenStatus(this);
		// fullScreenStatus is added to the filter list before this controller, so it comes first
		// in the filters order.
		fullScreenStatus.addObserver(this);
		fullScreenTool.setFullScreenStatus(fullScreenStatus);
		addCommandFilter(fullScreenStatus);
		addCommandFilter(this);
		initContentView();
		securityPageController = new SecurityPageController(this);
		SafeService.getInstance().register(securityPageController);
		NetworkStateObserver.register(MainController.activity.getApplicationContext());
		infoBarController = new IncognitoInfoBarHelper(this,tabController);
		pageReady = false;
		LanguageCountry.getInstance().register(KApplication.getInstance());
		animationHelper = new ExitAnimationController(this);
		if(dataManager.shouldInitNotifications()) NotificationHelper.init();
		privateBrowsingController = new ResourceBlockChecker();

		eventBus = new EventBus();
		adBlocker = new PBAdBlocker(this);
		lockController = new LockController(this);

		// Daily activity report, sent once per day
		if (BrowserPrefs.isNewDay()) {
			HashMap<String, String> data = new HashMap<>();
			data.put("action", "1");
			data.put("source", "0");
			data.put("browsing_time", "0");
			data.put("others_site", "0");
			data.put("scrollpixel", "0");
			data.put("scrollpercentage", "0");
			StatsReporter.reportEventFlagged("cmbrowser_active", data, true);
			if(PrefSettingsModel.getInstance().shouldInitNotifications()){
				HashMap<String, String> data2 = new HashMap<>();
				data2.put("action", "1");
				data2.put("engine", "0");
				StatsReporter.reportEventFlagged("cmbrowser_browsing_search", data2, true);
			}
			BrowserPrefs.recordDailyLaunch();
		}

		appController = new ApkScanner(MainController.activity);
	}

	private WebTab resolveTab(KTabController.TabCreateOptions valuesOut) {
		// Asks the command filters to fill in the tab. The third argument is true only for tabs
		// that are not restored. The result is whatever tab the options hold afterwards.
		dispatchCommand(8, valuesOut, Boolean.valueOf(!valuesOut.isRestoredFlag()));
		return valuesOut.getTab();
	}
	/**
	 * type 1 expands the header to 204dp and scrolls to the top. type 2 collapses it to 50dp. Any
	 * other value keeps the current scroll. Does nothing unless all three views exist.
	 */
	private void adjustHeaderHeight(int type, int currentY){
		if(interceptView!= null && scrollView!= null && homeLayout!= null){
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) interceptView.getLayoutParams();
			// Minimum home height is the screen minus two address bars minus currentY. For
			// example, 1920 - 2*144 - 0 = 1632 px.
			int minHeight = ScreenUtils.getScreenHeight(activity)- addressBarHeight*2- currentY;
				homeLayout.setMinimumHeight(minHeight);
				switch (type){
					case 1:
						isCollapsed=false;
						params.height = UIUtil.dpToPx(KApplication.getInstance(), 204.0F);
						interceptView.setLayoutParams(params);
						scrollView.scrollToY(0);
						applyScrollOffset(0);
						break;
					case 2:
						isCollapsed=true;
						params.height = UIUtil.dpToPx(KApplication.getInstance(), 50.0F);
						interceptView.setLayoutParams(params);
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

	/**
	 * Reports a home card view for the card under the bottom edge of the scroll viewport. force
	 * bypasses the latch that stops reporting once the last card is reached.
	 */
	private void reportVisibleHomeCards(int scrollY,boolean force){
		if(!canReportCards&&!force){
			return;
		}
		if(homeView== null){
			return;
		}
		ArrayList<TipsCardUtil.TipsCardInfo> infos= homeView.getHomeCardData();
		if(infos== null || infos.size()==0){
			return;
		}
		int cards=infos.size();
		int offset= homeView.getQuickAccessHeight();
		if(offset== 0){
			return;
		}
		// Each card band is 158dp tall, starting below the address bar and quick access area. For
		// example, with start 500, card height 474 and endReportY 1200, the bottom edge falls in
		// [974, 1448], so card 1 is chosen.
		int cardHeight= UIUtil.dpToPx(activity,158.0F);
		int reportPosition=0;
		int startReportY =currentTabIndex +addressBarHeight + offset;
		int endReportY=scrollY+ scrollView.getHeight();
		for(int i=0;i<cards;i++){
			// A bottom edge that sits exactly on a boundary picks the lower index. If no band
			// matches, position stays 0.
			if(endReportY>=startReportY+ cardHeight*i&&endReportY<=startReportY+ cardHeight*(i+1)){
				reportPosition=i;
				break;
			}
		}
		// Reaching the last card without force turns off later unforced reports for good.
		if(reportPosition==cards-1&&!force){
			canReportCards=false;
		}
		// A report is sent only when the position moves past the highest one already reported. A
		// forced report then covers every card from 0 to that position.
		if (reportPosition > lastReportedCardIndex) {
			lastReportedCardIndex = reportPosition;
			if (force) {
				for (int i = 0; i <= reportPosition; i++) {
					HomepageCardStats.reportHomepageCard(infos.get(i), (byte) 1);
				}
			} else {
				HomepageCardStats.reportHomepageCard(infos.get(reportPosition), (byte) 1);
			}
		}
	}


	/**
	 * Does nothing when no web view is current.
	 */
	private void sendMessageToWebView(Message msg) {
		KWebView kWebView = getCurrentWebView();
		if (null != kWebView) {
			kWebView.dispatchMessage(msg);
		}
	}

	private void updateHintForStage(NewsController.Stage stage) {
		// In the news list the page state switches to NEWS and the hint becomes a single space.
		// Stages other than LIST, HOME and LAST_HOME leave both unchanged.
		if (stage == NewsController.Stage.LIST) {
			PageState.HomePage.setMode(MenuType.NEWS);
			if (addressBar != null) addressBar.setHint(" ");
		} else if (stage == NewsController.Stage.HOME || stage == NewsController.Stage.LAST_HOME) {
			String hint = getContext().getResources().getString(R.string.inputorsearch);
			PageState.HomePage.setMode(MenuType.NORMAL);
			if (addressBar != null) addressBar.setHint(hint);
		}
	}

}
