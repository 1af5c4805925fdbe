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
import com.drarivik.browser.screen.BookmarkFavorites;
import com.drarivik.browser.screen.FullScreenStatus;
import com.drarivik.browser.screen.controller.IActivityController;
import com.drarivik.browser.service.NotificationService;
import com.drarivik.browser.tabswitch.MultiWindowController;
import com.drarivik.browser.tabswitch.TabSwitchManager;
import com.drarivik.browser.ui.BrowserMainView;
import com.drarivik.browser.ui.BrowserRootView;
import com.drarivik.browser.ui.SlidingMenuPrimaryChecker;
import com.drarivik.browser.ui.SlidingMenuSecondaryChecker;
import com.drarivik.browser.ui.SlidingMenuSpec;
import com.drarivik.browser.ui.animation.ButtonAnimationController;
import com.drarivik.browser.ui.animation.ExitAnimationController;
import com.drarivik.browser.ui.animation.HWSwitchAnimation;
import com.drarivik.browser.ui.animation.LockAnimationController;
import com.drarivik.browser.ui.animation.OpenInBackgroundBanner;
import com.drarivik.browser.ui.widget.ToolBar;
import com.drarivik.browser.utils.Logger;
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
import com.drarivik.browser.view.impl.SmartInputPage;
import com.drarivik.browser.view.impl.SlidingMenuPanel;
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
import ks.cm.antivirus.privatebrowsing.utils.Lazy;
import ks.cm.antivirus.privatebrowsing.utils.LazyLoader;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Patterns;
import android.widget.Toast;
import com.drarivik.browser.content.widget.infobar.InfoBar;
import com.drarivik.browser.entity.UrlPatternHolder;
import com.drarivik.browser.home.data.SearchEngine;
import com.drarivik.browser.model.impl.manager.UserBehaviorLogManager;
import com.drarivik.browser.screen.TranslateHelper;
import com.drarivik.browser.stats.ClearWindowStats;
import com.drarivik.browser.stats.CleanAnimationStats;
import com.drarivik.browser.stats.FileNumStats;
import com.drarivik.browser.ui.PrivateBrowsingPanelController;
import com.drarivik.browser.ui.smart.widget.SmartDialog;
import com.drarivik.browser.utils.PageSaveUtils;
import com.drarivik.browser.utils.UrlUtils;
import com.drarivik.browser.view.impl.ShareUtils;
import com.drarivik.browser.view.impl.TabInfo;
import com.drarivik.browser.view.observable.ScrollDirection;
import com.drarivik.browser.webdata.SessionData;
import com.drarivik.toolkit.SearchEngineHelper;
import org.chromium.base.ThreadUtils;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import com.drarivik.browser.home.HomeScreenShotLoadManager;
import com.drarivik.browser.launch.LaunchState;
import com.drarivik.browser.privatealbum.utils.AlbumManager;
import com.drarivik.browser.screen.BrowserActivity;
import com.drarivik.browser.screen.DownloadActions;
import com.drarivik.browser.utils.FileUtils;
import com.drarivik.download_refactor.DownloadItemInfo;
import java.io.File;
import java.math.BigDecimal;
import android.graphics.drawable.Drawable;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.widget.TextView;
import com.appsflyer.AppsFlyerLib;
import com.drarivik.browser.ad.MyNestedScrollView;
import com.drarivik.browser.core.glue.NightModeInjector;
import com.drarivik.browser.env.AppEnvUtils;
import com.drarivik.browser.gallery.GalleryOneImageView;
import com.drarivik.browser.push.DeviceInfoUrlBuilder;
import com.drarivik.browser.push.PushRegistrar;
import com.drarivik.browser.stats.BrowsingMenuStats;
import com.drarivik.browser.stats.GalleryModeStats;
import com.drarivik.browser.task.ScanTaskRunner;
import com.drarivik.browser.ui.KAndroidWebViewHolder;
import com.drarivik.browser.ui.widget.ToolBarCallback;
import com.drarivik.browser.utils.AppRuntimeUtils;
import com.drarivik.browser.utils.DeviceUtils;
import com.drarivik.browser.utils.OrientationHelper;
import com.drarivik.browser.utils.ScreenMetrics;
import com.drarivik.browser.view.observable.ScrollViewUtils;
import com.drarivik.browser.widget.VoiceSearchSupport;
import com.drarivik.toolkit.ToolkitActivity;
import ks.cm.antivirus.privatebrowsing.titlebar.shopping.ShoppingUrlListener;
import org.chromium.base.ApiCompatibilityUtils;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.Window;
import com.drarivik.browser.core.glue.GlueDelegate;
import com.drarivik.browser.home.GuideManager;
import com.drarivik.browser.launch.LaunchManager;
import com.drarivik.browser.local.LocaleChangedReceiver;
import com.drarivik.browser.model.IBookmark;
import com.drarivik.browser.privatealbum.provider.PrivateAlbumContract;
import com.drarivik.browser.screen.controller.SetDefaultBrowserHelper;
import com.drarivik.browser.utils.AppUpgradeManager;
import com.drarivik.browser.view.SetDefaultBrowserDialog;
import com.balysv.materialripple.MaterialRippleLayout;
import java.util.Iterator;
import java.util.List;
import android.app.SearchManager;
import android.content.pm.ResolveInfo;
import android.provider.MediaStore;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubeStandalonePlayer;
import com.drarivik.browser.event.BrowserEvent;
import com.drarivik.browser.privatealbum.AlbumActivity;
import com.drarivik.browser.privatealbum.utils.AlbumStorage;
import com.drarivik.browser.push.ReportUrlBuilder;
import com.drarivik.browser.stats.VisitUrlStats;
import com.drarivik.browser.ui.smart.widget.PopupRateController;
import com.drarivik.browser.ui.smart.widget.RateDialog;
import com.drarivik.browser.view.observable.ScrollInterpolator;
import com.drarivik.download_refactor.DownloadActivityLauncher;
import com.drarivik.toolkit.download.DownloadActivity;
import com.drarivik.base.store.ObjectFileStore;
import com.drarivik.browser.android.provider.BrowserProvider;
import com.drarivik.browser.event.TextHolder;
import com.drarivik.browser.home.cache.FileCacheManager;
import com.drarivik.browser.stats.SearchPageStats;
import com.drarivik.browser.utils.BackgroundExecutor;
import com.drarivik.browser.view.impl.UploadHandler;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import com.drarivik.browser.ui.widget.ToastHelper;
import com.drarivik.browser.view.impl.SmartAddressBarPopup;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import com.drarivik.browser.home.data.HomeDataManager;
import com.drarivik.browser.home.view.HomeCardView;
import com.drarivik.browser.utils.VideoUtils;
import com.drarivik.browser.view.ParticleEffectView;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import android.os.BadParcelableException;
import com.drarivik.browser.content.widget.url.UrlFormatter;
import com.drarivik.browser.screen.Favorites;
import com.drarivik.browser.stats.MenuClickStats;
import com.drarivik.browser.view.draggrid.DragGridViewController;
import com.drarivik.toolkit.QuickSiteSelfDefineView;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.webkit.ValueCallback;
import com.drarivik.browser.data_manage.provider.keyword_sensitive.KeywordSensitiveProvider;
import com.drarivik.browser.data_manage.DataManager;
import com.drarivik.browser.core.kandroidwebview.CookieDbManager;

/**
 * One instance serves every interface listed here: the constructor passes it to the tab controller
 * as delegate and action listener, to FullScreenStatus as an observer and to its own filter list,
 * and initMainView hands it to the switch animation and to the home scroll view for callbacks.
 */
@SuppressLint("DefaultLocale")
public class MainController implements Command.Filter, KTabController.Delegate,
		KTabController.IKTabActionListener, FullScreenStatus.IFullScreenObserver, IActivityController, HWSwitchAnimation.Delegate, ObservableScrollViewCallbacks {
	/**
	 * Each constant carries its own MenuType, NORMAL at first. Enum constants are single objects
	 * for the whole process, so a setMode call changes the mode for every reader;
	 * updateHintForStage switches HomePage between NORMAL and NEWS and isHomePageAction reads it
	 * back.
	 */
	public static enum PageState {None,HomePage,WebPage,Address,Search;
		PageState(){mode = MenuType.NORMAL;}
		private MenuType mode;public MenuType getMode(){return mode;}public void setMode(MenuType mode){this.mode=mode;}
	}
	/**
	 * The two types share the same title string and differ only in the SlidingMenuSpec checker
	 * that isHomePageAction consults. The title is read from resources when the enum class
	 * initializes, through KApplication.getInstance(), so the application object must already
	 * exist by then.
	 */
	public static enum MenuType{
			NORMAL(R.string.inputorsearch, new SlidingMenuPrimaryChecker()),
			NEWS(R.string.inputorsearch, new SlidingMenuSecondaryChecker());
			MenuType(int string, SlidingMenuSpec menuSpec){ title = KApplication.getInstance().getResources().getString(string);this.menuSpec=menuSpec; }
		public SlidingMenuSpec getMenuSpec(){ return menuSpec;}
		String title = null;
		SlidingMenuSpec menuSpec = null;
	}
	/**
	 * Receives the page font size chosen in handleToolbarAction: 100 for the auto entry, otherwise
	 * the saved value moved by one step of 10.
	 */
	interface ChangePageFontSizeCallBack{
		void onFontSizeChanged(int size);
	}
	/**
	 * Called from dispatchCommand before filtering, for commands 2, 3, 4, 5, 7, 8 and 9, when a
	 * callback has been set.
	 */
	public interface DownloadPopupStateChangeCallback{
		void onStateChanged();
	}

	/**
	 * Holds one intent so it can be posted to the decor view and later removed again by the same
	 * object; runPendingIntent keeps the posted instance in intentRunnable, and
	 * handleIncomingIntent and onDestroy remove it.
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
	 * Static, so every controller instance in the process shares it; initContentView overwrites it
	 * on each construction with the new activity's root view.
	 */
	private static BrowserRootView rootView;

	/**
	 * Set in initMainView to the web view holder; showTab and showWebView add web views to it and
	 * removeWebView takes them out again.
	 */
	private static ViewGroup contentContainer; //内容容器

	/**
	 * The home page mode last applied by setHomePageMode; a call that passes the same value
	 * returns without rebuilding the home view.
	 */
	private static boolean fullScreen;

	/**
	 * Set first in the constructor because most helpers built there read it; getActivity and
	 * getContext both return it.
	 */
	private static Activity activity;

	public static int HOME_STATE = 1;
	public static int MODE_NEWS = 2;

	/**
	 * Window in milliseconds used by checkVideoPlayTime: a custom view closed within this time of
	 * opening is reported through the video panel.
	 */
	private static int defaultDelayMs = 1000;
	/**
	 * One LayoutParams object reused for every full-size overlay this class adds: the address bar
	 * popup, the search input, the gallery view, the custom view container and the views inside
	 * it.
	 */
	private static final FrameLayout.LayoutParams MATCH_PARENT_PARAMS =
			new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	/**
	 * Mirrors the news-feed display setting received on notification channel two. isPrivateMode
	 * returns it, switchToTab keeps a tab's saved home state only while it is true, and
	 * setHomePageMode destroys the news controller only when it is true.
	 */
	private static boolean homeCardShown = false;
	/**
	 * Loaded from the fraud prevention setting in handleLaunchIntent and updated by the
	 * fraud_prevention notification; isHomeMode returns it.
	 */
	private static boolean adBlockEnabled = false;
	/**
	 * Loaded from the downloads protection setting in handleLaunchIntent and updated by the
	 * downloads_protection notification; isNewsMode returns it.
	 */
	private static boolean downloadsProtectionEnabled = false;

	/**
	 * Set false while the address bar popup or the toolbar overlay is shown and back to true when
	 * they close; onRestoreState starts it at true.
	 */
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
	private HWSwitchAnimation switchAnimation;
	private boolean isQuitting;
	/**
	 * History entries shown by the home page controller; setHomeData and setTabItems replace the
	 * vector and showHomePage passes it to updateHistory.
	 */
	private Vector<HistoryEntry> tabItems;
	private MultiWindowController tabSwitchController;
	private VideoContainerLayout customViewContainer;
	private View customView;
	private WebChromeClient.CustomViewCallback customViewCallback;
	/**
	 * Requested orientation captured by showCustomView before it applies the video's orientation;
	 * hideCustomView puts it back.
	 */
	private int savedOrientation;
	private View fullScreenView;
	/**
	 * Highest tab count applyTabCreateOptions has seen; it only ever grows.
	 */
	private int fullScreenState;
	private ClipboardManager clipboardManager;
	private HomeViewBase homeView;
	private AdWebViewHandler adController;
	private ObservableScrollView scrollView;
	private View headerView;
	private View footerView;
	private View topView;
	/**
	 * Pixel height of the address bar dimension, read in initMainView; adjustHeaderHeight
	 * subtracts it twice for the home minimum height and reportVisibleHomeCards adds it to the
	 * first card's top.
	 */
	private int addressBarHeight;
	private boolean isAdShown;
	private ChangePageFontSizeCallBack fontSizeCallback;
	private ShoppingUrlListener shoppingController;
	private boolean isAddressTrend;
	private PageFindView pageFindView;
	/**
	 * Time showCustomView opened the current custom view; checkVideoPlayTime compares the close
	 * time with it, and 0 means no start was recorded.
	 */
	private long customViewStartTime;
	private InputMethodManager inputMethodManager;
	private FrameLayout menuContainer;
	private boolean isBookmarked;
	private boolean isLoading;
	private TabSaveScheduler webViewGlue;
	private BrowserMainView browserMainView;
	private NewsController newsController;
	private boolean finishing;
	/**
	 * The last search word seen in a loaded page title; updateSearchEngine and showRemindInfoBar
	 * run the sensitive-word check only when the word differs from it, and the home and clean
	 * paths reset it to empty.
	 */
	private String pendingUrl = "";
	private ADBlockViewController adBlockController;
	private PermissionWarnViewCtrlNew permissionWarnController;
	private SmartInputPage searchInputPage;
	private int itemViewWidth;
	private CompoundDrawableTextView downloadTipView;
	private DownloadDoneView downloadDoneView;
	private WatchingVideoReminderView videoReminderView;
	private FiveStarView fiveStarView;
	/**
	 * Seven file counts filled by loadFileTypeCounts in the order picture, video, audio, apk, zip,
	 * document, other; reportStatistics sends one entry per slot and sends nothing while this is
	 * still null.
	 */
	private int[] tempLocation;
	private LockAnimationController fadeAnimator;
	/**
	 * False until the scroll view reports ready in initMainView; applyScrollOffset does nothing
	 * before then, so header offsets only start once the scroll view is ready.
	 */
	private boolean fiveStarShown;
	private View maskView;
	/**
	 * The flag setSwitching writes. While true, onKeyDownEvent, onKeyUpEvent,
	 * onGenericMotionEvent, onTrackballEvent, isTouchLocked and onTouchEvent all answer true, and
	 * command 7 skips its browsing-time report.
	 */
	private boolean isDestroyed;
	/**
	 * Delayed tab.onHidden call posted by showMultiWindow; it clears this field when it runs, and
	 * runPendingRunnable runs it early.
	 */
	private Runnable pendingRunnable;
	private DownloadPopupStateChangeCallback downloadPopupCallback;
	private boolean iconsDirInited;
	public AddressBar addressBar;
	public ToolBar toolBar;
	public KMenuPopWindow menuPopWindow;
	/**
	 * Pixel size of the flexible_space_image_height dimension, set in initMainView. The header
	 * code treats it as the scroll distance over which the home header collapses: scroll offsets
	 * are clamped to it and snapping goes either to 0 or to it.
	 */
	protected int currentTabIndex;
	/**
	 * True when the launching intent is a VIEW intent with data addressed outside this app, as
	 * isIntentHandled reports; recomputed on each onNewIntent and used to pick the stats source
	 * and whether the home view is built at startup.
	 */
	private boolean fromRestore;
	private boolean isPaused;
	private final int maxCount = 1000;
	FullScreenStatus fullScreenStatus = null;
	/**
	 * Filters consulted by dispatchCommand in insertion order; the constructor adds the
	 * full-screen status first and this controller second, and onDestroy removes this controller.
	 */
	ArrayList<Command.Filter> filters = new ArrayList<Command.Filter>();
	/**
	 * Reported as the page label by toggleTabSwitch when the current tab is on the home page.
	 */
	private String lastUrl = "0";
	/**
	 * False until handleLaunchIntent finishes its first run, and false again after onDestroy.
	 * While false, onNewIntent only stores the intent, handleExternalIntent does nothing, restored
	 * tabs are not applied and onTouchEvent consumes touches.
	 */
	private boolean isActive = false;
	/**
	 * True when the constructor received a saved-state bundle, which Android passes only when the
	 * activity is recreated. It turns off the data loading overlay and the staged launch, and
	 * changes how the launch intent is deferred.
	 */
	private boolean firstRunDone = false;
	private TabRestoreGuard webDataGlue = null;
	private boolean isStarted = false;
	/**
	 * True until the first runPendingIntent call, which clears it for good; onNewIntent's
	 * reload-current-page path for the app's own intents only applies while it is still true.
	 */
	private boolean canHandleLinks = true;
	/**
	 * Intent waiting until the controller is active or the saved tabs are restored;
	 * handleIncomingIntent clears it when it handles one.
	 */
	private Intent pendingIntent = null;
	/**
	 * True while the home data loading overlay is on screen; removeDataLoadingView takes the
	 * overlay away and releases the switching flag it held.
	 */
	private boolean dataLoadingShown = false;
	private FrequentlyVisitRemind frequentlyVisitRemind = new FrequentlyVisitRemind();
	public boolean isMainVisible = true;
	/**
	 * Set after onNewIntent handles a notification-bar search; onResume then stops relaunching the
	 * activity for that action.
	 */
	private boolean dataCleanPending = false;
	private PackageReceiver broadcastReceiver = new PackageReceiver();
	private boolean isCollapsed = false;
	/**
	 * Supplies the private browsing panel controller, built with the static activity, to the lazy
	 * holder; callers reach it through the holder's peek and get.
	 */
	private final Lazy<PrivateBrowsingPanelController> lazyActionBar = new LazyLoader() {
		public PrivateBrowsingPanelController createPopup() {
			return new PrivateBrowsingPanelController(MainController.activity);
		}

		@Override
		public Object create() {
			return createPopup();
		}
	};
	private long lastActionTime = 0L;
	/**
	 * Cleared once a non-forced exposure pass reaches the last home card; after that
	 * onScrollDirectionChanged stops reporting, while forced passes still run.
	 */
	private boolean canReportCards = true;
	/**
	 * Highest home card index already reported, -1 when none. Forced passes reset it to -1 first
	 * so the whole visible range is sent again.
	 */
	private int lastReportedCardIndex = -1;
	/**
	 * Gate for the clear-data quit dialog: showQuitDialog(long) returns at once while it is false.
	 * Confirming that dialog clears it, and closing the download quit dialog with anything other
	 * than its two buttons sets it again.
	 */
	private boolean cleanExitRequested = true;
	/**
	 * Listens on notification channel two; the message is matched as a string key, and the value
	 * must be a Boolean since each branch casts it.
	 */
	NotificationService.Listener notificationListener = new NotificationService.Listener() {
		@Override
		public void notify(int channel, Object msg, Object val) {
			if (channel == NotificationService.CHANNEL_TWO) {
				if ("pref_display_news_feed".equals(String.valueOf(msg))) {
					homeCardShown = (Boolean) val;
					WebTab currentTab = tabController.getCurrentTab();
					// With no current tab the home button counts as needing disabling, so it is
					// enabled only when the news feed is shown.
					boolean needDisable = currentTab != null ? currentTab.isHomeOrLastHome() : true;
					toolBar.setHomeButtonEnable(homeCardShown || !needDisable);
				} else if ("fraud_prevention".equals(String.valueOf(msg))) {
					adBlockEnabled = (Boolean) val;
				} else if("downloads_protection".equals(String.valueOf(msg))){
					downloadsProtectionEnabled = (Boolean) val;
				} else if ("trending_bar_enable".equals(String.valueOf(msg))) {
					if (addressBar != null) addressBar.onDisplayChanged((Boolean) val);
				}
			}
		}
	};
	/**
	 * Main-looper handler for the numbered messages: 101 opens a test URL queued by
	 * loadTestingWebs, 102 applies a context-menu choice for a link, 103 and 104 show the
	 * download-done view and the video reminder. It also runs resetSwitchingRunnable and the
	 * delayed tab hide.
	 */
	private Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 101: {
					DebugLog.log("TEST_WEB", "load test web url:" + msg.obj);
					openTabWithEntry(new UrlEntity((String) msg.obj), 4, 1);
					break;
				}
				case 102: {
					String url = msg.getData().getString("url");
					if (url != null && url.length() != 0) {
						// The message object is a map holding the web view under "_web_view_"; the
						// choice is dropped unless that view is still the visible one, so a menu
						// raised on a tab that has since been switched away does nothing.
						KWebView view = (KWebView) ((HashMap) msg.obj).get("_web_view_");
						if (getCurrentWebView() == view) {
							switch (msg.arg1) {
								case R.string.contextmenu_copypiclink:
									DeviceUtils.copyToClipboard(activity, url);
									break;
								// The incognito entries open the link in an incognito tab, and the
								// normal picture-link entry opens a normal new tab.
								case R.string.contextmenu_open_in_incognito_tab:
								case R.string.contextmenu_openpiclink_incognito_newtab:
									openUrlFromWidget(url);
									break;
								case R.string.contextmenu_openpiclink_newtab:
									openInNewTab(url);
									break;
								case R.string.contextmenu_share:
									if (activity != null) {
										ShareUtils.share(activity, url, null);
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
					boolean show = (Boolean) msg.obj;
					if (show) {
						downloadDoneView.setVisible(show);
						break;
					}
					// A false value does not hide the view; it asks the download manager to
					// schedule its message 2000 ms later.
					DownloadManagerImp manager = DownloadController.getInstance().downloadManager;
					manager.scheduleDelayedMessage(2000L);
					break;
				}
				case 104: {
					boolean show = (Boolean) msg.obj;
					if (show) {
						videoReminderView.setVisible(show);
					}
					break;
				}
				default:
					break;
			}
		}
	};
	/**
	 * Also bound to the main looper; postBrowserTask schedules videoReminderCheck on it and the
	 * video album menu entry cancels it.
	 */
	private Handler backgroundHandler=new Handler(Looper.getMainLooper());
	// Shows the video reminder when an unplayed video exists in the private album
	private Runnable videoReminderCheck = new Runnable() {
		@Override
		public void run() {
			// Asks the private album for at most one video whose played flag is 0, newest id
			// first; only whether a row exists matters.
			Cursor cursor = activity.getContentResolver()
					.query(PrivateAlbumContract.Videos.contentUri, new String[]{"_id"},
					"is_video_played=?", new String[]{"0"}, "_id DESC LIMIT 1");
			if (cursor != null) {
				// The reminder may show on any page unless the home-only setting is on, in which
				// case the current tab must be on the home page; either way the activity must be
				// resumed. Each showing increments the stored reminder count.
				boolean homeOnlyAndOnHome = PrefSettingsModel.getInstance().isHomeOnlyReminder() && isCurrentTabHome();
				boolean anyPage = !PrefSettingsModel.getInstance().isHomeOnlyReminder();
				boolean allowed = isResumed;
				if (cursor.getCount() > 0 && allowed && (anyPage || homeOnlyAndOnHome)) {
					videoReminderView.setVisible(true);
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
	/**
	 * Added in onResume and removed in onPause, so network changes are only applied while the
	 * activity is in the foreground; a null NetworkInfo is ignored.
	 */
	private NetworkStateObserver.NetworkStateListener networkStateListener = new NetworkStateObserver.NetworkStateListener() {
		@Override
		public void onNetworkChanged(NetworkInfo info) {
			if (info != null) {
				boolean available = info.isAvailable();
				onNetworkToggle(available);
				Logger.d("MainController", "onNetworkToggle:" + available);
			}
		}
	};
	/**
	 * Posted by setSwitching(true) to clear the switching flag after 1000 ms.
	 */
	Runnable resetSwitchingRunnable = new Runnable() {
		@Override
		public void run() {
			setSwitching(false);
		}
	};
	/**
	 * Registered in onResume and removed in onPause, so clipboard changes are only handled while
	 * resumed.
	 */
	private ClipboardManager.OnPrimaryClipChangedListener clipChangedListener = new ClipboardManager.OnPrimaryClipChangedListener() {
		@Override
		public void onPrimaryClipChanged() {
			DeviceUtils.handleClipChange(getContext(), null, "text/cmb.copy");
		}
	};
	/**
	 * Receives stage changes from the news controller. Changes for tabs other than the current one
	 * are ignored, except in onSwitchTab. Moving from the list stage back to a home stage tells
	 * the home page controller it is visible again, and the opposite move tells it it is hidden.
	 */
	private NewsController.ControllerListener newsControllerListener = new NewsController.ControllerListener() {
		@Override
		public void onCurrentStageChanged(WebTab tab, NewsController.Action action, NewsController.Stage oldStage,
				NewsController.Stage newStage) {
			WebTab currentTab = tabController.getCurrentTab();
			if (currentTab != null && tab != null && tab == currentTab) {
				// The address bar hint only follows the news stage while the tab is not showing a
				// web page.
				if (tab.getTabState() != WebTab.TabState.STATE_WEB_PAGE) {
					updateHintForStage(newStage);
				}
				if ((newStage == NewsController.Stage.HOME || newStage == NewsController.Stage.LAST_HOME)
						&& oldStage == NewsController.Stage.LIST && bottomBarController != null) {
					bottomBarController.onVisibilityChanged(true);
				}
				if (newStage == NewsController.Stage.LIST
						&& (oldStage == NewsController.Stage.HOME || oldStage == NewsController.Stage.LAST_HOME)
						&& bottomBarController != null) {
					bottomBarController.onVisibilityChanged(false);
				}
			}
		}

		@Override
		public void onOpenAndShowTab(WebTab tab) {
			WebTab currentTab = tabController.getCurrentTab();
			if (currentTab != null && tab != null && tab == currentTab && tab.getTabState() != WebTab.TabState.STATE_WEB_PAGE) {
				updateHintForStage(NewsController.Stage.HOME);
			}
		}

		@Override
		public void onSwitchTab(WebTab tab) {
			if (tab != null && tab.getTabState() != WebTab.TabState.STATE_WEB_PAGE) {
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

	/**
	 * Runs when the activity is created, before onRestoreState. The static activity is set before
	 * the helpers below read it, and the full-screen status is added as a filter before this
	 * controller.
	 */
	public MainController(Activity activity, Bundle bundle) {
		MainController.activity = activity;
		if(null != bundle ){
			firstRunDone=true;
		}
		// Sets the switching flag so input callbacks answer true; the reset posted for 1000 ms
		// later, or finishInitUi and removeDataLoadingView, clear it again.
		setSwitching(true);
		dataManager = PrefSettingsModel.getInstance();
		history = BrowserEngine.getInstance().getManagers().getHistory();
		PrefSettingsModel.getInstance().registerMainController(this);
		this.menuHandler = new WebContextMenuHandler(this);
		this.downloadHandler = new DownloadHandler(this);
		// The tab controller reports back to this class as delegate and tab action listener, and
		// the tab switch manager binds to it to supply thumbnails.
		tabController=new KTabController();
		tabController.setDelegate(this);
		tabController.setTabActionListener(this);
		TabSwitchManager.getInstance().bindController(tabController, activity);
		tabController.setThumbDelegate(TabSwitchManager.getInstance());

		BookmarkFavorites.getInstance(getContext()).setTabController(tabController);
		TypedValue tv = new TypedValue();
		// Resolves the theme's action bar size attribute and converts it to pixels; the value
		// sizes the action bar background and the offset applied during action modes before
		// Android M.
		activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true);
		actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,activity.getResources().getDisplayMetrics());
		fullScreenTool = new FullScreenTool(MainController.activity, this);
		//全屏状态栏观察者
		fullScreenStatus = new FullScreenStatus(this);
		fullScreenStatus.addObserver(this);
		fullScreenTool.setFullScreenStatus(fullScreenStatus);
		// Added before this controller, so dispatchCommand asks the full-screen status first
		// whether to intercept a command.
		addFilter(fullScreenStatus);
		addFilter(this);
		// Inflates the root layout and sets rootView; the main content views are inflated into it
		// later by finishInitUi.
		initContentView();
		securityPageController = new SecurityPageController(this);
		SafeService.getInstance().register(securityPageController);
		NetworkStateObserver.register(MainController.activity.getApplicationContext());
		infoBarController = new IncognitoInfoBarHelper(this,tabController);
		pageReady = false;
		LanguageCountry.getInstance().register(KApplication.getInstance());
		animationHelper = new ExitAnimationController(this);
		if(dataManager.isNotificationSearch()) NotificationHelper.init();
		privateBrowsingController = new ResourceBlockChecker();

		// A bus owned by this controller; getEventBus and getService(5) hand it out, finishInitUi
		// posts a BrowserEvent on it and voice results are posted as a TextHolder.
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
			if(PrefSettingsModel.getInstance().isNotificationSearch()){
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
		// Command 8 is handled by applyTabCreateOptions, which stores the opened tab back into the
		// options. The Boolean second argument reaches shouldIntercept, which dismisses the find
		// view only when it is true, here when the restored flag is not set. If a filter consumed
		// the command, the options still hold whatever tab they had before.
		dispatchCommand(8, valuesOut, Boolean.valueOf(!valuesOut.isRestoredFlag()));
		return valuesOut.getTab();
	}
	/**
	 * The type argument is a Configuration orientation: portrait (1) expands the header to 204 dp
	 * and landscape (2) collapses it to 50 dp, both scrolled back to the top, while any other
	 * value keeps the current scroll. The home layout's minimum height is the screen height less
	 * two address bars and currentY: 1920 - 2 * 150 - 60 = 1560 px with a 60 px status bar.
	 */
	private void adjustHeaderHeight(int type, int currentY){
		if(interceptView!= null && scrollView!= null && homeLayout!= null){
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) interceptView.getLayoutParams();
			int minHeight = ScreenMetrics.getScreenHeight(activity)- addressBarHeight*2- currentY;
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
						// The offset is set to currentTabIndex so the header is drawn fully
						// collapsed even at scroll 0, which matches onScrollChanged using
						// currentTabIndex while isCollapsed is true.
						applyScrollOffset(currentTabIndex);
						break;
					default:
						// Other types keep the scroll position and just reapply the header offset
						// for it.
						scrollView.scrollToY(scrollView.getCurrentScrollY());
						applyScrollOffset(scrollView.getCurrentScrollY());
						break;
				}
		}
	}

	/**
	 * Finds which home card band holds the bottom edge of the visible area and reports card
	 * exposure. Cards start below the header, address bar and quick access area and are 158 dp
	 * tall each. Without force only a newly reached card is reported and reporting stops for good
	 * at the last card; with force every card from 0 up to the reached one is sent.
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
		// A zero quick access height returns without reporting and without touching the counters.
		if(offset== 0){
			return;
		}
		int cardHeight= UIUtil.dpToPx(activity,158.0F);
		int reportPosition=0;
		// Example at 3x density: currentTabIndex 600, address bar 150 and quick access 500 put the
		// first card at 1250, and cards are 474 px; scrollY 400 with a 1500 px view gives a bottom
		// edge of 1900, inside 1724..2198, so card 1 is reached. A bottom edge outside every band
		// leaves the position at 0.
		int startReportY =currentTabIndex +addressBarHeight + offset;
		int endReportY=scrollY+ scrollView.getHeight();
		for(int i=0;i<cards;i++){
			if(endReportY>=startReportY+ cardHeight*i&&endReportY<=startReportY+ cardHeight*(i+1)){
				reportPosition=i;
				break;
			}
		}
		if(reportPosition==cards-1&&!force){
			canReportCards=false;
		}
		// Only progress is reported: a position at or below the last reported index sends nothing,
		// so scrolling back up never repeats a card.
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
	 * Used for commands 10, 11, 12 and 20; the message is dropped when no web view is visible.
	 */
	private void sendMessageToWebView(Message msg) {
		KWebView kWebView = getCurrentWebView();
		if (null != kWebView) {
			kWebView.dispatchMessage(msg);
		}
	}

	/**
	 * The list stage sets the HomePage menu mode to NEWS and blanks the hint with a single space;
	 * the home stages restore NORMAL and the standard hint. Any other stage leaves both unchanged.
	 */
	private void updateHintForStage(NewsController.Stage stage) {
		if (stage == NewsController.Stage.LIST) {
			PageState.HomePage.setMode(MenuType.NEWS);
			if (addressBar != null) addressBar.setHint(" ");
		} else if (stage == NewsController.Stage.HOME || stage == NewsController.Stage.LAST_HOME) {
			String hint = getContext().getResources().getString(R.string.inputorsearch);
			PageState.HomePage.setMode(MenuType.NORMAL);
			if (addressBar != null) addressBar.setHint(hint);
		}
	}
    private static boolean sInitialized;
    private HomePageController bottomBarController;
    /**
     * Released in onDestroy, where any exception from release is swallowed.
     */
    private BrowserHelper browserHelper;
    private float scaleFactor;
    private boolean pendingHomeRefresh;
    private Runnable quitRunnable;
    private long lastQuitTime;
    private boolean isNewsStage;
    private int toolbarOffset;
    /**
     * Start of the current browsing span, reset by showHomePage and onResume; openTabWithEntry and
     * reportBrowsingTime report whole seconds since it.
     */
    private long browseStartTime;
    private long lastCheckTime;

    /**
     * Hidden panels are made INVISIBLE rather than GONE, so they keep their place in the layout;
     * each side is skipped while its controller does not exist.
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
     * Set by the first quit back press, which only shows the press-again toast; resetAndOpenMenu
     * and any touch clear it, so a second press only quits if nothing happened in between.
     */
    private boolean hasPressedBackOnce;



    /**
     * Command 23. The user agent and referer come from the visible web view; without one the
     * default user agent and an empty referer are sent.
     */
    private void showDownloadDialog(String url, String mimeType, long contentLength) {
        String userAgent;
        String referer;
        KWebView webView = getCurrentWebView();
        userAgent = webView != null ? webView.getSettings().getUserAgentString() : UrlEntity.getDefaultUserAgent();
        referer = webView != null ? webView.getUrl() : "";

        downloadHandler.startDownload(activity, url, userAgent, null, mimeType, contentLength, referer, false);
    }


    /**
     * Reached from download broadcast type 3 with its download_task_count_param1 flag and the
     * download task count; the count arrives as delayMillis, so a nonzero count leads to the
     * downloading quit dialog. With quit confirmation on, the two-press flow in handleQuitRequest
     * runs, otherwise the clear-data quit dialog opens.
     */
    private void handleBackPress(boolean backPressedTwice, long delayMillis) {
        PrefSettingsModel prefModel = PrefSettingsModel.getInstance();
        if (prefModel.isQuitConfirmEnabled()) {
            handleQuitRequest(backPressedTwice, delayMillis);
        } else {
            showQuitDialog(delayMillis);
        }
    }

    /**
     * With animate set and the tab switcher closed, the ad scroll view is shown, the home
     * container hidden and the switch animation run: a vertical overlay from the snapshot when
     * verticalOverlay is set, otherwise a horizontal slide. Otherwise the end state is set at
     * once, with the content container's horizontal shift cleared.
     */
    private void animateTabSwitch(boolean animate, boolean verticalOverlay, Bitmap img) {
        if (animate && !isTabSwitchShowing()) {
            WebTab current = tabController.getCurrentTab();
            setPanelsVisibility(true, false);
            if (switchAnimation != null) {
                if (verticalOverlay) {
                    // The last argument tells the overlay whether the tab being left shows a web
                    // page rather than the home page.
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
     * Slot i of the counts goes out with type byte i + 1, so pictures are type 1 and other files
     * type 7; a null array, meaning loadFileTypeCounts never ran, sends nothing.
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

    /**
     * Reloads the current page instead of opening a new tab when an external intent asks for the
     * URL already shown. One trailing slash is ignored on both sides, so "site/path/" matches
     * "site/path". A home tab or an empty URL never matches. Returns true when the reload
     * happened.
     */
    private boolean resetTabIfSameUrl(UrlEntity urlE) {
        boolean handled = false;
        if (urlE != null && !TextUtils.isEmpty(urlE.getUrl())) {
            String targetUrl = urlE.getUrl();
            WebTab targetTab = tabController.getCurrentTab();

            if (targetTab != null && !targetTab.isHomeOrLastHome()) {
                String loadingUrl = targetTab.getOriginalUrl();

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
     * Restores only when session data is available and the snapshot holds at least one tab; after
     * a successful restore the waiting intent is handled and the current tab shown. Returns
     * whether that happened.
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
     * Treats the input as a search only when it matches neither Android's web URL pattern nor the
     * app's own URL pattern and UrlUtils classifies it as type 0; then the default engine's search
     * URL is opened. Returns true whenever the input was taken as a search, even if no default
     * engine exists and nothing opens; false means the caller must treat it as an address.
     * "weather today" is searched, while a bare host name with a dot returns false.
     */
    private boolean handleNonUrlInput(String query, Bundle appData, String extraData) {
        boolean handled = false;
        if (query != null) {
            String pureUrl = UrlUtils.normalizeInput(query).trim();
            if (!Patterns.WEB_URL.matcher(pureUrl).matches()
                    && !UrlPatternHolder.urlPattern.matcher(pureUrl).matches()
                    && UrlUtils.getInputType(pureUrl) == 0) {
                // Not a URL: search it with the default engine
                SearchEngine engineInfo = dataManager.getDefaultSearchItem();
                if (engineInfo != null) {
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

    /**
     * Backs the share entries; the address bar must exist, since its URL is read for the report
     * without a null check.
     */
    private void shareCurrentPage() {
        shareCurrentUrl();
        UserBehaviorLogManager.reportWithLabel("55", "3", addressBar.getUrl());
    }



    /**
     * Sends the current page to the home screen. A missing title, the "__title_bar_loading__"
     * marker or the localized loading text is replaced by the URL. isLoading is set so the next
     * configuration change resets PageSaveUtils.
     */
    private void bookmarkCurrentPage() {
        String titleBasic = getActivity().getResources()
                .getText(R.string.title_bar_loading).toString();
        KWebView kWebView = getCurrentWebView();

        if (kWebView != null) {
            String title = kWebView.getTitle();
            String url = kWebView.getUrl();
            if (TextUtils.isEmpty(title) || title.equals("__title_bar_loading__")
                    || title.equals(titleBasic)) {
                title = url;
            }

            // "Send to desk": the page goes to the home screen as a shortcut.
            PageSaveUtils.sendToDesktop(getActivity(), title, url);
            isLoading = true;
            UserBehaviorLogManager.reportWithLabel("55", "4", addressBar.getUrl());
        }
    }

    /**
     * Backs the translate page item: the current page URL is handed to TranslateHelper; nothing
     * happens without a visible web view.
     */
    private void startFullScreenAccess() {
        if (getCurrentWebView() != null) {
            TranslateHelper.translatePage(getCurrentWebView().getUrl());
        }
    }

    /**
     * Backs the translate cancel item by showing the translate bar again.
     */
    private void stopFullScreenAccess() {
        if (getCurrentWebView() != null) {
            TranslateHelper.showTranslateBar();
        }
    }

    /**
     * The find view is inflated from its stub on first use, then attached to the visible web view.
     * Full-screen status is switched on while it is open, and dismissFindView switches it off
     * again. The report label is 11 when full-screen mode is enabled, 10 otherwise.
     */
    private void showFindInPage() {
        if (pageFindView == null) {
            initPageFindView();
        }
        pageFindView.attachWebView(getCurrentWebView());

        getFullScreenStatus().setFullScreen(true);

        if (getCurrentWebView() != null) {
            String url = getCurrentWebView().getUrl();
            if (fullScreenStatus.isFullScreenEnabled()) {
                UserBehaviorLogManager.reportWithLabel("55", "11", url);
            } else {
                UserBehaviorLogManager.reportWithLabel("55", "10", url);
            }
        }
    }

    /**
     * Serves both the enter and the exit full-screen menu items; the change of mode itself is left
     * to FullScreenStatus.switchFullScreenMode.
     */
    private void exitFullScreen() {
        fullScreenStatus.switchFullScreenMode();

        if (getCurrentWebView() != null) {
            UserBehaviorLogManager.reportWithLabel("55", "10", getCurrentWebView().getUrl());
        }
    }

    /**
     * Reports the normal and private tab counts; called on the first quit back press.
     */
    private void reportTabMaxCount() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("value", String.valueOf(tabController.getNormalTabCount()));
        params.put("value1", String.valueOf(tabController.getPrivateTabCount()));
        UserBehaviorLogManager.reportWithParams("tool", "tab_max", params);
    }

    /**
     * Creates the shared TabSaveScheduler on first use; updateTabSession uses the same instance.
     * onSaveState calls saveTab(2, false) and finishAndExit calls saveTab(3, true).
     */
    private void updateTabGlue(int tabId, boolean isCurrentTab) {
        if (webViewGlue == null) {
            webViewGlue = new TabSaveScheduler(tabController);
        }
        webViewGlue.saveTab(tabId, isCurrentTab);
    }


    /**
     * The exit dialog with four clear-on-exit check boxes: history, cache, passwords, cookies. Its
     * stats array has five slots, where slot 2 is always false and passwords and cookies move to 3
     * and 4. Confirming saves each changed preference, then exits or clears data as below; cancel
     * (close type 2) only reports an all-false selection.
     */
    private void showQuitDialog(long delayMillis) {
        if (!cleanExitRequested) return;
        final PrefSettingsModel settingsModel = PrefSettingsModel.getInstance();
        final boolean clearHistory = settingsModel.isClearHistoryExit();
        final boolean clearCache = settingsModel.isClearCacheOnExit();
        final boolean clearPassword = settingsModel.isClearPasswordFormOnExit();
        final boolean clearCookies = settingsModel.isClearCookieOnExit();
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

                // The dialog's selection must hold at least six entries; a null or shorter array
                // ignores the close and nothing is saved.
                if (selected == null || selected.length < 6) return;

                if (closeType == 0) {
                    // Reports the file counts gathered by loadFileTypeCounts, which
                    // notifyDownloadCount runs before asking for the task count.
                    reportStatistics(tempLocation);
                    // Blocks this dialog from being built again until the download quit dialog
                    // hands control back.
                    cleanExitRequested = false;
                    // Only preferences whose box changed are written back.
                    if (clearHistory != selected[0]) {
                        settingsModel.saveClearHistoryExit(selected[0]);
                    }
                    if (clearCache != selected[1]) {
                        settingsModel.saveClearCacheOnExit(selected[1]);
                    }
                    if (clearPassword != selected[2]) {
                        settingsModel.saveClearPasswordFormOnExit(selected[2]);
                    }
                    if (clearCookies != selected[3]) {
                        settingsModel.saveClearCookieOnExit(selected[3]);
                    }
                    optionReport[0] = selected[0];
                    optionReport[1] = selected[1];
                    optionReport[2] = false;
                    optionReport[3] = selected[2];
                    optionReport[4] = selected[3];
                    // Event code 1 when quit confirmation is on, 2 when it is off.
                    byte eventCode = settingsModel.isQuitConfirmEnabled() ? (byte) 1 : (byte) 2;
                    ClearWindowStats.reportClearWindow((byte) 3, optionReport,
                            eventCode, (byte) 1);
                    // With no delay, an empty selection exits at once. Otherwise the chosen data
                    // is cleared only when the message animation ends, and the exit follows it.
                    // With a delay, the data is cleared right away, before showQuitDialog.
                    if (delayMillis == 0L) {
                        if (!selected[0] && !selected[1] && !selected[2] && !selected[3]) {
                            finishAndExit();
                        } else {
                            String message = getActivity().getResources().getText(R.string.pb_toast_data_cleaned_hint).toString();
                            animationHelper.showWithMessage(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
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
                        showQuitDialog();
                    }

                    SearchEngineHelper.reportSetting(1, 4, 0);

                } else if (2 == closeType) {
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


    private int toolbarsHeight;

    /**
     * Handler for command 8. A request with a usable entity, or with flag 8, loads a page through
     * openTabFromRequest; any other request opens a fresh home tab through openNewTab. Afterwards
     * the news controller is told about the page, the toolbar refreshed, the tab written back into
     * the request so resolveTab can return it, and the orientation lock released.
     */
    private void applyTabCreateOptions(KTabController.TabCreateOptions request) {
        boolean extractTab = request.isEntityUsable() ;
        extractTab = extractTab || request.hasFlag(8);

        boolean useActiveTab = !extractTab;

        WebTab resultTab = null;
        if (useActiveTab) {
            resultTab = openNewTab(request);
        } else if (extractTab) {
            resultTab = openTabFromRequest(request);
            if (addressBar != null) {
                addressBar.refreshRemoteImages();
                // When the address bar already tracks the current tab, its download tip info is
                // reset to an empty TabInfo and the tips are refreshed for the tab.
                if (addressBar.getTabMap().get(tabController.getCurrentTab()) != null) {
                    addressBar.getTabMap().get(tabController.getCurrentTab())
                            .update(new TabInfo(false, false, "", "", 0L, ""));
                    addressBar.showDownloadTipsFor(tabController.getCurrentTab(), 2);
                }
            }
        }

        if (newsController != null && resultTab != null) {
            newsController.executeOpenPage(resultTab);
        }
        updateToolBarState();
        if (fullScreenState < tabController.getTabCount()) {
            fullScreenState = tabController.getTabCount();
        }
        if (request != null) {
            request.setTab(resultTab);
        }

        if (flagAd && resultTab != null) {
            releaseTab(resultTab);
            flagAd = false;
        }
        resetOrientation();

    }

    private boolean flagAd;



    /**
     * Snaps the home header after a drag stops part way: dragging up collapses it once a third of
     * the distance is scrolled, dragging down keeps it collapsed only past two thirds. With
     * currentTabIndex 600, an upward stop at 250 goes to 600 and a downward stop at 350 goes to 0.
     * Positions at or past currentTabIndex are left alone.
     */
    private void snapHeaderToPosition(ScrollDirection dragDirection) {
        int curScrollPos = scrollView.getCurrentScrollY();
        if (curScrollPos < currentTabIndex) {
            if (dragDirection == ScrollDirection.UP) {

                if (curScrollPos >= (currentTabIndex / 3)) {
                    scrollView.scrollToY(currentTabIndex);
                } else {
                    scrollView.scrollToY(0);
                }
            } else if (dragDirection == ScrollDirection.DOWN) {

                if (curScrollPos >= (currentTabIndex * 2 / 3)) {
                    scrollView.scrollToY(currentTabIndex);
                } else {
                    scrollView.scrollToY(0);
                }
            }
        }
    }



    /**
     * Two-press quit. The first press, unless backPressedTwice is set, only reports tab counts and
     * shows the press-again toast. Once quitting, a nonzero download count opens the downloading
     * dialog; configured exit clearing runs behind the clean animation before finishing; otherwise
     * the activity finishes after 200 ms.
     */
    private void handleQuitRequest(boolean backPressedTwice, long delayMillis) {
        // The exit menu entries send true as download_task_count_param1, so when broadcast type 3
        // carries it back they quit on the first press; the home back path sends false and needs
        // two presses.
        if (hasPressedBackOnce || backPressedTwice) {
            hasPressedBackOnce = true;
            reportStatistics(tempLocation);

            if (delayMillis > 0L) {
                showQuitDialog();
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
     * Switches the view to the current tab's home page. After ensureHomeView, which creates the
     * home page controller when missing, that controller is used without checks. The address bar
     * is hidden on home, and other code reads an INVISIBLE address bar as meaning the home page is
     * showing.
     */
    private void showHomePage(boolean animate, boolean justCollapse) {
        browseStartTime = System.currentTimeMillis();
        // Cancels a running switch animation before another one starts.
        if (switchAnimation != null) {
            switchAnimation.cancelAnimations();
        }
        ensureHomeView();
        // Animates only while the tab switcher is closed; otherwise the ad view is hidden, the
        // home container shown and its translation reset at once.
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
            // Security level 2 is used for the home page on both the address bar and the
            // full-screen tool.
            addressBar.updatePageState(PageState.HomePage, true);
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
        resetOrientation();
        WebTab homeTab = tabController.getCurrentTab();
        // Restores the home state saved in the tab's tag, drops its security info bar and shows
        // the URL-visit info bar, except when the activity was launched from the search widget or
        // the assist gesture.
        if (homeTab != null) {
            bottomBarController.restoreState(homeTab.getTag());
            homeTab.dismissSecurityInfoBar();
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
            // lastReportedCardIndex is reset to -1 before the visible home cards are reported.
            lastReportedCardIndex = -1;
            reportVisibleHomeCards(scrollView.getCurrentScrollY(), true);
        }

    }

    /**
     * Switches to the current tab's web page: runs or skips the switch animation, shows the
     * address bar in web page state with the tab's font size and security icon, and reports the
     * page view as page 2.
     */
    private void showWebPage(boolean animate, boolean reverse, Bitmap snapshot) {
        if (bottomBarController != null) {
        }
        animateTabSwitch(animate, reverse, snapshot);
        if (addressBar != null) {
            addressBar.setVisibility(View.VISIBLE);
            addressBar.updatePageState(PageState.WebPage, true);
            WebTab curTab = tabController.getCurrentTab();
            if (curTab != null) {
                curTab.applyFontSize();
                addressBar.setSecurityIcon(curTab.getSafetyState().getSafeState());
                fullScreenTool.setSecurityLevel(curTab.getSafetyState().getSafeState());
            }
        }
        refreshAddressBar();
        updateToolBarState();
        resetOrientation();
        if(bottomBarController != null){
            bottomBarController.enterHomePage(false);
        }

        HashMap<String, String> report2 = new HashMap<>();
        report2.put("action", "51");
        report2.put("page", "2");
        report2.put("types", "0");
        StatsReporter.reportEvent("armorfly_browsing_page_operation", report2);
    }

    /**
     * Creates the TabRestoreGuard on first use and returns whether it restored the tabs.
     */
    private boolean restoreWebData(SessionData webData) {
        if (webDataGlue == null) {
            webDataGlue = new TabRestoreGuard(this);
        }
        return webDataGlue != null ? webDataGlue.restoreTab(webData) : false;
    }

    /**
     * Opens the tab list unless it is already open or the current tab has no web view. A home tab
     * saves the home controller state in its tag first, and the screen orientation is locked while
     * the list is up.
     */
    private void toggleTabSwitch() {
        if (tabSwitchController.isActive()) {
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
        tabSwitchController.showTabList();
        if (MultiWindowController.isIncognito()) {
            // Private mode reports without a page label; otherwise the label is lastUrl on home or
            // the address bar URL on a web page.
            UserBehaviorLogManager.report("55", "15");
        } else if (addressBar != null) {
            UserBehaviorLogManager.reportWithLabel("55", "12", isHome ? lastUrl :addressBar.getUrl());
            resetInfoBarCounter();
        }
    }

    /**
     * Cancels the delayed tab hide and runs it now, so it happens before a tab switch rather than
     * after it; the runnable clears the field itself.
     */
    private void runPendingRunnable() {
        if (pendingRunnable != null) {
            handler.removeCallbacks(pendingRunnable);
            pendingRunnable.run();
        }
    }

    /**
     * 0 while the address bar has not been inflated; getContentRect subtracts it.
     */
    private int getAddressBarHeight() {
        return addressBar != null ? addressBar.getHeight() : 0;
    }

    private int getToolBarHeight() {
        return toolBar.getHeight();
    }


    /**
     * On the home page the app's own store listing URL, built from the package name, is shared
     * with an empty title; otherwise the visible page's URL and title. Nothing happens on a web
     * page without a web view.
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
     * Handler for command 3, the back action. When the tab's saveSnapshot call returns true, the
     * security icons are refreshed and the URL is remembered for the search checks. Otherwise, on
     * a last-home tab or one that cannot save its session, the news controller steps back and
     * commits the resulting stage, and the search state is cleared. The toolbar is refreshed last.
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
                addressBar.setSecurityIcon(currentTab.getSafetyState().getSafeState());
                fullScreenTool.setSecurityLevel(currentTab.getSafetyState().getSafeState());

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
                if (newsController != null && result.mTab != null) {
                    newsController.commitStageResult(result);
                }
            }
        }
        // getService(17) goes through lazyActionBar.get().
        PrivateBrowsingPanelController controller = getService(17);
        if (controller != null) {
            controller.isPanelShowing();
        }

        updateToolBarState();
    }

    /**
     * Confirmation shown before opening downloads while the tab-clean setting asks for it. Choice
     * 0 runs clearPrivateData and, with the box checked, stops asking next time; any other choice
     * only reports.
     */
    class TabCleanDialog extends BaseDownloadDialog {
        public TabCleanDialog() {
            this.dialogType = 3;
            this.title = getString(R.string.tab_clean_desc);
            this.options = new String[]{getString(R.string.dialog_do_not_ask_again)};
            this.buttons = new String[]{getString(R.string.dialog_btn_download), getString(R.string.cancel)};
        }

        @Override
        public void prepare() {
        }

        @Override
        public void onResult(int which, String url) {
        }

        @Override
        public void onChecked(int which, boolean[] isChecked) {
            if (which == 0) {
                clearPrivateData();
                if (isChecked[0]) {
                    PrefSettingsModel.getInstance().saveNeedShowTabCleanConfirm(false);
                }
                WindowStats.reportWindow(2, 6, 2);
                return;
            }
            WindowStats.reportWindow(2, 3, 2);
        }

        @Override
        public void onDialogCanceled(DialogInterface dialog) {
        }
    }

    private void goForward() {
        boolean skipForward = true;
        WebTab controller = this.tabController.getCurrentTab();
        // Both stage checks are constant: the tab is always reset and the forward step always runs
        boolean needFlush = false && NewsController.Stage.LIST == null;
        if (!(false && NewsController.Stage.DETAILS == null) || !controller.getCurrentWebView().canGoForward()) {
            skipForward = false;
        }
        if (!(controller == null || needFlush)) {
            controller.reset();
        }
        if (!(this.addressBar == null || controller == null)) {
            this.addressBar.setSecurityIcon(controller.getSafetyState().getSafeState());
            this.fullScreenTool.applySecurityIcon(controller.getSafetyState().getSafeState());
        }
        // The news controller records a forward stage result, which is committed only when it
        // carries a tab.
        if (!skipForward && this.newsController != null) {
            NewsController.StageResult result = new NewsController.StageResult();
            this.newsController.executeForward(controller, result);
            if (result.mTab != null) {
                this.newsController.commitStageResult(result);
            }
        }
        updateToolBarState();
    }

    /**
     * Handler for command 5. When the news controller handles the home step, the tab is reset to
     * home and rebound. Otherwise the home view is ensured: with no tab a blank tab is opened, a
     * tab on a web page enters home state, and the search state is cleared.
     */
    private void goHome() {
        WebTab controller = this.tabController.getCurrentTab();
        NewsController.StageResult stageResult = new NewsController.StageResult();
        if (this.addressBar != null) {
            this.addressBar.resetAnimations();
        }
        if (this.newsController == null || !this.newsController.executeHome(controller, stageResult)) {
            ensureHomeView();
            if (controller == null) {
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

    /**
     * While the incognito info bar has shown fewer than three times, its last visited URL is
     * cleared so the same site can trigger it again.
     */
    private void resetInfoBarCounter() {
        if (IncognitoInfoBarHelper.IncognitoPrefs.getShowTimes() < 3) {
            IncognitoInfoBarHelper.IncognitoPrefs.setLastVisitUrl("");
        }
    }

    /**
     * Handler for command 6, the menu button: opens or refreshes the menu, then clears a pending
     * toolbar reminder and guide tip and hides the menu bubble once either was set.
     */
    private void clearPrivacyState() {
        refreshMenuPopup(true);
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

    /**
     * Handler for command 7: opens the tab list and, when the current tab is not a web page,
     * reports the time spent and how far the home page was scrolled. Seconds are whole, so a 2.9 s
     * stay reports 2 and anything under a second reports nothing. BigDecimal rounding mode 4 is
     * half-up.
     */
    private void reportBrowsingTime() {
        if (this.addressBar != null) {
            this.addressBar.resetAnimations();
        }
        showMultiWindow();
        if (this.tabController.getCurrentTab() != null && this.tabController.getCurrentTab().getTabState() != WebTab.TabState.STATE_WEB_PAGE) {
            long diff = (System.currentTimeMillis() - this.browseStartTime) / 1000;
            if (diff > 0) {
                HashMap<String, String> map = new HashMap<>();
                map.put("action", "3");
                map.put("source", "0");
                map.put("browsing_time", "" + diff);
                map.put("site", "1");
                map.put("scrollpixel", "" + new BigDecimal((double) this.maxScrollY).setScale(0, 4));
                double scrollPercentage = 0.0d;
                if (this.scrollView.getHeight() > 0) {
                    // Percentage of the scroll view height, capped at 100: 900 px scrolled in an
                    // 1800 px view gives 50.
                    scrollPercentage = Math.min((((double) this.maxScrollY) * 100.0d) / ((double) this.scrollView.getHeight()), 100.0d);
                }
                map.put("scrollpercentage", "" + new BigDecimal(scrollPercentage).setScale(0, 4));
                StatsReporter.reportEvent("armorfly_browsing_proactive", map);
            }
        }
    }

    /**
     * Command 15 shows the page info dialog for the current tab.
     */
    private void reloadTab() {
        showPageInfo(getTabController().getCurrentTab(), false);
    }

    /**
     * Command 17 removes the current page from the favorites; a visible web view is required.
     */
    private void clearUrlAndShowMenu() {
        BookmarkFavorites.getInstance(getContext()).removeFavorite(
                UrlEntity.normalizeUrl(getCurrentWebView().getUrl()), getCurrentTitle());
    }

    /**
     * Command 16 adds the current page to the favorites under its normalized URL.
     */
    private void addBookmark() {
        saveTabTitle(UrlEntity.normalizeUrl(getCurrentWebView().getUrl()), this.tabController.getCurrentTab().getCurrentWebView().getTitle());
    }

    /**
     * Command 1: releases the web view's resources and marks the tab as stopped.
     */
    private void stopLoading() {
        KWebView webview = getCurrentWebView();
        if (webview != null) {
            webview.releaseResources();
            this.tabController.getCurrentTab().setLoadingStopped(true);
        }
    }

    /**
     * Command 2 and the refresh menu entry reload the tab's loading URL; the tab must have a web
     * view.
     */
    private void refreshTab() {
        WebTab controller = getTabController().getCurrentTab();
        if (controller != null) {
            controller.getCurrentWebView().loadUrlOrReload(controller.getLoadingUrl());
        }
    }

    /**
     * Command 24: with the tab-clean confirmation enabled the dialog comes first, otherwise the
     * downloads screen opens directly.
     */
    private void showDownloadPrompt() {
        if (PrefSettingsModel.getInstance().isNeedShowTabCleanConfirm()) {
            WindowStats.reportWindow(2, 1, 2);
            new TabCleanDialog().show();
            return;
        }
        DownloadActivityLauncher.launch(activity);
    }

    private boolean isPageFindVisible() {
        // A view that is INVISIBLE still counts as visible here.
        return this.pageFindView != null && this.pageFindView.getVisibility() != View.GONE;
    }

    /**
     * Skipped in night mode; the saved screenshot is what initContentView can later use as the
     * launch background.
     */
    private void saveHomeScreenshot() {
        if (this.bottomBarController != null && !PrefSettingsModel.getInstance().isNightMode()) {
            HomeScreenShotLoadManager.getInstance().saveScreenshot(activity, this.bottomBarController.getHomeView());
        }
    }

    /**
     * Runs once per activation: the isActive check turns later calls from onActivityResult and the
     * launch listener into no-ops. For a MAIN launch the intent is handled through two posts, one
     * to the decor view and one to the handler, so it runs after the work already queued on the UI
     * thread; other launches handle it at once.
     */
    private void handleLaunchIntent() {
        if (!this.isActive) {
            adBlockEnabled = PrefSettingsModel.getInstance().isFraudPrevention();
            downloadsProtectionEnabled = PrefSettingsModel.getInstance().isDownloadsProtection();
            if (isMainAction()) {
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
            BrowserPrefs.markLaunch(false, false);
            // Set before runPendingIntent because the posted IntentRunnable calls onNewIntent,
            // which would only store the intent again while the controller is inactive.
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
        if (intent != null) {
            String action = intent.getAction();
            if (!TextUtils.isEmpty(action) && action.equals("android.intent.action.MAIN")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Receives download service broadcasts. Type 1 forwards a status change, 2 progress bytes and
     * speed, 3 the task count that continues the quit flow, 4 the result of re-adding an item, 5
     * clears a badge, 6 shows the virus dialog and 7 processes newly finished files. Any other
     * type is only logged.
     */
    private void registerDownloadReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action_broadcast");
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int i = 0;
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
                    // The boolean read here uses the download_task_count_param1 key that
                    // notifyDownloadCount puts in its request.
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
                        // Every finished path gets a video-type thumbnail and a badge under its
                        // file name; empty entries are skipped.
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
                    if (MainController.activity != null) {
                        ((BrowserActivity) MainController.activity).flushPendingDownload();
                    }
                } else {
                    Logger.warn("MainController", "Service broadcast type unknown:" + Type);
                }
            }
        };
        // Only broadcasts sent from this app are delivered.
        downloadReceiverContext = BrowserActivity.getInstance();
        // Kept together with its context so onDestroy can unregister it from the same one.
        downloadReceiver = receiver;
        BrowserActivity.registerOwnReceiver(downloadReceiverContext, receiver, intentFilter);
    }

    /**
     * One-shot: the first call clears canHandleLinks, so later calls from onResume do nothing. A
     * waiting intent is replayed through onNewIntent 200 ms later, replacing any earlier posted
     * runnable, and the field is cleared.
     */
    private void runPendingIntent() {
        if (this.canHandleLinks) {
            this.canHandleLinks = false;
            if (this.pendingIntent != null) {
                if (this.intentRunnable != null) {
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
            ensureAddressBar();
            // The action is cleared so the panel does not open again when the same intent is
            // checked on a later activation. ensureAddressBar runs first because addressBar is used
            // right after.
            intent.setAction("");
            this.addressBar.showDownloadTipsPanel(AddressBar.TriggerPoint.CLICK_WIDGET.ordinal());
        }
    }

    private void handleAssistIntent() {
        Intent intent = activity.getIntent();
        if (intent != null && "android.intent.action.ASSIST".equals(intent.getAction())) {
            ensureAddressBar();
            intent.setAction("");
            this.addressBar.showDownloadTipsPanel(AddressBar.TriggerPoint.SLIDEUP_HOME_KEY.ordinal());
            UserBehaviorLogManager.reportWithLabel("111", "0", (String) null);
        }
    }

    /**
     * Shows the data loading overlay at most once: never on the first launch or on a recreated
     * activity, and only while the stored home data version is below 1, which is then raised to 1.
     */
    private boolean shouldShowDataLoading() {
        int curVersion = 1;
        if (BrowserPrefs.isFirstLaunch() || this.firstRunDone) {
            return false;
        }
        if (curVersion > PrefSettingsModel.getInstance().getCurHomeDataVersion()) {
            PrefSettingsModel.getInstance().saveCurHomeDataVersion(curVersion);
            return true;
        }
        return false;
    }

    /**
     * Full screen is applied before the layout is set. A loading overlay keeps the switching flag
     * on until home data arrives; otherwise a saved home screenshot may serve as the background.
     */
    private void initContentView() {
        if (PrefSettingsModel.getInstance().isFullScreen()) {
            setFullScreen(true);
        }
        activity.setContentView(R.layout.browser_mainview);
        rootView = (BrowserRootView) activity.findViewById(R.id.root_view);
        HomeScreenShotLoadManager manager = HomeScreenShotLoadManager.getInstance();
        this.fromRestore = isIntentHandled();
        if (shouldShowDataLoading()) {
            Logger.debug("MainController", "ShowDataLoadingView");
            this.dataLoadingShown = true;
            activity.getLayoutInflater().inflate(R.layout.home_data_loading_layout, rootView);
            setSwitching(true);
        } else if (manager.shouldUseScreenshot(activity, this.fromRestore)) {
            manager.useScreenshotAsBackground(activity, rootView);
        }
    }
    /**
     * The gallery view while one is shown, null otherwise; a back press goes to it before the
     * toolbar and menu.
     */
    private SmartInputPage galleryImageView;
    private CompoundDrawableTextView addressBarText;
    private View bottomBarView;
    private View bottomView2;

    /**
     * Where an external URL came from, read from the intent's key_open_url_from extra with 11 as
     * default; reported with each default-browser dialog event.
     */
    private int openUrlSource;
    private View appIconTitleView;
    private ButtonAnimationController animationController3;

    /**
     * Inflates the main content into the root view and wires the toolbar, the home address bar
     * area, the tab switcher, the scroll header and the helper controllers; finishInitUi calls it
     * once.
     */
    private void initMainView() {

        // generate all the views
        activity.getLayoutInflater().inflate(R.layout.browser_mainview_content,
                rootView, true);
        browserMainView =
                (BrowserMainView) rootView.findViewById(R.id.browser_main_view);
        // The news controller only exists when the module is available; everything that uses it
        // checks for null.
        if (NewsController.isModuleAvailable(activity)) {
            newsController = new NewsController(browserMainView, this);
            newsController.setControllerListener(newsControllerListener);
        }
        contentFrame = (FrameLayout) rootView.findViewById(R.id.browser_home);
        fullScreenTool.init();

        toolBar = (ToolBar) rootView.findViewById(R.id.tool_bar);
        toolBar.initViews();
        // The toolbar shows the restored tab count when saved tabs exist and multi-window is
        // visible, where a stored count of 0 leaves the toolbar as it is; any other case shows 1.
        if (BrowserPrefs.hasSavedTabs() && isMultiWindowVisible()) {
            int tabCount = BrowserPrefs.getRestoreTabCount();
            if (tabCount > 0) {
                toolBar.setMultiWindowCount(tabCount);
            }
        } else {
            toolBar.setMultiWindowCount(1);
        }

        actionBarBackground = browserMainView.findViewById(R.id.action_bar_background);
        actionBarBackground.setLayoutParams(
                new FrameLayout.LayoutParams(ScreenMetrics.getScreenWidth((Context) activity),
                        actionBarHeight));

        initAddressBar();

        menuContainer = (FrameLayout) rootView.findViewById(R.id.menu_view);

        ToolBarCallback toolBarCallback = new ToolBarCallback();
        toolBarCallback.setController(this);
        toolBar.setToolBarNavigateListener(toolBarCallback);

        // Captures the toolbar once, after its first layout, as the bottom part of the home
        // screenshot; the listener removes itself, and nothing is captured in landscape or night
        // mode.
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
                ApiCompatibilityUtils.removeOnGlobalLayoutListener(toolBar, this);
            }
        });

        contentContainer = (KAndroidWebViewHolder) rootView.findViewById(R.id.webviewholder);

        // The top margin fits the address bar, taller when the trending bar is enabled and there
        // are enough trending searches; the bottom margin fits the toolbar. The animation view
        // gets the same margins so the switch animation covers exactly the web content.
        LinearLayout.LayoutParams contentContainerLP =
                (LinearLayout.LayoutParams) contentContainer.getLayoutParams();
                //To modify the height of home screen with trending searches
        int topBarHeight = (int) activity.getResources().getDimension(
                AppRuntimeUtils.hasEnoughTrendingSearches() && PrefSettingsModel.getInstance().isTrendingBarEnable()
                        ? R.dimen.address_plus_trend_height : R.dimen.address_height);
        int bottomBarHeight = (int) activity.getResources().getDimension(R.dimen.homepage_toolbar_height);
        contentContainerLP.setMargins(
                0,
                topBarHeight,
                0,
                bottomBarHeight);
        contentContainer.setLayoutParams(contentContainerLP);

        FrameLayout.LayoutParams switchAnimationLP  =
                (FrameLayout.LayoutParams)rootView.findViewById(R.id.animaiton_view1).getLayoutParams();
        switchAnimationLP.setMargins(
                0,
                topBarHeight,
                0,
                bottomBarHeight
                );
        (rootView.findViewById(R.id.animaiton_view1)).setLayoutParams(switchAnimationLP);

        switchAnimation = new HWSwitchAnimation(rootView.findViewById(R.id.animaiton_view1),
                rootView.findViewById(R.id.animaiton_view2), this, activity);
        inputMethodManager =
                (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        FrameLayout rootLayout = (FrameLayout)rootView.findViewById(R.id.root_layout);
        tabSwitchController = new MultiWindowController();
        tabSwitchController.init(this, rootView, rootLayout);

        clearWindowBackground();

        frequentlyVisitRemind.start(getContext());

        // The same scroll view is passed for both arguments.
        adController = new AdWebViewHandler(
                (MyNestedScrollView)
                        rootView.findViewById(R.id.scrollview),
                (MyNestedScrollView)
                        rootView.findViewById(R.id.scrollview)
        );

        // Header collapse distance and address bar height used by the scroll header math.
        currentTabIndex = activity.getResources().
                getDimensionPixelSize(R.dimen.flexible_space_image_height);
        addressBarHeight = activity.getResources()
                .getDimensionPixelSize(R.dimen.address_bar_height);
        interceptView = (InterceptView) rootView.findViewById(R.id.home_top_view);
        homeLayout = (RelativeLayout) rootView.findViewById(R.id.home);
        bottomView2 = rootView.findViewById(R.id.overlay);
        // The overlay only reports its clicks.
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
                fiveStarShown = true;
                // The orientation goes in as adjustHeaderHeight's type, with the status bar height
                // as its offset.
                int orientation = activity.getResources().getConfiguration().orientation;
                adjustHeaderHeight(orientation, DeviceUtils.getStatusBarHeight(activity));
            }
        });
        shoppingController = new ShoppingUrlListener(this);
        fadeAnimator = new LockAnimationController(this);

        // When address-bar video download is on, the ad block counting start time is saved.
        if (PrefSettingsModel.getInstance().isAddressBarVideoDownload()) {
            PrefSettingsModel.getInstance().saveStartCountAdblockTime();
            PrefSettingsModel.getInstance().saveFirstCountAdblockTime(false);
        }
        adBlockController = new ADBlockViewController(this);
        permissionWarnController = new PermissionWarnViewCtrlNew(this);
        downloadDoneView = new DownloadDoneView(this);

        animationController3 = new ButtonAnimationController(this);

        View secondaryView = rootLayout.findViewById(R.id.open_new_backgroud_anim_container);
        View primaryView = rootLayout.findViewById(R.id.open_new_backgroud_anim_view);
        View anchorView = rootLayout.findViewById(R.id.tool_bar);
        View badgeView = rootLayout.findViewById(R.id.open_new_backgroud_anim_circle_view);

        // The open-in-background animation plays across these views and scales the toolbar's
        // multi-window button.
        animationController3.setSecondaryView(secondaryView);
        animationController3.setPrimaryView(primaryView);
        animationController3.setAnchorView(anchorView);
        animationController3.setBadgeView(badgeView);
        if (toolBar != null) {
            animationController3.setScaleView(toolBar.getMultiWindowView());
        }
    }

    /**
     * Wires the home page's address bar area: a tap inflates the real address bar if needed and
     * opens its tips panel. When voice search is available a voice icon is added whose tap starts
     * voice search with request code 18, and availability is reported as 1 or 0.
     */
    private void initAddressBar() {

        interceptLayout =
                (InterceptRelativeLayout) rootView.findViewById(R.id.home_address_bar);
        interceptLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ensureAddressBar();
                // ensureAddressBar may leave addressBar null; in that case neither the tips panel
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
     * Inflates the toolbar menu stub once; the null checks let later calls skip the work. Its
     * buttons refresh the menu, open settings, start the exit flow through the rate dialog, or
     * open the page tools panel. setOverlayVisible depends on leftView from here.
     */
    private void initToolbarMenu() {
        if (leftView == null || bottomView == null || bottomBarView == null ||
                statusBarView == null) {

            final ViewStub vsMenuRetractContainer =
                    (ViewStub) rootView.findViewById(R.id.vs_toolbar_menu_retract);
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

            rootView.findViewById(R.id.toolbar_menu_pagetoolsview).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new SlidingMenuPanel(activity, MainController.this).show();
                }
            });
        }
    }

    /**
     * Does nothing before the root view exists. The home page controller is created once, while
     * the home view is rebuilt on every call.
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
     * True for a recreated activity, for any saved tab type other than 2 and 4, or when
     * multi-window is enabled in settings.
     */
    private boolean isMultiWindowVisible() {
        int type = BrowserPrefs.getTabType();

        return (firstRunDone
                || (type != 2
                && type != 4))
                || PrefSettingsModel.getInstance().isMultiWindowEnabled();
    }

    /**
     * Inflates the find view from its stub; the stub is gone afterwards, so this must only run
     * while pageFindView is null, as showFindInPage checks.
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
     * Opens the icon database in the app's private "icons" directory the first time a page request
     * is handled; the flag keeps it to once per controller.
     */
    private void initIconsDir() {
        if (iconsDirInited) {
            return;
        }

        iconsDirInited = true;
        BrowserEngine.getInstance().getCoreEnv().getIconDatabase()
                .open(activity.getDir("icons", Context.MODE_PRIVATE).getPath());
    }

    /**
     * Startup work after the launch intent: clears the current tab's back history, preloads pages
     * when allowed and memory suffices, checks the signature, stops engine services, registers for
     * push and locale changes, runs the push refresh checks, starts home page loading, reports
     * settings snapshots and starts pending scans.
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

        if (PrefSettingsModel.getInstance().isPreloadWebsites() &&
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
        // Reports 1 when a first video scan is still needed and when the checked package is
        // installed, 0 otherwise.
        dataMap.put("value", PrefSettingsModel.getInstance().isNeedFirstScanVideos() ? "1" : "0");
        dataMap.put("value1", DeviceUtils.isPackageInstalled(activity, "com.android.vending") ? "1" : "0");
        UserBehaviorLogManager.reportWithParams("90", "6", dataMap);

        UserBehaviorLogManager.reportWithLabel("96", "0", PrefSettingsModel.getInstance().isNeedFirstScanVideos() ? "0" : "1");
        UserBehaviorLogManager.reportWithLabel("96", "1", PrefSettingsModel.getInstance().isInitDownloadFolder() ? "0" : "1");
        UserBehaviorLogManager.reportWithLabel("96", "2", PrefSettingsModel.getInstance().isFirstLaunchAndShowVideoDownloadCard() ? "0" : "1");
        UserBehaviorLogManager.reportWithLabel("96", "3", PrefSettingsModel.getInstance().isVideoReminderEnabled() ? "0" : "1");

        String labelDisplayNewsFeed;
        // "1" only when the locale override applies and the news feed is displayed; every other
        // case reports "2".
        if (LanguageCountry.getInstance().shouldUseLocaleOverride()) {
            labelDisplayNewsFeed = PrefSettingsModel.getInstance().isDisplayNewsFeed() ? "1" : "2";
        } else {
            labelDisplayNewsFeed = "2";
        }
        HashMap<String, String> dataMapNewsFeed = new HashMap<String, String>(1);
        dataMapNewsFeed.put("value",labelDisplayNewsFeed);
        UserBehaviorLogManager.reportWithParams("new_homepage", "Display_News_Feed", dataMapNewsFeed);

        // 推送开启和禁止情况：1 开启，2 关闭
        String labelNotification;
        if (PrefSettingsModel.getInstance().isNewsNotificationPushOn()) {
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

        // On the first launch the push refresh runs a second time, so two device info reports are
        // queued.
        if (BrowserPrefs.isFirstLaunch()) {
            refreshPushTopic();
        }
    }

    /**
     * Dismisses the menu only when the menu bar view is inside the container.
     */
    private void dismissMenuIfShown() {
        if (menuContainer != null && menuContainer.findViewById(R.id.menu_bar) != null) {
            dismissMenuPopWindow();
        }
    }

    /**
     * Called when home data arrives through setHomeData. Removes the loading overlay and ends the
     * switching state it held since initContentView; does nothing when no overlay was shown.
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
     * Menu key handler: sends command 6 unless the quick-site grid is being edited or a custom
     * video view is shown.
     */
    private void showOverflowMenu() {
        if ((bottomBarController == null || !bottomBarController.isGridEditMode()) && customView == null) {
            dispatchCommand(6, new Object[0]);
        }
    }

    /**
     * Back key handler. The first matching layer takes the press, in this order: grid editing,
     * find view, custom video view, smart input page, gallery, expanded toolbar, menu, tab
     * switcher, five-star prompt; only when none applies is command 3 sent. With the menu open and
     * the find view shown, the find view is handled first.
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
            // While the switcher is not interactive the press is consumed and nothing happens.
            if (tabSwitchController.isInteractive()) {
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
     * Ignored while the tab switcher is showing. The menu popup is created on first use; later it
     * is shown again by making its container visible. Full screen is left temporarily while the
     * menu is up.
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

        fullScreenStatus.tempExitFullScreen(true, true);
    }

    /**
     * Clears the back-press state so a back press after the menu does not count as the second quit
     * press.
     */
    private void resetAndOpenMenu() {
        hideKeyboard();

        openMenu();
        hasPressedBackOnce = false;
    }
    private GlueDelegate glueDelegate;
    private boolean uiReady;
    private boolean popupVisible;
    private boolean cleanPending;
    private Runnable delayedRunnable;
    private String launchSource;
    private String launchUrl;

    /**
     * 根据文件路径集合，解析出文件类型，统计各个类型文件的数量
     */
    private void loadFileTypeCounts() {
        // The seven counters are reset on every call. A path without a last segment, or whose
        // extension lookup returns null, is not counted at all; any category outside the switch
        // counts as other.
        tempLocation = new int[]{0, 0, 0, 0, 0, 0, 0};
        List<String> filePathList = AlbumManager.getInstance().collectFilePaths();
        if (filePathList != null) {
            Iterator<String> it = filePathList.iterator();
            while (it.hasNext()) {
                String path = it.next();
                Uri uri = Uri.parse(path);
                String pathLastSegment = uri.getLastPathSegment();
                String extName = null;
                if (pathLastSegment != null) {
                    extName = FileUtils.getFileExtension(pathLastSegment);
                } else {
                    continue;
                }
                if (extName != null) {
                    switch (extName) {
                        // 图片类
                        case "pic":
                            tempLocation[0]++;
                            break;
                        // 视频类
                        case "video":
                            tempLocation[1]++;
                            break;
                        case "audio":
                            tempLocation[2]++;
                            break;
                        // 应用程序
                        case "apk":
                            tempLocation[3]++;
                            break;
                        // 压缩包
                        case "zip":
                            tempLocation[4]++;
                            break;
                        // 文档
                        case "doc":
                            tempLocation[5]++;
                            break;
                        // 其他类型
                        default:
                            tempLocation[6]++;
                            break;
                    }
                }
            }
        }
    }

    /**
     * The quit dialog shown while downloads run. The first button only reports; the second also
     * asks the download service to pause, but on Android O and later only while the activity is in
     * the foreground, since starting a service from the background is restricted there. Either
     * button then exits, with the clean animation when exit clearing is set; any other close
     * reopens the way to the clear-data dialog.
     */
    private void showQuitDialog() {


        SmartDialog dialog = new SmartDialog(activity);
        Resources res = activity.getResources();
        String mText = res.getString(R.string.browser_quit3);
        String[] mOptions = new String[2];
        mOptions[0] = res.getString(R.string.browser_yes);
        mOptions[1] = res.getString(R.string.browser_no);

        dialog.showDialogByType(7, mText, new String[0], mOptions);

        dialog.setCloseListener(new SmartDialog.KSmartDialogListener() {
            @Override
            public void onDialogClosed(int which, boolean[] mOptionsSelected) {
                if (which == 0) {
                    UserBehaviorLogManager.report(
                            "set", "q_button_downloading");

                } else if (1 == which && (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || BrowserActivity.isForeground())) {
                    Intent intent = new Intent("PAUSE_DOWNLOAD");
                    Context context = BrowserActivity.getInstance().getApplicationContext();
                    intent.setComponent(new ComponentName(context, KBrowserService.class));
                    context.startService(intent);
                }
                if (which == 0 || 1 == which) {
                    if (hasCleanableData()) {
                        String msg = getActivity().getResources().getText(R.string.pb_toast_data_cleaned_hint).toString();
                        animationHelper.showWithMessage(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                applyPendingSettings();
                                finishAndExit();
                            }
                        }, msg);
                        CleanAnimationStats.reportCleanAnimation(2);
                    } else {
                        finishAndExit();
                    }

                } else {
                    cleanExitRequested = true;
                }
            }
        });

        dialog.showWithDelay();
    }

    private boolean hasCleanableData() {
        PrefSettingsModel settings = PrefSettingsModel.getInstance();
        boolean hasHistoryData = settings.isClearHistoryExit();
        boolean hasCacheData = settings.isClearCacheOnExit();
        boolean hasPasswordData = settings.isClearPasswordFormOnExit();
        boolean hasCookieData = settings.isClearCookieOnExit();
        return hasHistoryData || hasCacheData || hasPasswordData || hasCookieData;
    }


    /**
     * Clears UrlEntity's shared state, then either resets the saved tab type to 0 or saves all
     * tabs, following the restore-on-start setting, before finishing. finishing stays true so the
     * next onPause skips its stats flush.
     */
    private void finishAndExit() {
        UrlEntity.clearAll();
        PrefSettingsModel mgr = PrefSettingsModel.getInstance();
        if (! mgr.isRestoreTabOnStart() ) {
            BrowserPrefs.setTabType(0);
        } else {
            updateTabGlue(3, true);
        }
        activity.finish();
        finishing = true;
    }

    /**
     * A custom view that closes within defaultDelayMs of opening is reported with the tab's URL:
     * closed 800 ms after opening it reports, after 1500 ms it does not. A zero start time reports
     * nothing.
     */
    private void checkVideoPlayTime() {
        long currTime = System.currentTimeMillis();
        Logger.debug("MainController", "checkVideoPlayTime:" + (currTime - customViewStartTime));
        if (customViewStartTime != 0 &&
                (currTime - customViewStartTime) <= defaultDelayMs
                ) {
            if (getTabController() != null){
                WebTab tab = getTabController().getCurrentTab();
                if (tab != null){
                    customViewContainer.setVideoTitle(tab.getCurrentUrl());
                }
            }
        }
    }

    /**
     * Default browser prompt on phones for external opens. The first two opens only count up. From
     * the third on, the dialog shows when more than three days have passed since it last showed
     * and it has shown fewer than three times; each showing stores the time. Tablets reset the
     * counters instead.
     */
    private void handleDefaultBrowserPrompt() {
        // 判断是否达到提示条件
        final int thirdOpenTimes = PrefSettingsModel.getInstance().getThirdOpenTimes();
        final int showTimes = PrefSettingsModel.getInstance().getShowTimes();
        final long latestThirdOpenTime = PrefSettingsModel.getInstance().getLatestThirdOpenTime();
        if (!DeviceUtils.isTablet(activity)) {
            if (thirdOpenTimes < 2) {
                PrefSettingsModel.getInstance().saveThirdOpenTimes(thirdOpenTimes + 1);
            } else if (thirdOpenTimes >= 2 && isOlderThanThreeDays(latestThirdOpenTime) && isBelowThreshold(showTimes)) {
                PrefSettingsModel.getInstance().saveShowTimes(showTimes + 1);
                SetDefaultBrowserDialog dialog = new SetDefaultBrowserDialog(activity);
                dialog.setListener(new SetDefaultBrowserDialog.ISetDefaultBrowserListener() {
                    @Override
                    public void onShow(Dialog dialog) {
                        WindowStats.reportWindow(9, 1, openUrlSource);
                    }

                    @Override
                    public void onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                            dialog.dismiss();
                            WindowStats.reportWindow(9, 9, openUrlSource);
                            return;
                        }
                    }

                    @Override
                    public void onDismiss(Dialog dialog) {
                    }

                    @Override
                    public void onCancel(View v, Dialog dialog) {
                        dialog.dismiss();
                        WindowStats.reportWindow(9, 3, openUrlSource);
                    }

                    @Override
                    public void onConfirm(View v, Dialog dialog) {
                        dialog.dismiss();
                        WindowStats.reportWindow(9, 6, openUrlSource);
                        SetDefaultBrowserHelper.openDefaultBrowserSettings(activity, 1);
                    }
                });
                dialog.show();
                PrefSettingsModel.getInstance().saveLatestThirdOpenTime(System.currentTimeMillis());
            }

        } else {
            PrefSettingsModel.getInstance().resetThirdOpen();
        }
    }

    /**
     * Clears the home-page flag on every tab when the activity pauses.
     */
    private void clearHomePageFlags() {
        if (tabController != null) {
            int count = tabController.getTabCount();
            for (int i = 0; i < count; i++) {
                WebTab tab = tabController.getTab(i);
                if (tab != null) {
                    tab.setHomePage(false);
                }
            }
        }
    }

    /**
     * Opens the tab list like toggleTabSwitch, but hides the current tab 300 ms later through
     * pendingRunnable, which switchToTab and resetViewState can run early.
     */
    private void showMultiWindow() {
        if (!tabSwitchController.isActive()) {
            WebTab tab = tabController.getCurrentTab();
            if (tab != null && tab.getWebView() != null) {
                if (tab.isHomeOrLastHome()) {
                    attachViewController(tab);
                }
                if (bottomBarController != null) {
                    bottomBarController.enterHomePage(false);
                }
                pendingRunnable = new Runnable() {
                    @Override
                    public void run() {
                        tab.onHidden();
                        MainController.this.pendingRunnable = null;
                    }
                };
                handler.postDelayed(pendingRunnable, 300L);
                updateScreenOrientation();
                tabSwitchController.showTabList();
            }
        }
    }

    /**
     * Opens a fresh tab on the home page. With the restored flag set the tab is only bound in the
     * background; otherwise it is selected and shown with the home page. The vertical animation
     * runs only with the options' private mode set, more than one tab, no flag 256 and the
     * switcher closed, using a snapshot of the page or home screen being left.
     */
    private WebTab openNewTab(KTabController.TabCreateOptions options) {
        WebTab result = null;
        updateHintForStage(NewsController.Stage.HOME);
        boolean isNormalSession = options.isRestoredFlag();
        boolean inIncognito = options.isPrivateMode();
        boolean isPrivate = MultiWindowController.isIncognito();
        WebTab tab = tabController.addTab(false, options.getTitle(), null, isPrivate);
        if (tab != null) {
            // A new tab opens on the home page.
            tabController.resetTabToHome(tab);
            if (addressBar != null) {
                addressBar.refreshRemoteImages();
                addressBar.setTabSettings(tab);
                addressBar.showDownloadTipsFor(tab, 2);
            }
            WebTab currentTab = tabController.getCurrentTab();
            tabController.bindTab(tab, false, false);
            if (!isNormalSession) {
                boolean currentIsHome = currentTab != null && currentTab.isHomeOrLastHome();
                if (currentIsHome) {
                    attachViewController(currentTab);
                }
                tabController.selectTab(tab);
                // A browser started by another app's link has not built its home view yet.
                ensureHomeView();
                boolean animate = inIncognito && tabController.getTabCount() != 1 && !options.hasFlag(256)
                        && !isTabSwitchShowing();
                Bitmap bitmap = animate
                        ? (!currentIsHome && currentTab != null
                                ? currentTab.getWebView().captureBitmap((Bitmap.Config) null)
                                : bottomBarController.captureScreenshot())
                        : null;
                showTab(tab);
                bottomBarController.refreshHomeView();
                showHomePage(false, true);
                if (animate) {
                    switchAnimation.startVerticalSwitch(bitmap);
                }
            }
            result = tab;
        }
        return result;
    }

    /**
     * Asks the bookmark store asynchronously; the listener removes itself when an answer for this
     * URL arrives and updates the favorite state. A null URL sets the state to not bookmarked at
     * once.
     */
    private void checkBookmarked(String url, String title) {
        if (url == null) {
            setBookmarked(false);
        } else {
            String bookmarkTitle = title == null ? url : title;
            IBookmark bookmark = BrowserEngine.getInstance().getManagers().getBookmark();
            bookmark.addListener(new IBookmark.BookmarkActionListener() {
                @Override
                public void onBookmarkChecked(IBookmark.BookmarkNode item, boolean exists) {
                    if (url.equals(item.url)) {
                        bookmark.removeListener(this);
                        MainController.this.setBookmarked(exists);
                    }
                }
            });
            IBookmark.BookmarkNode item = new IBookmark.BookmarkNode(false);
            item.title = bookmarkTitle;
            item.url = UrlUtils.normalize(url);
            bookmark.checkBookmarked(item);
        }
    }

    /**
     * A negative timestamp counts as older. Three days is 3 * 24 * 3600 * 1000 = 259,200,000 ms,
     * which fits in an int.
     */
    private boolean isOlderThanThreeDays(long latestThirdOpenTime) {
        if (latestThirdOpenTime < 0) {
            return true;
        } else {
            long threeDays = 3 * 24 * 3600 * 1000;
            return (System.currentTimeMillis() - latestThirdOpenTime) > threeDays;
        }
    }

    private boolean hasWebData(SessionData sessionData) {
        return sessionData != null && sessionData.getCount() > 0;
    }

    /**
     * Handles the intent that waited for tab restore and then shows the current tab.
     */
    private void handlePendingIntent() {
        handleIncomingIntent(pendingIntent);
        switchToCurrentTab();
    }


    /**
     * A fresh launch that will show the saved screenshot and no loading overlay splits startup
     * across LaunchManager: the UI is built in the pre-init step and the launch intent handled in
     * the post-init step. Any other launch does both at once, passing fromRestore to finishInitUi.
     */
    private void initLaunchUI() {
        final boolean useScreenshot = HomeScreenShotLoadManager.getInstance().shouldUseScreenshot(activity, fromRestore);
        DeviceUtils.setupDevice(activity);
        if (!firstRunDone && useScreenshot && !dataLoadingShown) {
            LaunchManager mLaunchManager = new LaunchManager();
            mLaunchManager.attach(new LaunchManager.OnInitUIListener() {
                @Override
                public void onPreInit() {
                    finishInitUi(false);
                }

                @Override
                public void onPostInit() {
                    handleLaunchIntent();
                }
            }, rootView);
        } else {
            finishInitUi(fromRestore);
            handleLaunchIntent();
        }
    }

    /**
     * Leaves quick-site grid editing when it is active; onNewIntent calls it before handling a
     * VIEW or search intent.
     */
    private void hideScreenshot() {
        if (null == bottomBarController) {
            return;
        }
        if (bottomBarController.isGridEditMode()) {
            bottomBarController.exitGridEditMode();
        }
    }

    /**
     * Drops the window background drawable; called at startup and after night mode changes.
     */
    private void clearWindowBackground() {
        Window window = activity.getWindow();
        window.setBackgroundDrawable(null);
    }


    /**
     * Static, so the receiver is registered only once per process.
     */
    private static LocaleChangedReceiver localeReceiver;

    private void registerLocaleReceiver() {
        if (localeReceiver != null) {
            return;
        }
        Logger.debug("MainController", "registerForKeyConfigChange");
        Context appContext = KApplication.getInstance().getApplicationContext();
        IntentFilter mIntentFilter = new IntentFilter();
        mIntentFilter.addAction(Intent.ACTION_LOCALE_CHANGED);
        mIntentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        // Registered once on the application context, so it outlives this activity and later
        // activations reuse it.
        localeReceiver = new LocaleChangedReceiver();
        appContext.registerReceiver(localeReceiver, mIntentFilter);
    }

    /**
     * Refreshes push topics when an app upgrade is pending.
     */
    private void pushSyncIfEnabled() {
        if(AppUpgradeManager.getInstance().isNeedUpgrade()){
            refreshPushTopic();
        }
    }

    /**
     * 每隔5小时刷新一次
     */
    private void periodicPushSync() {
        // The first run only stores a due time 5 hours ahead (18,000,000 ms); later runs send the
        // device info report once that time has passed and set the next due time 5 hours past now.
        long curTime = System.currentTimeMillis();
        long dueTime = PrefSettingsModel.getInstance().getDueTimeNextAliveReport();
        if (dueTime == 0) {
            PrefSettingsModel.getInstance().saveDueTimeNextAliveReport(curTime + 5 * 60 * 60 * 1000);
        } else if (curTime >= dueTime) {
            PrefSettingsModel.getInstance().saveDueTimeNextAliveReport(curTime + 5 * 60 * 60 * 1000);
            refreshPushTopic();
        }
    }


    /**
     * When both strings read back are non-empty and different, the second one is sent with the
     * device info report as the old registration id.
     */
    private void syncPushToken() {
        Context appContext = activity.getApplicationContext();
        boolean cheetahPushMode = com.cmcm.push.gcm.sdk.a_2.f(appContext);
        if (cheetahPushMode) {
            String current_device_token = com.cmcm.push.e.a(appContext).a();
            String identity = com.cmcm.push.e.a(appContext).b();
            if (!TextUtils.isEmpty(current_device_token) && !TextUtils.isEmpty(identity)
                    && !current_device_token.equals(identity)
                    ) {
                schedulePostTask(identity);
            }
        }
    }

    private void refreshPushTopic() {
        runBackgroundTask("");
    }

    /**
     * The first non-empty value read is only stored; a later, different non-empty value is stored
     * and triggers a topic refresh. An empty value changes nothing.
     */
    private void checkPushChange() {
        boolean config_changed = false;
        boolean save_new_config = false;

        String new_config_mcc = com.cmcm.push.d.f(activity.getApplicationContext());
        String old_config_mcc = PrefSettingsModel.getInstance().getConfigMcc();
        if (TextUtils.isEmpty(old_config_mcc) && !TextUtils.isEmpty(new_config_mcc)) {
            save_new_config = true;
        } else if (!TextUtils.isEmpty(new_config_mcc) && !new_config_mcc.equals(old_config_mcc)) {
            config_changed = true;
            save_new_config = true;
        }
        if (save_new_config) {
            PrefSettingsModel.getInstance().saveConfigMcc(new_config_mcc);
        }
        if (config_changed) {
            refreshPushTopic();
        }
    }

    /**
     * Reports 1 when the checked package is installed and 2 when it is not; any other error
     * reports nothing.
     */
    private void checkGcmInstalled() {
        // installed Google GCM framework
        PackageManager pm = activity.getPackageManager();
        try {
            pm.getPackageInfo("com.google.android.gsf", 0);
            UserBehaviorLogManager.reportEvent(true, "PushSys", "GCM", "1");
        } catch (PackageManager.NameNotFoundException e) {
            UserBehaviorLogManager.reportEvent(true, "PushSys", "GCM", "2");
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Wraps three menu items in a ripple overlay; color -1 is opaque white and the ripple alpha is
     * 0.2.
     */
    private void applyRippleEffect() {
        final View[] views = {bottomBarView, bottomView, statusBarView};
        for (View mView : views) {
            MaterialRippleLayout.on(mView)
                    .rippleColor(-1)
                    .rippleAlpha(0.2f)
                    .rippleOverlay(true)
                    .create();
        }
    }

    /**
     * Inflates the reminder stub on the first call; afterwards the stub is no longer found and is
     * skipped. The view object is created once, and null is returned when the reminder layout
     * cannot be found.
     */
    private WatchingVideoReminderView ensureVideoReminder() {
        ViewStub viewStub = (ViewStub) rootView.findViewById(R.id.video_reminder_layout);
        if (viewStub != null) {
            viewStub.inflate();
        }
        if (videoReminderView == null) {
            videoReminderView = new WatchingVideoReminderView(this);
            View videoReminderLayout = rootView.findViewById(R.id.video_reminder);
            View reminderRoot = rootView.findViewById(R.id.video_reminder_root);
            TextView tv = (TextView) rootView.findViewById(R.id.video_reminder_text);
            if(videoReminderLayout == null){
                return null;
            }
            videoReminderView.setReminderView(videoReminderLayout);
            videoReminderView.setRootView(reminderRoot);
            videoReminderView.setReminderText(tv);
        }
        return videoReminderView;
    }

    /**
     * Schedules the watching reminder when the cloud switch is 1, the setting is on and an
     * unplayed video exists. The day number is whole days since the epoch plus one, so 90,000,000
     * ms gives day 2. On a new day the shown count is reset to 0 first; the reminder is scheduled
     * only while the count is below the cloud limit.
     */
    private void checkVideoReminder() {

        if (CloudConfig.getPullTipsSwitch() == 1 && PrefSettingsModel.getInstance().isVideoReminderEnabled()) {
            //1.数据库中还有未看的视频
            Cursor cursor = activity.getContentResolver().query(PrivateAlbumContract.Videos.contentUri, new String[]{"_id"}, "is_video_played=?", new String[]{"0"}, "_id DESC LIMIT 1");
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    //2.判断是否是新的下载天
                    int currentday = (int) (System.currentTimeMillis() / (1000 * 3600 * 24)) + 1;
                    if (PrefSettingsModel.getInstance().getDownloadVideoDay() == currentday) {
                        //已经记录过该天
                        //3.显示次数在限定范围内
                        if (PrefSettingsModel.getInstance().getDownloadVideoWatchingReminder() < CloudConfig.getPullTipsNum()) {
                            postBrowserTask(500);
                            PrefSettingsModel.getInstance().saveHaveUnwatchedVideosForReminder(false);
                        }
                    } else {
                        //新的下载天，存储记录天，记录提示次数为0
                        PrefSettingsModel.getInstance().saveDownloadVideoDay(currentday);
                        PrefSettingsModel.getInstance().saveDownloadVideoWatchingReminder(0);
                        if (PrefSettingsModel.getInstance().getDownloadVideoWatchingReminder() < CloudConfig.getPullTipsNum()) {
                            postBrowserTask(500);
                            PrefSettingsModel.getInstance().saveHaveUnwatchedVideosForReminder(false);
                        }
                    }
                }
                cursor.close();
            }
        }
    }



    /**
     * Loads a request's page. Without the private mode option and with a current tab, the page
     * replaces the current tab's content; otherwise a new tab is added, linked to the current tab
     * as opener unless the request is for the home page, carries the internal load marker or has
     * flag -2147467264. The tab is then set to web page state, bound, and either left in the
     * background (restored flag) or selected and shown.
     */
    private WebTab openTabFromRequest(KTabController.TabCreateOptions options) {
        WebTab currentTab = tabController.getCurrentTab();
        WebTab tab = null;
        UrlEntity entity = options.getEntity();
        String strTitle = options.getTitle();
        boolean isSingleton = options.hasFlag(64);
        boolean isChildTab = options.hasFlag(-2147482624);
        boolean inIncognito = options.isPrivateMode();
        boolean isNormalSession = options.isRestoredFlag();
        boolean isHomePage = options.isHomePageFlag();

        // A singleton request (flag 64) over an idle home tab that cannot save its session, or a
        // child request (flag -2147482624) from a home tab, always loads into the current tab.
        if (isSingleton && currentTab != null && currentTab.isHomeOrLastHome() && !currentTab.canSaveSession()
                && !currentTab.isLoading()) {
            inIncognito = false;
        }
        if (isChildTab && currentTab != null && currentTab.isHomeOrLastHome()) {
            inIncognito = false;
        }

        // The snapshot for the vertical animation is taken before anything changes, and only when
        // a new tab may be added with the switcher closed.
        Bitmap bitmap = inIncognito && tabController.getTabCount() > 0 && !isTabSwitchShowing() ? getCurrentVisibleBitmap() : null;

        boolean isPrivate = MultiWindowController.isIncognito();

        String strUrl = "";

        if (entity != null) {
            strUrl = entity.getUrl();
        }

        initIconsDir();

        if (!inIncognito && currentTab != null) {
            if (options.hasFlag(4)) {
                currentTab.setLoadDeferred(true);
            }
            if (currentTab.isHomeOrLastHome() && currentTab.canSaveSession()) {
                currentTab.setSkipHistory(true);
            }
            currentTab.setVisible(false);

            if (bottomBarController != null){
                bottomBarController.getHomeView();
            }
            tab = currentTab;
        } else {
            boolean transitionFromApp = !isHomePage
                    && !isInternalLoadUrl(strTitle)
                    && !options.hasFlag(-2147467264);

            tab = tabController.addTab(transitionFromApp ? currentTab : null, false, strTitle, strUrl, isPrivate);
            if (addressBar != null) {
                addressBar.refreshRemoteImages();
                addressBar.setTabSettings(tab);
                addressBar.showDownloadTipsFor(tab, 2);
            }
        }

        boolean show;
        if (tab != null) {
            boolean isHome = tab.isHomeOrLastHome();
            tabController.setTabToWebPage(tab);
            tab.setHomePage(isHomePage);
            // A new tab opened from another tab, not for the home page, not from the browser
            // itself and without flags -2147467264 or -1073709056 becomes a child of the current
            // tab.
            if (currentTab != null && tab != currentTab && !isHomePage && !tab.isFromBrowser()
                    && !options.hasFlag(-2147467264)
                    && !options.hasFlag(-1073709056)) {
                currentTab.addChildTab(tab);
            }

            if (isNormalSession) {
                tabController.bindTab(tab, false, false);
                show = false;
            } else {
                tabController.bindTab(tab, true, false);
                tabController.selectTab(tab);

                // No animation for the home page or for flags 4, 32 or -2147467264.
                boolean withAnimation = !options.hasFlag(4)
                        && !options.hasFlag(32)
                        && !options.hasFlag(-2147467264);

                showWebPage(isHomePage ? false : withAnimation, inIncognito, bitmap);
                show = true;
            }
            GuideManager.getInstance().showGuidePage(this, tab, strUrl);

            // With flag -2147467264 the load also receives whether the opener tab could go back.
            if (options.hasFlag(-2147467264) && currentTab != null) {
                tab.loadUrlEntity(entity, isHome, isPrivate, currentTab.canGoBackward(), options.hasFlag(8),
                        isSingleton);
            } else {
                tab.loadUrlEntity(entity, isHome, isPrivate, options.hasFlag(8),
                        isSingleton);
            }
        } else {
            show = false;
        }

        if (isHomePage) {
            UserBehaviorLogManager.reportWithLabel("links", "open", strUrl);
        }

        if (show && tab != null) {
            showTab(tab);
        }
        return tab;
    }


    private void saveTabTitle(String pageUrl, String pageTitle) {
         BookmarkFavorites.getInstance(this.getContext()).addFavorite(pageUrl, pageTitle);
    }
    private static boolean sharedFlag;
    private PermissionWarnViewCtrlNew permissionWarnViewCtrl;
    private String cachedText;

    /**
     * Handles search-type intents once the controller is active. A VIEW intent without data
     * returns false; search actions take the query extra. A bundle extra that fails to unparcel,
     * or runs out of memory, returns false. Returns true only when handleNonUrlInput took the text
     * as a search, so addresses fall through to handleProactiveIntent.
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
     * A VIEW intent with data that is not one of the app's own desktop intents counts as foreign
     * unless it is explicitly addressed to this package; an intent with no package set is foreign.
     */
    private boolean isForeignViewIntent(Intent intent) {
        boolean result = false;
        if (intent != null) {
            boolean isDataIntent = Intent.ACTION_VIEW.equals(intent
                    .getAction()) && intent.getData() != null;
            boolean isDesktopIntent = IntentHelper.isDrarivikIntent(intent);
            if (isDataIntent && !isDesktopIntent) {
                String pkgName = KApplication.getInstance().getPackageName();
                result = pkgName == null || !pkgName.equals(intent.getPackage());
            }
        }
        return result;
    }

    /**
     * With the restore guard enabled, a fresh start stores the intent until the tabs are restored,
     * while a recreated activity neither stores nor handles it. Without the guard it is handled at
     * once.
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
     * Stores the intent until tabs are restored, otherwise handles it now; either way reports a
     * proactive open with source 4 and records the visit when the intent carries a URL.
     */
    private void handleProactiveIntent(Intent intent) {
        if (!tabsRestored) {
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

    /**
     * Parallax for the home header. The address bar translation reduces to currentTabIndex minus
     * the clamped scroll, kept at least 2 dp: with 600 and scroll 250 it is 350, and at scroll 700
     * it is the 2 dp floor. The overlay and logo move up with the scroll, bounded by the bar's
     * height minus the overlay's height.
     */
    private void applyScrollOffset(int scrollPosition) {
        if (fiveStarShown) {
            int offsetY = (int) ScrollInterpolator.clamp(scrollPosition, 0, currentTabIndex);
            float keyCeil = -interceptLayout.getHeight() + currentTabIndex + interceptLayout.getHeight();
            int keyY = (int) (keyCeil * ((float) currentTabIndex - offsetY) / currentTabIndex);
            interceptLayout.setTranslationY(Math.max(keyY, UIUtil.dip2px(activity, 2)));
            float dheight = currentTabIndex - interceptLayout.getHeight();

            int base = interceptLayout.getHeight() - bottomView2.getHeight();

            bottomView2.setTranslationY(ScrollInterpolator.clamp(-scrollPosition, base, 0));
            headerView.setTranslationY(ScrollInterpolator.clamp(-scrollPosition, base, 0));

            // Fades over currentTabIndex minus the bar height: with 600 and a 150 px bar, scroll
            // 225 gives overlay alpha 0.5 and title alpha 0.5, and scroll 500 gives 1 and 0.1. The
            // title never drops below 0.1.
            bottomView2.setAlpha(ScrollInterpolator.clamp(scrollPosition / dheight, 0, 1));
            appIconTitleView.setAlpha(1 - ScrollInterpolator.clamp(scrollPosition / dheight, 0, 0.9f));
        }
    }

    /**
     * Clears the waiting intent and any posted IntentRunnable first, so the same intent is not
     * handled twice, then opens it. The app's own desktop intents must carry data, since it is
     * read for the report. Stats use source 2 for a foreign launch and 3 otherwise.
     */
    private void handleIncomingIntent(Intent intent) {
        if (intent != null) {
            pendingIntent = null;
            if (activity != null && intentRunnable != null) {
                activity.getWindow().getDecorView().removeCallbacks(intentRunnable);
                intentRunnable = null;
            }
            handleNewIntent(intent);
            if (IntentHelper.isDrarivikIntent(intent)) {
                UserBehaviorLogManager.reportWithLabel("desktop_web", "open", intent.getData().toSafeString());
            }
            String action = intent.getAction();
            if (!TextUtils.isEmpty(action) && action.equals("com.drarivik.intent.action.OPEN_YOUTUBE_VIDEO")) {
                playYoutubeVideo(intent);
                registerPushToken(intent);
                reportPushNotification(intent);
            }
            HashMap<String, String> ext = new HashMap<String, String>();
            ext.put("action", "2");
            ext.put("source", fromRestore ? "2" : "3");
            ext.put("browsing_time", "0");
            ext.put("site", "0");
            ext.put("scrollpixel", "0");
            ext.put("scrollpercentage", "0");
            StatsReporter.reportEventFlagged("armorfly_browsing_proactive", ext, true);

            UrlEntity ue = UrlUtils.fromIntent(activity.getContentResolver(), intent);
            if (fromRestore && !ue.isEmpty()) {
                PrefSettingsModel.getInstance().setShowStartGuide(false);
                VisitUrlStats.reportVisitUrl(6, ue.getUrl(), MultiWindowController.isIncognito());
            }
        }
    }

    // Maps a search engine name to the id used in reports; unknown names give 0.
    public static byte getSearchEngineType(String engineName) {
        // The first listed name keeps the starting 1, the fourth gives 4 and an unlisted name
        // gives 0; a null name throws NullPointerException, as any string switch does.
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
     * True when at least one activity can handle the intent.
     */
    private boolean canResolveIntent(Intent intent) {
        List<ResolveInfo> resolveInfo = activity.getPackageManager().queryIntentActivities(intent, 0);
        return resolveInfo != null && !resolveInfo.isEmpty();
    }

    /**
     * Dispatches ids picked in the menu popup. The album entries pick a media type before starting
     * AlbumActivity, and opening the video album cancels a pending video reminder. Stats ids that
     * depend on a mode are read after the toggle for night mode and full screen, but before the
     * switch for incognito.
     */
    private void handleMenuAction(int menuId) {
        Intent i = null;
        switch (menuId) {
            case 3:
                AlbumActivity.setMediaType(3);
                i = new Intent(activity, DownloadActivity.class);
                // A failure to start the downloads screen is only printed.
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
                BrowsingMenuStats.reportBrowsingMenu(PrefSettingsModel.getInstance().isIncognitoMode() ? 25 : 24, isCurrentTabHome());
                tabSwitchController.startModeSwitch(true);
                break;
            case 9:
                ToolkitActivity.startToolkitForResult(activity, 8, R.layout.bookmark_history_view);
                BrowsingMenuStats.reportBrowsingMenu(2, isCurrentTabHome());
                break;
            case 10:
                AlbumActivity.setMediaType(1);
                i = new Intent(getContext(), AlbumActivity.class);
                activity.startActivity(i);
                activity.overridePendingTransition(R.anim.kui_activity_right_in,
                        R.anim.kui_activity_left_out);
                BrowsingMenuStats.reportBrowsingMenu(3, isCurrentTabHome());
                break;
            case 11:
                AlbumActivity.setMediaType(2);
                i = new Intent(getContext(), AlbumActivity.class);
                activity.startActivity(i);
                activity.overridePendingTransition(R.anim.kui_activity_right_in,
                        R.anim.kui_activity_left_out);
                backgroundHandler.removeCallbacks(videoReminderCheck);
                BrowsingMenuStats.reportBrowsingMenu(4, isCurrentTabHome());
                break;
            case 12:
                ToolkitActivity.startToolkitForResult(activity, -1, R.layout.setting_security_privacy_activity);
                BrowsingMenuStats.reportBrowsingMenu(19, isCurrentTabHome());
                break;
            case 13:
                BookmarkFavorites.getInstance(getContext()).toggleFavorite();
                BrowsingMenuStats.reportBrowsingMenu(6, isCurrentTabHome());
                break;
            case 14:
                togglePrivateBrowsing();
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
                BookmarkFavorites.getInstance(getContext()).toggleFavorite();
                BrowsingMenuStats.reportBrowsingMenu(7, isCurrentTabHome());
                break;
            case 19:
                setOverlayVisible(true);
                BrowsingMenuStats.reportBrowsingMenu(23, isCurrentTabHome());
                break;
            default:
                break;
        }
    }

    /**
     * Opens the video id in the standalone player from the start, autoplaying and not in lightbox
     * mode. When no installed activity can take the intent, the service-missing error dialog is
     * shown instead.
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
     * album storage directory. Returns the file's path there.
     */
    private String buildMhtFileName(String title) {
        if (TextUtils.isEmpty(title))
            title = "untitled";
        String fileName = title.replaceAll(File.separator, "_").trim() + ".mht";

        fileName = DownloadActivityLauncher.getUniqueFileName(fileName, AlbumStorage.getStorageDir());
        return new File(AlbumStorage.getStorageDir(), fileName).getPath();
    }

    /**
     * Sends the push open report on a new thread with the push id and action 2; on the first
     * launch the intent's regid extra is added.
     */
    private void registerPushToken(Intent intent) {
        final String pushId = intent.getStringExtra("pushid");

        new Thread(new Runnable() {
            @Override
            public void run() {
                ReportUrlBuilder reportUrlBuilder = ReportUrlBuilder.create(MainController.this.getContext());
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
     * Fewer than three showings allow another one.
     */
    private boolean isBelowThreshold(int times) {
        return times < 3;
    }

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
        BrowserEngine.getInstance().getCoreEnv().getDataClear(activity).clearFormData();
        if (tab.getCurrentWebView() != null) {
            tab.getCurrentWebView().clearFormData();
        }
    }

    private void schedulePostTask(String url) { runBackgroundTask(url); }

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

    private void runBackgroundTask(final String url) {
        final Context appContext = activity.getApplicationContext();
        BackgroundExecutor.execute(2, new Runnable() {
            @Override
            public void run() {
                // The device info report makes the push server pick the topics again; a non-empty
                // url is the identity the old token was posted under.
                DeviceInfoUrlBuilder builder = DeviceInfoUrlBuilder.create(appContext);
                if (!TextUtils.isEmpty(url)) {
                    builder.setOldRegId(url);
                }
                builder.send();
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

    private void showRemindInfoBar(WebTab tab) {
        String currentUrl = tab.getCurrentUrl();
        Logger.debug("MainController", "showRemindInfoBar url=" + currentUrl);
        String currentTitle = tab.getCurrentTitle();
        String searchWord = PrefSettingsModel.getInstance().getSearchWord();

        if (frequentlyVisitRemind.isRemindUrl(currentUrl)) {
            if (!TextUtils.isEmpty(currentTitle) && !TextUtils.isEmpty(searchWord) && currentTitle.contains(searchWord)) {
                if (!pendingUrl.equals(searchWord) && PrefSettingsModel.getInstance().isSafeGoogleSearchDetector()) {
                    checkSensitiveWord(searchWord);
                }
                pendingUrl = searchWord;
            }
        }
    }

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
            newIndex = currentIndex == 0 ? 0 : currentIndex - 1;
        }
        closeTab(tab, newIndex, tabCount != 1);
        if (tabCount == 1) {
            openTab("", 0, -1, 0, false);
            return;
        }
        switchToTab(newIndex);
    }

    private void notifyDownloadCount(boolean normalExit) {
        loadFileTypeCounts();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || BrowserActivity.isForeground()) {
            Intent intent = new Intent("GET_DOWNLOAD_TASK_NUM");
            Context ctx = BrowserActivity.getInstance().getApplicationContext();
            intent.setComponent(new ComponentName(ctx, KBrowserService.class));
            intent.putExtra("download_task_count_param1", normalExit);
            ctx.startService(intent);
        }
    }

    private void attachViewController(WebTab tab) {
        if (bottomBarController != null) {
            tab.setTag(bottomBarController.saveState());
        }
    }

    private void finishInitUi(boolean isRestoredTabExist) {
        initMainView();
        boolean purge = !isRestoredTabExist;
        boolean gate = !TabRestoreGuard.isEnabled(firstRunDone) ? purge : true;
        purge = BrowserPrefs.isFirstLaunch() ? false : gate;
        if (purge) {
            initViewController();
        }
        restoreTabs(firstRunDone);
        LaunchState.record(getClass().getSimpleName() + ",finishInitUI", 2);
        if (!dataLoadingShown) {
            setSwitching(false);
        }
        registerDownloadReceiver();
        eventBus.post(new BrowserEvent());
        checkVideoReminder();
    }

	private boolean layoutInitialized;
	private View rightView;
	private FrameLayout webViewContainer;
	private RelativeLayout contentLayout;
	private boolean switchAnimating;
	private int originalOrientation;
	private View loadingView;
	private int originalSystemUiVisibility;
	private View adBlockHintView;
	private boolean exitOnDestroy;
	private boolean isResumed;
	private boolean tabsRestored;
	private float maxScrollY;
	private int statusBarHeight;
	private boolean currentTabPaused;
	private BroadcastReceiver downloadReceiver;
	private Context downloadReceiverContext;

	/**
	 * If restore is not allowed, tabs count as restored at once. Otherwise the cache is read off
	 * the UI thread, and the result is applied on the UI thread only if the controller is still
	 * active. A null session also counts as restored.
	 */
	private void restoreTabs(boolean enabled) {
		if (!TabRestoreGuard.canRestore(enabled)) {
			tabsRestored = true;
		} else {
			BackgroundExecutor.execute(new Runnable() {
				@Override
				public void run() {
					try {
						final SessionData sessionData = (SessionData) FileCacheManager.getInstance()
								.get("disk_cache_for_tabs");
						if (sessionData != null) {
							ThreadUtils.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (MainController.this.isActive) {
										// Set before restoreSession, so a restore that throws is
										// logged, still counts as done, and the pending intent is
										// handled.
										MainController.this.tabsRestored = true;
										try {
											MainController.this.tryRestoreWebData(sessionData);
										} catch (Exception e) {
											e.printStackTrace();
											MainController.this.handleIncomingIntent(MainController.this.pendingIntent);
										}
									}
								}
							});
						} else {
							ThreadUtils.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// No saved session: tabs count as restored and a waiting
									// intent is handled.
									MainController.this.tabsRestored = true;
									MainController.this.handleIncomingIntent(MainController.this.pendingIntent);
								}
							});
						}
					} catch (ClassCastException e) {
						MainController.this.tabsRestored = true;
						e.printStackTrace();
					}
				}
			});
		}
	}

	private void updateTabSession(boolean enabled) {
		if (webViewGlue == null) {
			webViewGlue = new TabSaveScheduler(tabController);
		}
		webViewGlue.setEnabled(enabled);
	}

	public boolean isPrivateBrowsing() {
		boolean isPrivate = false;
		if (tabController != null) {
			WebTab tab = tabController.getCurrentTab();
			if (tab != null && tab.isPrivateBrowsing()) {
				isPrivate = true;
			}
		}
		return isPrivate;
	}

	public Activity getActivity() {
		return activity;
	}

	public KWebView getCurrentWebView() {
		return tabController.getVisibleWebView();
	}

	public void refreshCurrentView() {
		this.showWebPage(false, false, null);
	}

	public void pauseCurrentTab() {
		if (tabController.getCurrentTab() != null) {
			tabController.getCurrentTab().applyFontSize();
		}
	}

	public void updateToolBarState() {
		WebTab tab = tabController.getCurrentTab();
		if (toolBar != null && tab != null) {
			tab = tabController.getCurrentTab();
			toolBar.setBackwardEnabled(tab.canGoBack());
			toolBar.setForwardEnabled(tab.canGoForward());
			Boolean isWapOrLogin = false;
			toolBar.setHomeButtonEnable(!tab.isHomeOrLastHome()
					|| isWapOrLogin.booleanValue());
		}
	}

	public Bitmap getCurrentVisibleBitmap() {
		Bitmap bitmap = null;
		try {
			bitmap = tabController.getVisibleWebView().captureBitmap((Bitmap.Config) null);
		} catch (OutOfMemoryError e1) {
			Logger
					.d("MainController",
							"getCurrentWebPageVisibleBitmap OutOfMemoryError");

		} catch (NullPointerException e2) {
			Logger.d("MainController",
					"getCurrentWebPageVisibleBitmap NullPointerException");
		}
		return bitmap;
	}

	@Override
	public void onDestroy() {
		PrefSettingsModel.getInstance().markNotFreshUser();
		broadcastReceiver.unregister(activity.getApplication());
		if (downloadReceiver != null) {
			downloadReceiverContext.unregisterReceiver(downloadReceiver);
			downloadReceiver = null;
		}
		if (browserHelper != null) {
			try {
				browserHelper.release();
			} catch (Exception e) {
			}
		}
		NotificationService.getInstance().removeListener(
				NotificationService.CHANNEL_TWO, notificationListener);
		KBrowserService.setCopyToOpenEnabled(KApplication.getInstance(), false);
		if (homeView != null) {
			homeView.onDestroy();
		}

		if (newsController != null) {
			newsController.onDestroy();
		}

		ObjectFileStore.clearAll();
		ObjectFileStore.clearUploadHandler();
		ThreadUtils.removeCallbacksAndMessages();
		resetInfoBarCounter();
		SafeService.getInstance().removeCallback(securityPageController);
		NetworkStateObserver.unregister(activity
				.getApplicationContext());
		WebTab currentTab = tabController.getCurrentTab();
		if (currentTab != null) {
			currentTab.updateProgress(false, 100);
		}
		if (webDataGlue != null) {
			webDataGlue.detach();
		}
		addressBar = null;
		pendingIntent = null;
		if (intentRunnable != null) {
			if (activity != null) {
				activity.getWindow().getDecorView()
						.removeCallbacks(intentRunnable);
			}
			intentRunnable = null;
		}
		if (bottomBarController != null) {
			bottomBarController.reloadScreenShots();
			bottomBarController = null;
		}

		tabController.clearAllTabs();

		PrefSettingsModel.getInstance().clearMainController(this);
		BrowserEngine.getInstance().getCoreEnv().getStorage()
				.flush();
		getFullScreenStatus().refreshFullScreen();
		removeFilter(this);

		if (exitOnDestroy) {
			exitOnDestroy = false;
			NetworkStateObserver.releaseListeners();
			try {
				BrowserProvider.getDbHelper(activity).getReadableDatabase().close();
				BrowserProvider.getDbHelper(activity).getWritableDatabase().close();
			} catch (Exception ex) {
			}

			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(0);
			activity.getParent().finish();
		}

		if (newsController != null) {
			NewsController.clearNewsReport();
		}

		if (isActive) {
			isActive = false;
			BrowserEngine.getInstance().onMainControllerDestroyed(this, activity);
		}
	}

	@Override
	public void onStart() {

	}

	@Override
	public void onStop() {
		isResumed = false;
		updateTabSession(false);
	}

	@Override
	public void onPause() {
		isResumed = false;
		maxScrollY = 0.0F;
		isCollapsed = false;

		clearHomePageFlags();

		if (bottomBarController != null)
			bottomBarController.enterHomePage(false);
		if (smartInputPage != null) {
			smartInputPage.dismiss();
		}

		int androidVersion = Build.VERSION.SDK_INT;
		boolean isBuggy = (androidVersion == Build.VERSION_CODES.KITKAT);
		if (customView != null && !isBuggy) {
			hideCustomView();
		}

		WebTab tab = tabController.getCurrentTab();
		if (tab != null) {
			tab.resumeWebView(); // WebTab's resumeWebView pauses the page and pauseWebView resumes it
			if (customView != null && isBuggy) {
				hideCustomView();
			}

			releaseTabResources(tab);
			currentTabPaused = true;
		} else {
			WebTab firstTab = tabController.getTab(0);
			if (firstTab != null)
				releaseTabResources(firstTab);
		}

		saveHomeScreenshot();
		if (isTabSwitchShowing()) {
			pauseWebCore(false);
		}
		if (tabSwitchController != null) {
			tabSwitchController.pauseGLView();
		}
		NetworkStateObserver
				.removeListener(networkStateListener);
		if (clipboardManager != null) {
			clipboardManager
					.removePrimaryClipChangedListener(clipChangedListener);
		}
		// This block runs at most once, guarded by finishing; later pauses skip the stats flush.
		if (!finishing) {
			UserBehaviorLogManager.getInstance().flush();
			finishing = true;
			LoadTimeRecorder.getInstance().reportAverageLoadTime();
			LoadTimeRecorder.getInstance().resetTimes();
			if (newsController != null) {
				newsController.onPause();
			}
		}
	}

	@Override
	public void onResume() {
		isResumed = true;
		browseStartTime = System.currentTimeMillis();
		NetworkStateObserver.addListener(networkStateListener);

		WebTab tab = tabController.getCurrentTab();
		if (tab != null) {
			tab.pauseWebView();
			onTabResume(tab);
			currentTabPaused = false;
		}

		if (bottomBarController != null) {
			bottomBarController.refreshHomeView();
			bottomBarController.onActivityResumed();
		}
		if (tabSwitchController != null) {
			tabSwitchController.resumeGLView();
		}

		if (CloudConfig.getInstance().getAdblockRule() > 0) {
			handleAdBlockerState();
			setPopupShown(true);
		} else {
			setPopupShown(false);
		}

		hideKeyboard();
		fullScreenStatus.resetStatusBar();
		clipboardManager = (ClipboardManager) getContext()
				.getSystemService(Context.CLIPBOARD_SERVICE);
		clipboardManager.addPrimaryClipChangedListener(clipChangedListener);

		Intent intent = activity.getIntent();
		String action = intent.getAction();
		if ("com.drarivik.browser.ACTION_SEARCH_ON_NOTIFICATION_BAR".equals(action)
				&& !dataCleanPending) {
			intent = new Intent(activity,
					BrowserActivity.class);
			intent.setAction("com.drarivik.browser.ACTION_SEARCH_ON_NOTIFICATION_BAR");
			if (!(activity instanceof Activity)) {
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			try {
				activity.startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		HashMap<String, String> data = new HashMap<String, String>();
		data.put("action", "2");
		data.put("source", "1");
		data.put("browsing_time", "0");
		data.put("site", "0");
		data.put("scrollpixel", "0");
		data.put("scrollpercentage", "0");
		StatsReporter.reportEventFlagged("armorfly_browsing_proactive", data, true);

		// Limited to this package, so AppExistTrackingReceiver in the manifest gets it on 8.0 and later.
		activity.sendBroadcast(new Intent("com.armorfly.premium.action.SERVICE_ACTIVE").setPackage(activity.getPackageName()));

		if (isActive) {
			runPendingIntent();
			updateTabSession(true);
			boolean opensearch = "com.drarivik.browser.ACTION_SEARCH_WIDGET_CLICK"
					.equals(action) || Intent.ACTION_ASSIST.equals(action);
			if (tabController != null && tabController.getCurrentTab() != null && !opensearch) {
				// show the url visit info bar
				tabController.getCurrentTab().showInfoBar(InfoBar.createUrlVisitInfoBar(activity));
			}
			if (isActive) {
				if (!BrowserPrefs.isFirstLaunch() && BrowserPrefs.menuBarEnabled) {
					showAdBlockHint();
				}
			}

			if (newsController != null) {
				newsController.onResume();
			}

			ThreadUtils.postOnUiThread(new Runnable() {
				@Override
				public void run() {
					KBrowserService.setCopyToOpenEnabled(getContext(), true);
				}
			});

			if (addressBar != null && addressBar.getVisibility() == View.INVISIBLE) {
				HashMap<String, String> event = new HashMap<String, String>();
				event.put("action", "1");
				event.put("page", "1");
				event.put("types", "0");
				StatsReporter.reportEvent("armorfly_browsing_page_operation", event);
				if (scrollView != null) {
					lastReportedCardIndex = -1;
					reportVisibleHomeCards(scrollView.getCurrentScrollY(), true);
				}
			}
		}
	}

	public void hideKeyboard() {
		if (getActivity().getCurrentFocus() != null) {
			inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus()
					.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	@Override
	public void onRestart() {
		tabController.freeWebViewCache();
	}

	public void refreshHomePage() {
		if (bottomBarController != null) {
			bottomBarController.refreshHomeView();
		}
	}

	public void switchToCurrentTab() {
		showTab(tabController.getCurrentTab());
	}

	public void resumeCurrentWebView() {
		if (tabController != null) {
			KWebView webView = tabController.getCurrentWebView();
			if (webView != null) {
				webView.setJavaScriptEnabled(true);
			}
		}
	}

	public void goBack() {
		if (tabController != null) {
			KWebView webView = tabController.getCurrentWebView();
			if (webView != null) {
				webView.goBack();
			}
		}
	}

	public void refreshAddressBar() {
		if (addressBar != null) {
			openSearchOrUrl(addressBar.getUrl());
		}
	}

	public boolean isFullScreen() {
		return PrefSettingsModel.getInstance().isFullScreen();
	}

	public String getCurrentTitle() {
		if (isCurrentTabHome()) {
			return getContext().getString(R.string.new_window);
		}
		if (addressBar == null)
			return "";
		else
			return addressBar.getTitle();
	}

	public String getCurrentDisplayUrl() {
		return UserBehaviorLogManager.extractHost(addressBar == null ? "" : addressBar.getUrl());
	}

	public void dismissMenuPopWindow() {
		if (menuPopWindow != null && menuPopWindow.isShown()) {
			menuPopWindow.dismiss();
		}
	}

	public void clearWebViewFocus() {
		if (tabController != null && tabController.getCurrentTab() != null && tabController.getCurrentTab().getCurrentWebView() != null)
			tabController.getCurrentTab().getCurrentWebView().clearFocus();
	}

	public BrowserRootView getRootView() {
		return rootView;
	}

	public void showMenuPopWindow() {
		if (menuPopWindow == null) {
			menuPopWindow = new KMenuPopWindow(getActivity(), MainController.this);
			menuPopWindow.setOnDismissListener(new KMenuPopWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					if (menuContainer != null) {
						menuContainer.setVisibility(View.GONE);
					}

					if (isAddressTrend) {
						isAddressTrend = false;
						showMultiWindow();
					}
				}
			});
			menuPopWindow.setKMenuDialogListener(new KMenuPopWindow.KMenuDialogListener() {
				@Override
				public void onMenuAction(int action) {
					handleMenuAction(action);
				}
			});
			if (menuContainer != null) {
				FrameLayout.LayoutParams rp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
				rp.setMargins(0, 0, 0, toolBar.getMeasuredHeight());
				menuContainer.addView(menuPopWindow, rp);
				menuContainer.setVisibility(View.VISIBLE);
				menuContainer.bringToFront();
			}
		}
	}

	@Override
	public Context getContext() {
		return activity;
	}

	public WebTab openTabWithEntry(UrlEntity entity, int mode, int source) {
		int STATS_ACTION = 3;
		if (entity != null && entity.url != null) {
			long duration = System.currentTimeMillis() - browseStartTime;
			if (duration / 1000 > 0) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("action", String.valueOf(STATS_ACTION));
				map.put("source", "0");
				map.put("browsing_time", (duration / 1000 + ""));
				map.put("site", "1");
				map.put("scrollpixel", new BigDecimal(maxScrollY).setScale(0, BigDecimal.ROUND_HALF_UP) + "");
				double percent = 0;
				if (scrollView.getHeight() > 0) {
					percent = Math.min(maxScrollY * 100.0 / scrollView.getHeight(), 100.0);
				}
				map.put("scrollpercentage", new BigDecimal(percent).setScale(0, BigDecimal.ROUND_HALF_UP) + "");
				StatsReporter.reportEvent("armorfly_browsing_proactive", map);
			}
		}

		if (entity != null) {
			PrefSettingsModel.getInstance().saveIsWebViewUrl(false);
		}
		WebTab webTab = resolveTab(
				new KTabController.TabCreateOptions()
						.setEntity(entity)
						.addFlags(mode));
		if (entity != null) {
			VisitUrlStats.reportVisitUrl(source, entity.url, webTab.isPrivateBrowsing());
		}
		if (lazyActionBar != null
				&& lazyActionBar.peek() != null) {
			lazyActionBar.peek().destroyFullPage();
		}
		return webTab;
	}

	public WebTab openTab(String url, int reslut, int source, int flag, boolean isPrivate) {
		UrlEntity entity = new UrlEntity(url);
		int mode = flag;
		if (isPrivate) {
			mode |= 0x80000000;
			mode |= 0x40000000;
		} else {
			mode |= 0x80000000;
		}
		return openTabWithEntry(entity, mode, 3);
	}

	@Override
	public void setOffsetX(float offsetX) {
		if (bottomBarController != null) {
			bottomBarController.setHomeTranslationX(offsetX);
		}
	}

	@Override
	public void updateTabCount(int mCount) {
		if (toolBar != null) {
			toolBar.setMultiWindowCount(mCount);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (homeView != null) {
			homeView.onActivityResult(requestCode, resultCode, data);
		}
		if (!isActive) {
			BrowserEngine.getInstance().getCoreEnv().initialize(activity, false);
		}
		handleLaunchIntent();
		switch (requestCode) {
			case 7:
			case 8: {
				// tabs reopened from the multi-window screen
				final int tabCategory = (requestCode == 7) ? 4 : 5;

				if (resultCode == Activity.RESULT_OK && data != null) {
					String url = data.getAction();
					Bundle b = data.getExtras();
					if (b != null) {
						if (b.getBoolean("_click_", false)) {
							rootView.setVisibility(View.INVISIBLE);
							openTabWithEntry(new UrlEntity(url), 0x80000040, tabCategory);
						} else if (b.getBoolean("_incognito_", false)) {
							openUrlFromWidget(url);
						} else if (b.getBoolean("_new_window_", false)) {
							openTabWithEntry(new UrlEntity(url), 0x80000020, 0);
						} else {
							openTabWithEntry(new UrlEntity(url), 32, 0);
						}
					}
				}
				break;
			}
			case 12: {
				UploadHandler uploadHandler = ObjectFileStore.getUploadHandler();
				if (uploadHandler != null) {
					uploadHandler.onActivityResult(requestCode,
							resultCode, data);
					ObjectFileStore.clearUploadHandler();
				}
				break;
			}
			case 13: {
				if (resultCode == Activity.RESULT_OK) {
					addQuickSite(data);
				}
				break;
			}
			case 14: {
				if (resultCode == Activity.RESULT_OK) {
					String newUrl = data.getStringExtra("url");
					if (!TextUtils.isEmpty(newUrl)) {
						updateDisplayUrl(newUrl);
						openTabWithEntry(new UrlEntity(newUrl), 4, 0);
					}
				}
				break;
			}
			case 17:
				if (resultCode == 3) {
					System.exit(0);
				}
				break;
			case 18: {
				final String result = VoiceSearchSupport.getResult(data);
				if (result != null) {
					SearchPageStats.reportSearchPage(getContext(), 20);
					BrowserActivity.getInstance().getMainController().getAdPanel().setScrollViewVisibility(View.INVISIBLE);
					eventBus.post(new TextHolder(result));
					updateDisplayUrl(result);
					// Spoken words are searched with the default engine; a spoken address opens.
					if (!handleNonUrlInput(result, null, null)) {
						openTabWithEntry(new UrlEntity(UrlFormatter.formatInput(result)), 2048, 0);
					}
				}
				break;
			}
			default:
				break;
		}
		refreshAddressBar();
	}

	@Override
	public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
		// While the header is collapsed, the offset stays at currentTabIndex whatever the real
		// scroll position is.
		int top = isCollapsed ? currentTabIndex : scrollY;
		applyScrollOffset(top);

		maxScrollY = Math.max(maxScrollY, scrollView.getScrollY());
	}

	public void postBrowserTask(long time) {
		if (ensureVideoReminder() != null) {
			// Removing first keeps at most one videoReminderCheck pending, so each call restarts the
			// delay.
			backgroundHandler.removeCallbacks(videoReminderCheck);
			backgroundHandler.postDelayed(videoReminderCheck, time);
		}
	}
    private OpenInBackgroundBanner animationController;
    private boolean searchResultFound;
    private String searchResultUrl;
    private boolean skipLoadHandling;
    private boolean networkAvailable = true;
    private boolean scrollHandlingPaused;

    /**
     * Stops the header snap in onScrollDirectionChanged; nothing turns it back on.
     */
    private void disableTabScrollHandlers() {
        scrollHandlingPaused = true;
    }

    public void showClearDataDialog(final Context context, final int way) {
        boolean[] state = {PrefSettingsModel.getInstance().isClearHistoryRecord(), PrefSettingsModel.getInstance().isClearPageCache(), PrefSettingsModel.getInstance().isClearLocationInfo(), PrefSettingsModel.getInstance().isClearPwd(), PrefSettingsModel.getInstance().isClearCookie()};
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

                if (0 == which) {
                    ClearWindowStats.reportClearWindow((byte) 3, checkedState, (byte) 0, (byte) 2);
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
                    if (checkedState[3]) {
                        mgr.clearPasswords();
                        mgr.clearWebData();
                    }
                    if (checkedState[4]) {
                        mgr.clearCookies();
                    }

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
        if (!isActive) {
            this.pendingIntent = intent;
            return;
        }
        this.fromRestore = isIntentHandled();
        if (canHandleLinks && IntentHelper.isDrarivikIntent(intent)) {
            final WebTab currentTab = tabController == null ? null : tabController.getCurrentTab();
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
            if (!handleExternalIntent(intent)) {
                handleProactiveIntent(intent);
            }
        } else if ("com.drarivik.intent.action.nofity_manager_virus_onclick".equals(action)) {
            DownloadActions.handleVirusNotifyClick(activity, intent.getExtras());
        } else if ("com.drarivik.browser.ACTION_SEARCH_WIDGET_CLICK".equals(action)) {
            this.ensureAddressBar();
            this.setMenuVisible(true);
            intent.setAction("");
            this.addressBar.showDownloadTipsPanel(AddressBar.TriggerPoint.CLICK_WIDGET.ordinal());
        } else if (Intent.ACTION_ASSIST.equals(action)) {
            this.ensureAddressBar();
            this.setMenuVisible(true);
            intent.setAction("");
            this.addressBar.showDownloadTipsPanel(AddressBar.TriggerPoint.SLIDEUP_HOME_KEY.ordinal());
            UserBehaviorLogManager.reportWithLabel("111", "0", (String) null);
        } else if ("com.drarivik.intent.action.OPEN_YOUTUBE_VIDEO".equals(intent.getAction())) {
            playYoutubeVideo(intent);
            this.registerPushToken(intent);
            this.reportPushNotification(intent);
        } else if ("com.drarivik.browser.ACTION_SEARCH_ON_NOTIFICATION_BAR".equals(action)) {
            this.ensureAddressBar();
            intent.setAction("");
            this.addressBar.showDownloadTipsPanel(AddressBar.TriggerPoint.CLICK_WIDGET.ordinal());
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
        if (isLoading) {
            PageSaveUtils.reset();
            isLoading = false;
        }
        adjustHeaderHeight(newConfig.orientation, DeviceUtils.getStatusBarHeight(activity));
        OrientationHelper.getInstance().applyWindow(activity.getWindow());
        this.fullScreenTool.updateLayout();

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            UserBehaviorLogManager.reportWithLabel("95", "0", isCurrentTabHome() ? "" : getCurrentDisplayUrl());
        } else {
            UserBehaviorLogManager.reportWithLabel("95", "1", isCurrentTabHome() ? "" : getCurrentDisplayUrl());
        }
        if (lazyActionBar != null && lazyActionBar.peek() != null) {
            lazyActionBar.peek().onConfigurationChanged(newConfig);
        }
        dismissMenuIfShown();
        if (addressBar != null) {
            this.addressBar.clearTipsState();
            this.addressBar.hideTips();
        }

        if (fiveStarView != null && fiveStarView.isPromptShowing()) {
            fiveStarView.dismissPermanently();
            WindowStats.reportWindow(11, 15, 0);
        }
    }

    public void getContentRect(final Rect out) {
        assert (out != null);
        final int addressBarHeight = getAddressBarHeight();
        final int toolbarHeight = getToolBarHeight();
        out.set(0, addressBarHeight, rootView.getWidth(), rootView.getHeight() - toolbarHeight);
    }

    @SuppressLint("InflateParams")
    public void showAddressBarPopup(final Bundle arguments) {
        if (lazyActionBar != null && lazyActionBar.peek() != null) {
            lazyActionBar.peek().notifyNavigationScroll(0);
            lazyActionBar.peek().destroyFullPage();
        }

        if (permissionWarnController != null && permissionWarnController.isShowing()) {
            permissionWarnController.hideWithReason(0);
        }
        if (isTabSwitchShowing()) {
            return;
        }
        if (smartInputPage != null) {
            if (smartInputPage instanceof SmartAddressBarPopup) {
                smartInputPage.restoreState(arguments);
            }
            return;
        }

        this.dismissMenuPopWindow();
        final SmartAddressBarPopup popup = (SmartAddressBarPopup) LayoutInflater.from(getContext()).inflate(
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
                    // The flag marks the URL as typed by the user.
                    getContext().getSharedPreferences("is_user_type_to_search", Context.MODE_MULTI_PROCESS).edit().putBoolean("isUser", true).commit();
                    openTabWithEntry(new UrlEntity(url), 4, 1);
                }
            }

            @Override
            public void onPageHide() {
                rootView.removeView(popup);

                smartInputPage = null;
                if (popup.getVisibility() == View.INVISIBLE) {

                    HashMap<String, String> reportMap = new HashMap<String, String>();
                    reportMap.put("action", "1");
                    reportMap.put("page", "1");
                    reportMap.put("types", "0");
                    StatsReporter.reportEvent("armorfly_browsing_page_operation", reportMap);

                    if (scrollView != null) {
                        // lastReportedCardIndex is reset to -1 before the visible home cards are
                        // reported.
                        lastReportedCardIndex = -1;
                        reportVisibleHomeCards(scrollView.getCurrentScrollY(), true);
                    }
                }
                isFullScreen = true;
            }
        });
        rootView.addView(popup, MATCH_PARENT_PARAMS);
        popup.restoreArguments(arguments);
        isFullScreen = false;

    }

    @Override
    public void onActionModeStarted(final ActionMode mode) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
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
        if (customView != null || !activity.getWindow().isActive()) {
            callback.onCustomViewHidden();
            return;
        }

        savedOrientation = activity.getRequestedOrientation();
        final FrameLayout decor = (FrameLayout) activity.getWindow().getDecorView();
        customViewContainer = new VideoContainerLayout(activity, this, isFlashPlayer);
        customViewContainer.addVideoView(view);
        decor.addView(customViewContainer, MATCH_PARENT_PARAMS);
        customViewContainer.setKeepScreenOn(true);
        customView = view;
        this.setFullScreen(true);
        customViewCallback = callback;

        if (tabSwitchController != null) {
            tabSwitchController.setGLVisible(false);
        }

        tabController.getCurrentWebView().getWebViewContainer().setVisibility(View.GONE);

        activity.setRequestedOrientation(orientation);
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
    public void showWebView(final KWebView view) {
        if (view != null) {
            contentContainer.addView(view);
        }
    }

    @Override
    public void showTab(final WebTab tab) {
        if (tab != null) {
            KWebView view = tab.getCurrentWebView();
            tab.setEnabled(true);
            if (view != null) {
                contentContainer.addView(view);
            }
            if (tabController.getCurrentTab() != null) {
                tabController.getCurrentTab().onShown();
            }
            updateToolBarState();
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
            int closedIndex = tabController.indexOfTab(tab);
            int currentIndex = tabController.getCurrentIndex();
            if (closedIndex == currentIndex) {
                // Closing the current tab: pick the tab to show next
                // The previous tab is shown; closing index 0 keeps 0, where the next tab moves.
                if (closedIndex > 0) {
                    closedIndex--;
                }
                int nextIndex = index == -1 ? closedIndex : index;
                tabController.removeTab(tab);
                WebTab nextTab = tabController.getTab(nextIndex);
                if (nextTab == null) {
                    tabController.selectTab(null);
                } else {
                    tabController.selectTab(nextTab);
                    showTab(nextTab);
                    if (isHomeTab(nextTab) && !skipHomeUpdate && !isTabSwitchShowing()) {
                        showHomePage(false, true);
                    }
                }
            } else {
                tabController.removeTab(tab);
                if (closedIndex < currentIndex) {
                    int nextIndex = index == -1 ? currentIndex - 1 : index;
                    tabController.setCurrentIndex(nextIndex);
                }
            }
        }
    }

    public void onPageLoaded(final WebTab tab, final String url) {
        updateToolBarState();
        if (tab != null) {
            if (!skipLoadHandling) {
                updateSearchEngine(tab);
                if (PrefSettingsModel.getInstance().shouldProcessLoadedTab()) {
                    showRemindInfoBar(tab);
                }
            }
            skipLoadHandling = false;
        }
    }

    public void onPageStarted(final WebTab tab, final String url, final Bitmap favicon) {
        securityPageController.checkUrl(url);
        updateDisplayUrl(url);
        if (!networkAvailable) {
            tab.getCurrentWebView().setNetworkAvailable(false);
        }
        rootView.setVisibility(View.VISIBLE);
        if (url.contains("www.paypal.com")) {
            UserBehaviorLogManager.reportWithLabel("107", "0", url);
        }
        if (PrefSettingsModel.getInstance().isSearchTrackEnabled()) {
            SearchEngine engine = PrefSettingsModel.getInstance().getDefaultSearchItem();
            if (engine.getName().equals("General search")) {
                String keyword = PrefSettingsModel.getInstance().getSearchWord();
                // Remember the first page opened from the last search keyword
                if (!TextUtils.isEmpty(keyword) && url.contains(engine.buildSearchUrl(keyword)) && !searchResultFound) {
                    searchResultFound = true;
                    this.searchResultUrl = url;
                }
            }
        }
    }

    @SuppressLint("InflateParams")
    public void showPageInfo(final WebTab tab, final boolean detailed) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.page_info, null);
        KWebView webView = tab.getCurrentWebView();
        String url;
        String title;
        if (webView == null) {
            url = tab.getCurrentUrl();
            title = tab.getCurrentTitle();
        } else {
            url = webView.getUrl();
            title = webView.getTitle();
        }
        if (url == null) {
            url = "";
        }
        if (title == null) {
            title = "";
        }
        ((TextView) view.findViewById(R.id.address)).setText(url);
        ((TextView) view.findViewById(R.id.title)).setText(title);
        SmartDialog dialog = new SmartDialog(activity);
        dialog.setContentGravity(Gravity.LEFT);
        dialog.showDialogByType(0, title + "\n" + url, null, new String[]{getContext().getString(R.string.close)});
        dialog.setCloseListener(new SmartDialog.KSmartDialogListener() {
            @Override
            public void onDialogClosed(final int which, final boolean[] checkedState) {}
        });
        dialog.showWithDelay();
    }

    @Override
    public void onScrollDirectionChanged(final ScrollDirection state) {
        if (!scrollHandlingPaused) {
            snapHeaderToPosition(state);
        }
        if (canReportCards) {
            reportVisibleHomeCards(scrollView.getCurrentScrollY(), false);
        }
    }

    public void showOpenInBackground(final String url) {
        if (fullScreenStatus != null && fullScreenStatus.isFullScreenEnabled() && !isCurrentTabHome()) {
            if (animationController == null) {
                View view = ((ViewStub) rootView.findViewById(R.id.open_inbackground_stub)).inflate();
                animationController = new OpenInBackgroundBanner(view);
            }
            animationController.showBanner(null, url);
        } else {
            animationController3.playAnimation(null, 1);
        }
    }

    public void updateFavicon(final String url, final Bitmap icon) {
        if (icon != null) {
            history.updateIcon(null, url, icon, null, null);
        }
    }

    public void updateTitle(final String url, final String title) {
        Logger.debug("MainController", "updateTitle url : %s title : %s", url, title);
        String normalizedUrl = UrlEntity.normalizeUrl(url);
        history.updateTitle(title, normalizedUrl, null, null);
        if (isTabSwitchShowing()) {
            tabSwitchController.refresh();
        }
    }
    private boolean flagAo;

    private boolean webClientCacheEnabled;

    private boolean explicitLoadRequest;
    private boolean restoringStateOnReLaunch;
    private String lastUrl2;
    private View customView2;
    private int pendingTabAction;

     @SuppressLint("InflateParams")
    public void showGalleryImage(final String url, String title, int type) {

        if (!TextUtils.isEmpty(url)
                && !url.contains("baidu")
                && !url.contains("google")) {

            final int originalOrientation = activity.getRequestedOrientation();
            final int barHeight = DeviceUtils.getStatusBarHeight(activity);
            final GalleryOneImageView galleryView;

            if (galleryImageView != null) {
                galleryView = (GalleryOneImageView) galleryImageView;
            } else {
                galleryView = (GalleryOneImageView) LayoutInflater.from(getContext()).inflate(R.layout.gallery_image_pager, null);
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
                    galleryImageView = null;

                    activity.setRequestedOrientation(originalOrientation);
                    adjustHeaderHeight(config.orientation, barHeight);
                }
            });

            if (galleryImageView == null) {
                rootView.addView(galleryView, MATCH_PARENT_PARAMS);
            }
            galleryImageView = galleryView;
        }
    }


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
     * down the news controller and the old home view, inflates a fresh card (the news home while
     * the news controller exists), and rewires the bottom bar controller before notifying the engine.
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
            if (homeLayout.getChildCount() > 0) {
                homeLayout.removeAllViews();
            }

            if (homeView != null) {
                homeView.onDestroy();
            }

            homeView = (HomeViewBase) getActivity().getLayoutInflater().inflate(
                    newsController != null ? R.layout.layout_newslist : R.layout.view_home_card, null);
            homeLayout.addView(homeView.getRootView(), 0);

            bottomBarController.setContainerLayout(contentFrame);
            bottomBarController.setHomeView(homeView);
            bottomBarController.setInterceptLayout(interceptLayout);
            bottomBarController.setInterceptView(interceptView);
            MainController.fullScreen = fullScreen;

            BrowserEngine.getInstance().notifyHomeData();
            BrowserEngine.getInstance().markReady();
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                VideoUtils.saveVideoDownloadInfo(getContext(), "", "");
                event.startTracking();
                return true;
            case KeyEvent.KEYCODE_MENU: {
                event.startTracking();
                return true;
            }
        }
        return false;
    }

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

    @Override
    public boolean onTouchEvent(MotionEvent event) {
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
        hasPressedBackOnce = false;
        return false;
    }


    public boolean setHomeData(HomeDataManager hdm) {
        removeDataLoadingView();
        if (hdm != null) {
            tabItems = hdm.getModelItems();
        }
        return bottomBarController != null ? bottomBarController.setHomeData(hdm) : false;
    }

    public boolean setTabItems(Vector<HistoryEntry> tabEntryList) {
        tabItems = tabEntryList;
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

    public void applyPendingSettings() {
        PrefSettingsModel prefSettingsModel = PrefSettingsModel.getInstance();
        boolean clearAllData = prefSettingsModel.isClearHistoryExit();
        boolean clearWebViewCache = prefSettingsModel.isClearCacheOnExit();
        boolean clearWebData = prefSettingsModel.isClearPasswordFormOnExit();
        boolean clearHttpAuthCache = prefSettingsModel.isClearCookieOnExit();

        if (clearAllData) {
            prefSettingsModel.clearAllData();
        }
        if (clearWebViewCache) {
            prefSettingsModel.clearWebViewCache();
        }
        if (clearWebData) {
            prefSettingsModel.clearPasswords();
            prefSettingsModel.clearWebData();
        }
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

    public WebView getWebView() {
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
     * Called by PrefSettingsModel.clearWebViewCache once the engine caches are cleared; the
     * current page's WebView drops its own cache too.
     */
    public void onCacheCleared() {
        WebView webView = getWebView();
        if (webView != null) {
            webView.clearCache(true);
        }
    }

    /**
     * The web content below the home header started scrolling: the address-bar tips go away.
     */
    public void onWebContentScroll() {
        if (addressBar != null) {
            addressBar.hideTips();
        }
    }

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

                    pendingTitle = "";
                    pendingUrl = "";

                    animationHelper.dismissViews();
                }
            };

            animationHelper.showWithMessage(listener, showText);

            if (addressBar != null) {
                addressBar.refreshRemoteImages();
                if (addressBar.getTabMap().get(tab) != null) {
                    addressBar.getTabMap().get(tab).update(new TabInfo(false, false, "", "", 0L, ""));
                    addressBar.showDownloadTipsFor(tab, 2);
                }
            }
            CleanAnimationStats.reportCleanAnimation(1);
        }
    }

    public ResourceBlockChecker getPrivateBrowsingManager() {
        return privateBrowsingController;
    }

    public boolean isPrivateModeEnabled() {
        return isAdShown && PrefSettingsModel.getInstance().isAdBlockOpen();
    }

    public void handleAdBlockerState() {
        switch (adBlocker.getLoadingStatus()) {
            case 0:
                adBlocker.loadFilters(true);
                break;
            default:
                break;
        }
    }

    public void loadTestingWebs() {
        if (DebugLog.enabled) {
            final String key = "debug.armorfly.test_web_time";
            String value = android.os.SystemProperties.get(key, "");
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

        handler.removeMessages(101);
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

    public FiveStarView ensureFiveStarView() {
        ViewStub votePopWindowStub = (ViewStub) rootView.findViewById(R.id.five_star_layout);
        if (votePopWindowStub != null) {
            votePopWindowStub.inflate();
        }
        if (fiveStarView == null) {
            fiveStarView = new FiveStarView(this);

            View promptView = rootView.findViewById(R.id.five_star_container);
            View closeView = rootView.findViewById(R.id.five_star_close_view);
            View containerView = rootView.findViewById(R.id.five_star_view);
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
            addressBar.setSecurityIcon(webTab.getSafetyState().getSafeState());
            fullScreenTool.setSecurityIcon(webTab.getSafetyState().getSafeState());
        }
    }

    public void hideCustomView() {
        if (customView != null) {
            tabController.getCurrentWebView().getWebViewContainer().setVisibility(View.VISIBLE);
            tabSwitchController.setGLVisible(true);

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

            activity.setRequestedOrientation(savedOrientation);
        }
    }

    @SuppressLint("InflateParams")
    public View getVideoLoadingView() {
        if (customView2 == null) {
            customView2 = LayoutInflater.from(getContext()).inflate(
                    R.layout.video_loading_progress, null);
        }
        return customView2;
    }

    public void dismissSmartInput() {
        if (smartInputPage != null) {
            smartInputPage.show();
        }
    }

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
        return tabSwitchController != null ? tabSwitchController.isActive() : false;
    }

    public boolean hasSmartInputPage() {
        return smartInputPage != null;
    }

    public void exitTabSwitch() {
        setPanelsVisibility(true, true);
        tabSwitchController.handleBack();
        final WebTab tab = tabController.getCurrentTab();
        boolean hideScrollView = tab == null || tab.isHomeOrLastHome();
        if (adController != null)
            adController.setScrollViewVisibility(hideScrollView ? View.INVISIBLE : View.VISIBLE);
    }

    public void updateScreenOrientation() {
        int currentOrientation = activity.getResources().getConfiguration().orientation;
        int displayRotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.FROYO) {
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

    public void resetOrientation() {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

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

    public void ensureHomeView() {
        if (bottomBarController == null) {
            initViewController();
        }
    }

    public HomePageController getHomeView() {
        return bottomBarController;
    }

    public void showPrivacyTip() {
        if (MultiWindowController.isIncognito() && !PrefSettingsModel.getInstance().hasShownIncognitoInfobar() && infoBarController.isPending()) {
            infoBarController.showIncognitoPopup(getContext(), browserMainView);
            infoBarController.setPending(false);
            PrefSettingsModel.getInstance().markIncognitoInfobarShown();
        }
    }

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
    private View contentView;
    private boolean isStopped;
    private boolean isSmartInputPageShowing;

    public void handleToolbarAction(int id) {
        int onValue = 1;
        if (!isHomePageAction(id)) {
            WebTab tab = getTabController().getCurrentTab();
            if (tab != null) {
                if (newsController != null && newsController.getCurPage(tab) == NewsController.Stage.LIST) {
                    return;
                }
                if (tab.isHomeOrLastHome()) {
                    ToastHelper.show(getContext(), com.armorfly.premium.R.string.home_not_support);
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
                BookmarkFavorites.getInstance(getContext()).toggleFavorite();
                MenuClickStats.report(10, id != com.armorfly.premium.R.string.add_in_fav ? 2 : onValue);
                break;
            case com.armorfly.premium.R.string.adjust_text_size_auto:
                if (fontSizeCallback != null) {
                    fontSizeCallback.onFontSizeChanged(100);
                }
                PrefSettingsModel.getInstance().savePageFontSize(100);
                BrowsingMenuStats.reportBrowsingMenu(29, isCurrentTabHome());
                MenuClickStats.report(15, 0);
                break;
            case com.armorfly.premium.R.string.exit_full_screen:
            case com.armorfly.premium.R.string.full_screen:
                exitFullScreen();
                MenuClickStats.report(18, id != com.armorfly.premium.R.string.full_screen ? 2 : onValue);
                break;
            case com.armorfly.premium.R.string.exit_incognito:
            case com.armorfly.premium.R.string.switch_to_incognito:
                tabSwitchController.startModeSwitch(true);
                break;
            case com.armorfly.premium.R.string.find_in_page:
                showFindInPage();
                MenuClickStats.report(17, 0);
                BrowsingMenuStats.reportBrowsingMenu(37, isCurrentTabHome());
                break;
            case com.armorfly.premium.R.string.night_mode:
                togglePrivateBrowsing();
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
                    new QuickSiteSelfDefineView(getContext())
                            .showAddSiteDialog(7, UrlFormatter.normalizeUrl(addressBar.getUrl()), addressBar.getTitle());
                }
                MenuClickStats.report(25, 0);
                BrowsingMenuStats.reportBrowsingMenu(32, isCurrentTabHome());
                break;
            case com.armorfly.premium.R.string.sliding_menu_feedback:
                ToolkitActivity.startToolkit(activity, com.armorfly.premium.R.layout.feedback_layout);
                MenuClickStats.report(20, 0);
                break;
            case com.armorfly.premium.R.string.sliding_menu_quit:
                showExitRateDialog(true);
                MenuClickStats.report(21, 0);
                break;
            case com.armorfly.premium.R.string.sliding_menu_remove_navigator:
                if (addressBar != null) {
                    DragGridViewController.removeFromNavigator(this, UrlFormatter.normalizeUrl(addressBar.getUrl()));
                }
                MenuClickStats.report(26, 0);
                BrowsingMenuStats.reportBrowsingMenu(33, isCurrentTabHome());
                break;
            case com.armorfly.premium.R.string.sliding_menu_setting:
                ToolkitActivity.startToolkitForResult(activity, 3, com.armorfly.premium.R.layout.setting_activity);
                MenuClickStats.report(19, 0);
                break;
            case com.armorfly.premium.R.string.switch_desktop_site:
            case com.armorfly.premium.R.string.switch_mobile_site:
                refreshUrl();
                MenuClickStats.report(id == com.armorfly.premium.R.string.switch_desktop_site ? 22 : 23, 0);
                BrowsingMenuStats.reportBrowsingMenu(id == com.armorfly.premium.R.string.switch_desktop_site ? 30 : 31, isCurrentTabHome());
                break;
            case com.armorfly.premium.R.string.translate_menu_cancel:
                stopFullScreenAccess();
                break;
            case com.armorfly.premium.R.string.translate_page:
                startFullScreenAccess();
                MenuClickStats.report(16, 0);
                BrowsingMenuStats.reportBrowsingMenu(38, isCurrentTabHome());
                break;
            case com.armorfly.premium.R.string.adjust_text_size_minus:
                if (fontSizeCallback != null) {
                    // font size is kept within 70..170 in steps of 10
                    if (PrefSettingsModel.getInstance().getPageFontSize() <= 70) {
                        fontSizeCallback.onFontSizeChanged(70);
                    } else {
                        PrefSettingsModel.getInstance().savePageFontSize(PrefSettingsModel.getInstance().getPageFontSize() - 10);
                        fontSizeCallback.onFontSizeChanged(PrefSettingsModel.getInstance().getPageFontSize());
                    }
                }
                BrowsingMenuStats.reportBrowsingMenu(29, isCurrentTabHome());
                MenuClickStats.report(13, 0);
                break;
            case com.armorfly.premium.R.string.adjust_text_size_plus:
                if (fontSizeCallback != null) {
                    if (PrefSettingsModel.getInstance().getPageFontSize() >= 170) {
                        fontSizeCallback.onFontSizeChanged(170);
                    } else {
                        PrefSettingsModel.getInstance().savePageFontSize(PrefSettingsModel.getInstance().getPageFontSize() + 10);
                        fontSizeCallback.onFontSizeChanged(PrefSettingsModel.getInstance().getPageFontSize());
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

    public void addQuickSite(Intent intent) {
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
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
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

    @Override
    public void onTabAdded(WebTab tab) {
        if (tab == null)
            return;
        if (!tab.isClosedOnExit()) {
            if (tab.isOpenedInNewTab() && !tab.canSaveSession()) {
                WebTab parent = tab.getParentTab();
                if (parent != null) {
                    Bitmap bitmap = getCurrentVisibleBitmap();
                    removeWebView(tab);
                    tabController.removeTab(tab);
                    tabController.selectTab(parent);
                    showTab(parent);
                    if (parent.isHomeOrLastHome()) {
                        showHomePage(false, true);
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
        if (tab.isClosedOnExit()) {
            handleBackPressed(tab);
        } else {
            if (tab.isHomeOrLastHome()) {
                showExitRateDialog(false);
            } else {
                showHomePage(true, true);
            }
        }
        resetOrientation();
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

    public void setNetworkAvailable(boolean network) {
        KWebView webView = tabController.getCurrentWebView();
        if (webView != null)
            webView.setNetworkAvailable(network);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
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
            newsController.switchTab(tabController.getTab(cindex), tabController.getTab(index));
        }

        if (addressBar != null) {
            addressBar.refreshRemoteImages();
            addressBar.showDownloadTipsFor(tabController.getTab(index), 2);
        }

        if (currentTab != null && currentTab.isHomeOrLastHome()) {
            showHomePage(false, true);
        } else {
            showWebPage(false, false, null);
        }

        WebTab selectedTab = tabController.getCurrentTab();
        if (bottomBarController != null && selectedTab != null) {
            bottomBarController.restoreState(selectedTab.getTag());
            if (!homeCardShown)
                selectedTab.setTag((Object) null);

            if (tabController != null) {
                String action = activity.getIntent().getAction();
                boolean fromOutSearch = "com.drarivik.browser.ACTION_SEARCH_WIDGET_CLICK".equals(action)
                        || "android.intent.action.ASSIST".equals(action);
                if (!fromOutSearch) {
                    tabController.getCurrentTab().showInfoBar(InfoBar.createUrlVisitInfoBar(activity));
                }
            }
        }
    }

    public final void dispatchCommand(int command, Object... args) {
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
        HashMap<String, String> infoMap = new HashMap<String, String>();
        if (addressBar != null && addressBar.getVisibility() == View.INVISIBLE) {
            infoMap.put("action", "6");
            infoMap.put("page", "1");
        } else {
            infoMap.put("action", "56");
            infoMap.put("page", "2");
        }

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
                    addressBar.getTabMap().get(tabController.getCurrentTab())
                            .update(new TabInfo(false, false, "", "", 0L, ""));
                    addressBar.showDownloadTipsFor(tabController.getCurrentTab(), 2);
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
            if (!isDestroyed)
                reportBrowsingTime();
            type = 5;
            report = true;
            break;
        case 8:
            applyTabCreateOptions((KTabController.TabCreateOptions) args[0]);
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
            loadUrl((String) args[0]);
            type = 0;
            break;
        case 14:
            downloadUrl((String) args[0]);
            type = 0;
            break;
        case 15:
            reloadTab();
            type = 0;
            break;
        case 16:
            addBookmark();
            type = 0;
            break;
        case 17:
            clearUrlAndShowMenu();
            type = 0;
            break;
        case 18:
            showLinkDialog((String) args[0]);
            type = 0;
            break;
        case 19:
            shareCurrentUrl();
            type = 0;
            break;
        case 21:
            handleToolbarAction(((Integer) args[0]).intValue());
            type = 0;
            break;
        case 22:
            openUrlInTab((String) args[0]);
            type = 0;
            break;
        case 23:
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
            StatsReporter.reportEvent("armorfly_browsing_page_operation", infoMap);
        }

        for (Command.Filter f : filters)
            f.onCommand(command, args);
    }

    public void handleNewIntent(Intent intent) {
        int intentFlag = -2147483632;
        ensureAddressBar();
        Bundle bundle = intent.getExtras();
        UrlEntity urlEntity = UrlUtils.getUrlEntityFromIntent(activity.getContentResolver(), intent);
        boolean foreign = isForeignViewIntent(intent);
        if (foreign && !urlEntity.isEmpty()) {
            this.openUrlSource = intent.getIntExtra("key_open_url_from", 11);
            handleDefaultBrowserPrompt();
            if (GooglePlayUrlHelper.isGooglePlayDetailsUrl(urlEntity.getUrl())) {
                UserBehaviorLogManager.reportWithLabel("60", "1", urlEntity.getUrl());
            }
            UserBehaviorLogManager.reportWithLabel("63", "0", urlEntity.getUrl());
        }
        WebTab tab;
        if (foreign && resetTabIfSameUrl(urlEntity)) {
            tab = tabController.getCurrentTab();
        } else {
            boolean isFromDrarivikIntent = IntentHelper.isDrarivikIntent(intent);
            if (bundle != null) {
                dismissSmartInput();
            }
            int openFlags;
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
            if (tabSwitchController.isActive())
                tabSwitchController.closeTabList();
            KTabController.TabCreateOptions options = new KTabController.TabCreateOptions();
            if (foreign) {
                openFlags |= 0x10000000;
                dataManager.applyLanguageDefaults();
            }
            if (intent.getBooleanExtra("com.drarivik.browser.ACTION_NOTIFY_NOTIFICATION", false)) {
                registerPushToken(intent);
                reportPushNotification(intent);
            } else {
                intentFlag = openFlags;
            }
            tab = resolveTab(options.setEntity(urlEntity).addFlags(intentFlag));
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
                addressBar.setTabSettings(tab);
            }
        }
    }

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
    public void onCreateContextMenu(Menu menu) {
        Logger.d("MainController", "onOptionsMenuClosed");
    }

    @Override
    public void onTabRemoved(WebTab tab) {
        if (tab == null)
            return;
        if (tab.isHomeOrLastHome())
            showWebPage(true, false, null);
        resetOrientation();
    }

    public void openUrlFromWidget(String value) {
        MultiWindowController.setIncognito(true);
        openTabWithEntry(new UrlEntity(value), -1073709056, 0);
        setPrivateBrowsing(true);
        pauseWebCore(true);
    }

    public void setBookmarked(boolean value) {
        if (addressBar != null) {
            isBookmarked = value;
            Favorites favorites = BookmarkFavorites.getInstance(getContext());
            favorites.setUrlAndTitle(addressBar.getTitle(), addressBar.getUrl());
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
                checkBookmarked(UrlEntity.normalizeUrl(input), getCurrentTitle());
                bookmarked = isBookmarked;
            }
        }
        return bookmarked;
    }
    private boolean isCleaningData;
    private static boolean launched;

    @Override
    public void setVisibilityState(int visibility) {
        if (bottomBarController != null) bottomBarController.setContainerVisibility(visibility);
    }

    public void releaseTab(WebTab tab) {
        BrowserEngine.getInstance().getCoreEnv().getStorage().flush();
        if (tab.getCurrentWebView() != null) tab.getCurrentWebView().clearHistory();
    }

    public void updateDisplayUrl(String url) {
        if (addressBar != null && !TextUtils.isEmpty(url)) addressBar.setDisplayUrl(url);
    }

    public void setFullScreen(boolean fullScreen) {
        Window window = activity.getWindow();
        WindowManager.LayoutParams attrs = window.getAttributes();
        if (fullScreen) attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        else {
            attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
            try {
                if (customView != null) {
                    customView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                } else if (rootView != null) {
                    rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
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
        if (animationController3 != null) {
            animationController3.playAnimation(null, index);
        }
    }

    public void resetTab(WebTab tab) {
        if (tab == null || tab.getCurrentWebView() == null) return;
        setMenuVisible(false);
        tab.detachParent();
        updateToolBarState();
    }

    public void onUrlSubmitted(String url) {
        updateSecurityIcon();
        reportSearch(url);
        isQuitting = true;
    }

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
     * running. The layout inflates to a HomeCardView, or to the news HomeView while the news
     * controller exists; bottomBarController is used without a null check, so it must already be set.
     */
    public void initHomeView() {
        if (rootView != null) {
            if (homeLayout == null) homeLayout = (RelativeLayout) rootView.findViewById(R.id.home);
            if (homeLayout.getChildCount() > 0) homeLayout.removeAllViews();
            if (homeView != null) homeView.onDestroy();
            homeView = (HomeViewBase) View.inflate(activity,
                    newsController != null ? R.layout.layout_newslist : R.layout.view_home_card, null);
            homeLayout.addView(homeView.getRootView(), 0);

            bottomBarController.setContainerLayout(contentFrame);
            bottomBarController.setHomeView(homeView);
            bottomBarController.setAddressBar(addressBar);
            bottomBarController.setInterceptLayout(interceptLayout);
            bottomBarController.setInterceptView(interceptView);

            BrowserEngine.getInstance().notifyHomeData();
            BrowserEngine.getInstance().markReady();
        }
    }

    public void removeWebView(WebTab tab) {
        if (tab != null) {
            KWebView view = tab.getCurrentWebView();
            if (view != null && tab.isEnabled()) {
                tab.setEnabled(false);
                contentContainer.removeView(view);
            }
        }
    }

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
        openTab("", 0, -1, -2147479552, close);
    }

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
     * setNetworkAvailable again.
     */
    public void onNetworkToggle(boolean visible) {
        if (visible != networkAvailable) {
            networkAvailable = visible;
            setNetworkAvailable(visible);
        }
    }

    public boolean isMenuShown() {
        return menuPopWindow != null ? menuPopWindow.isShown() : false;
    }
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

    public void saveOfflinePage() {
        WebTab tab = getTabController().getCurrentTab();
        if (tab != null) {
            if (tab.isHomeOrLastHome()) {
                ToastHelper.showError(activity, R.string.home_not_support);
            } else {
                KWebView currentWebView = tab.getCurrentWebView();
                if (tab.isLoadComplete()) {
                    if (isMhtPage(tab)) {
                        ToastHelper.show(activity, R.string.save_offline_has_been_saved);
                    } else {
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
                                if (!TextUtils.isEmpty(value)) {
                                    if( value.lastIndexOf(File.separator) > -1)
                                        downloadDoneView.setFileName(value.substring(value.lastIndexOf(File.separator) + 1, value.length()));
                                    else downloadDoneView.setFileName(value);
                                    downloadDoneView.setVisible(true);
                                    PrefSettingsModel.getInstance().saveToolbarMenuHasRemind(true);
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
        NotificationService.getInstance().postEvent(NotificationService.CHANNEL_ONE, priv, null);
    }

    public void onTabPause(WebTab tab) {
        if (newsController != null && tab != null) newsController.onTabPause(tab);
    }

    public void pauseWebCore(boolean pause) {
        if (fullScreenStatus.isFullScreenEnabled()) {
            fullScreenTool.setPaused(true);
        }
        if (CookieDbManager.isSupported()) {
            BrowserEngine.getInstance().getCoreEnv().getStorage().suspend();
            CookieDbManager.getInstance(getContext()).requestCookieOperation(pause);
        }
    }

    /**
     * Mirrors pauseWebCore: the full-screen tool is resumed, and incognito tips showing at resume
     * time are hidden. Called when the incognito suggestion is confirmed: the browser switches
     * modes as the menu's incognito entry does.
     */
    public void onActivityResume() {
        if (fullScreenStatus.isFullScreenEnabled()) {
            fullScreenTool.setPaused(false);
        }
        if (PrefSettingsModel.getInstance().isShowIncognitoTips()) {
            PrefSettingsModel.getInstance().hideIncognitoTips();
        }
        tabSwitchController.startModeSwitch(true);
    }

    public void onTabResume(WebTab tab) {
        if (newsController != null && tab != null) newsController.onTabResume(tab);
    }

    /**
     * The pending resetSwitchingRunnable is removed before reposting, so at most one is queued.
     * Repeated calls with true keep pushing it to 1000 ms after the latest call; false only
     * cancels it, so the reset does not repost itself forever.
     */
    @Override
    public void setSwitching(boolean refresh) {
        handler.removeCallbacks(resetSwitchingRunnable);
        if (refresh) handler.postDelayed(resetSwitchingRunnable, 1000);
        isDestroyed = refresh;
    }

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
                final String packageName = uri.getSchemeSpecificPart();
                if (packageName != null && appController != null) {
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

    public void ensureAddressBar() {
        if (addressBar == null) {
            ViewStub viewStub = (ViewStub) rootView.findViewById(R.id.vs_address_bar);
            if (viewStub != null) {
                viewStub.inflate();
            }
            addressBar = (AddressBar) rootView.findViewById(R.id.common_addressbar);
            addressBar.setLogoLayout(rootView.findViewById(R.id.app_icon_title));
            addressBar.updatePageState(PageState.HomePage, false);
            addressBar.setTabControl(tabController);

            addressBar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (!OrientationHelper.getInstance().isLandscape(activity) && !PrefSettingsModel.getInstance().isNightMode()) {
                        HomeScreenShotLoadManager homeScreenShotLoadManager = HomeScreenShotLoadManager.getInstance();
                        Bitmap result = homeScreenShotLoadManager.captureView(addressBar);
                        homeScreenShotLoadManager.setTopBitmap(activity, result);
                    }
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
    @SuppressLint("InflateParams")
    public void showSearchInput(Bundle args) {
        if (isTabSwitchShowing()) return;
        if (smartInputPage == null) {
            dismissMenuPopWindow();
            final SmartSearchInputView searchInput = (SmartSearchInputView) LayoutInflater.from(getContext()).inflate(R.layout.search_input_layout, null);
            searchInput.initialize(args);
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
                    getContext().getSharedPreferences("is_user_type_to_search", Context.MODE_MULTI_PROCESS).edit().putBoolean("isUser", true).commit();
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
}
