package com.drarivik.browser;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import com.armorfly.premium.R;
import com.drarivik.base.store.ObjectFileStore;
import com.drarivik.browser.android.provider.BrowserProvider;
import com.drarivik.browser.content.widget.infobar.InfoBar;
import com.drarivik.browser.core.glue.KWebView;
import com.drarivik.browser.core.glue.TabRestoreGuard;
import com.drarivik.browser.core.glue.TabSaveScheduler;
import com.drarivik.browser.entity.UrlEntity;
import com.drarivik.browser.env.BrowserPrefs;
import com.drarivik.browser.event.TextHolder;
import com.drarivik.browser.home.cache.FileCacheManager;
import com.drarivik.browser.home.view.HomeViewBase;
import com.drarivik.browser.home.view.news.NewsController;
import com.drarivik.browser.http.NetworkStateObserver;
import com.drarivik.browser.model.impl.HistoryEntry;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.browser.model.impl.manager.UserBehaviorLogManager;
import com.drarivik.browser.screen.BrowserActivity;
import com.drarivik.browser.screen.DisplaySettings;
import com.drarivik.browser.screen.FullScreenStatus;
import com.drarivik.browser.screen.controller.IActivityController;
import com.drarivik.browser.service.NotificationService;
import com.drarivik.browser.stats.DialogStats;
import com.drarivik.browser.stats.SearchPageStats;
import com.drarivik.browser.stats.VisitUrlStats;
import com.drarivik.browser.tabswitch.MultiWindowController;
import com.drarivik.browser.ui.BrowserRootView;
import com.drarivik.browser.ui.PrivateBrowsingPanelController;
import com.drarivik.browser.ui.SlidingMenuPrimaryChecker;
import com.drarivik.browser.ui.SlidingMenuSecondaryChecker;
import com.drarivik.browser.ui.SlidingMenuSpec;
import com.drarivik.browser.ui.animation.HWSwitchAnimation;
import com.drarivik.browser.ui.animation.OpenInBackgroundBanner;
import com.drarivik.browser.ui.widget.ToolBar;
import com.drarivik.browser.utils.BackgroundExecutor;
import com.drarivik.browser.utils.Logger;
import com.drarivik.browser.view.InterceptRelativeLayout;
import com.drarivik.browser.view.InterceptView;
import com.drarivik.browser.view.controller.HomePageController;
import com.drarivik.browser.view.controller.SecurityPageController;
import com.drarivik.browser.view.impl.AddressBar;
import com.drarivik.browser.view.impl.KMenuPopWindow;
import com.drarivik.browser.view.impl.SmartInputPage;
import com.drarivik.browser.view.impl.SmartSearchInputView;
import com.drarivik.browser.view.impl.UploadHandler;
import com.drarivik.browser.view.observable.ObservableScrollView;
import com.drarivik.browser.view.observable.ObservableScrollViewCallbacks;
import com.drarivik.browser.webdata.SessionData;
import com.drarivik.browser.widget.VoiceSearchSupport;
import com.drarivik.download_refactor.dialog.BaseDownloadDialog;
import com.drarivik.safe.SafeService;
import de.greenrobot.event.EventBus;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;
import ks.cm.antivirus.privatebrowsing.utils.Lazy;
import org.chromium.base.ThreadUtils;

@SuppressLint("DefaultLocale")
public class MainController implements Command.Filter, KTabController.Delegate, KTabController.IKTabActionListener,
		FullScreenStatus.IFullScreenObserver, IActivityController, HWSwitchAnimation.Delegate, ObservableScrollViewCallbacks {

	/**
	 * These fields are static, so every MainController instance shares the same root view,
	 * container and activity.
	 */
	private static BrowserRootView rootView;
	private static ViewGroup contentContainer;
	private static boolean fullScreen;
	private static Activity activity;

	public static int HOME_STATE = 1;
	public static int MODE_NEWS = 2;

	private boolean layoutInitialized;
	private View leftView;
	private View rightView;
	private View topView;
	private View bottomView;
	private InterceptRelativeLayout interceptLayout;
	private FrameLayout webViewContainer;
	private InterceptView interceptView;
	private RelativeLayout contentLayout;
	private SmartInputPage smartInputPage;
	private SmartSearchInputView smartSearchInputView;
	private OpenInBackgroundBanner openInBackgroundBanner;
	private HWSwitchAnimation switchAnimation;
	private boolean switchAnimating;
	private Vector<HistoryEntry> historyEntries;
	private HomePageController homeController;
	private MultiWindowController multiWindowController;
	private CustomViewHolder customViewHolder;
	private View customView;
	private WebChromeClient.CustomViewCallback customViewCallback;
	private int originalOrientation;
	private View loadingView;
	private int originalSystemUiVisibility;
	private ClipboardManager clipboardManager;
	private HomeViewBase homeView;
	private ObservableScrollView scrollView;
	private View adBlockHintView;
	private InputMethodManager inputMethodManager;
	private FrameLayout menuContainer;
	private boolean isCollapsed;
	private boolean exitOnDestroy;
	private TabSaveScheduler tabSaveScheduler;
	private NewsController newsController;
	private boolean isResumed;
	private boolean isAddressTrend;
	public AddressBar addressBar;
	public ToolBar toolBar;
	public KMenuPopWindow menuPopWindow;
	protected int lockedScrollY;
	FullScreenStatus fullScreenStatus;
	private ArrayList<Command.Filter> filters;
	private boolean isActive;
	private TabRestoreGuard webDataGlue;
	private boolean tabsRestored;
	private boolean finishing;
	private Intent pendingIntent;
	private boolean dataCleanPending;
	private AppStateReceiver personalizer;
	private boolean scrollLocked;
	private final Lazy<PrivateBrowsingPanelController> browsingPanel;
	private float maxScrollY;
	private long browseStartTime;
	private int scrollIndex;
	NotificationService.Listener notificationListener;
	private Handler backgroundHandler;
	private Runnable delayedTask;
	private IntentRunnable intentRunnable;
	private NetworkStateObserver.NetworkStateListener networkListener;
	private ClipboardManager.OnPrimaryClipChangedListener clipboardListener;
	private KTabController tabController;
	private int statusBarHeight;
	private SecurityPageController securityPageController;
	private boolean currentTabPaused;
	private EventBus eventBus;
	private BrowserHelper browserHelper;

	class CleanTabsDialog extends BaseDownloadDialog {
		public CleanTabsDialog() {
			type = 3;
			message = getString(R.string.tab_clean_desc);
			checkboxes = new String[]{getString(R.string.dialog_do_not_ask_again)};
			buttons = new String[]{getString(R.string.dialog_btn_download),
					getString(R.string.cancel)};
		}

		@Override
		public void onShow() {
		}

		@Override
		public void onItemSelected(int which, String text) {
		}

		@Override
		public void onButtonClick(int which, boolean[] checked) {
			if (which == 0) {
				MainController.this.cleanTabs();
				// The do-not-ask choice is saved only when the user confirms the clean; cancel
				// ignores the checkbox.
				if (checked[0]) {
					PrefSettingsModel.getInstance().setTabCleanPromptEnabled(false);
				}
				DialogStats.report(2, 6, 2);
			} else {
				DialogStats.report(2, 3, 2);
			}
		}

		@Override
		public void onDismiss(DialogInterface dialog) {
		}
	}

	/**
	 * Keeps the intent so handleIntent can run later from a posted callback.
	 */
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

	public enum HomeMode {
		NORMAL(R.string.inputorsearch, new SlidingMenuPrimaryChecker()),
		NEWS(R.string.inputorsearch, new SlidingMenuSecondaryChecker());

		String hint = null;
		SlidingMenuSpec menuSpec = null;

		HomeMode(int hintRes, SlidingMenuSpec spec) {
			// The hint is resolved once, when the enum class is initialised, so KApplication must
			// already exist by then.
			hint = KApplication.getInstance().getResources().getString(hintRes);
			menuSpec = spec;
		}

		public SlidingMenuSpec getMenuSpec() {
			return menuSpec;
		}
	}

	public enum PageState {
		None,
		HomePage,
		WebPage,
		Address,
		Search;

		/**
		 * The mode lives on the enum constant, so it is shared process-wide: setting it on
		 * HomePage changes it for every user of PageState.HomePage.
		 */
		private HomeMode homeMode = HomeMode.NORMAL;

		public HomeMode getHomeMode() {
			return homeMode;
		}

		public void setHomeMode(HomeMode mode) {
			homeMode = mode;
		}
	}

	/**
	 * If restore is not allowed, tabs count as restored at once. Otherwise the cache is read off
	 * the UI thread, and the result is applied on the UI thread only if the controller is still
	 * active. A null session leaves tabsRestored false.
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
										// swallowed and still counts as done.
										MainController.this.tabsRestored = true;
										try {
											MainController.this.restoreSession(sessionData);
										} catch (Exception e) {
										}
									}
								}
							});
						}
					} catch (ClassCastException e) {
						// A cache entry of the wrong type is treated as nothing to restore.
						MainController.this.tabsRestored = true;
						e.printStackTrace();
					}
				}
			});
		}
	}

	private void updateTabSession(boolean enabled) {
		// The scheduler is created on the first call and keeps the tabController present at that
		// time.
		if (tabSaveScheduler == null) {
			tabSaveScheduler = new TabSaveScheduler(tabController);
		}
		tabSaveScheduler.setEnabled(enabled);
	}

	public boolean isPrivateBrowsing() {
		// False when there is no tab controller or no current tab.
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
			// isWapOrLogin is fixed at false, so the home button depends only on whether the tab
			// is home or last home.
			toolBar.setHomeButtonEnable(!tab.isHomeOrLastHome()
					|| isWapOrLogin.booleanValue());
		}
	}

	/**
	 * Returns null if capturing runs out of memory or there is no visible web view.
	 */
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
		personalizer.unregister(activity.getApplication());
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
		// The runnable was posted to the decor view, so it is removed there before the reference
		// is dropped.
		if (intentRunnable != null) {
			if (activity != null) {
				activity.getWindow().getDecorView()
						.removeCallbacks(intentRunnable);
			}
			intentRunnable = null;
		}
		if (homeController != null) {
			homeController.reloadScreenShots();
			homeController = null;
		}

		tabController.destroy();

		PrefSettingsModel.getInstance().clearMainController(this);
		BrowserEngine.getInstance().getCoreEnv().getStorage()
				.flush();
		getFullScreenStatus().refreshFullScreen();
		removeFilter(this);

		if (exitOnDestroy) {
			exitOnDestroy = false;
			NetworkStateObserver.releaseListeners();
			try {
				BrowserProvider.getInstance(activity).getReadableDatabase().close();
				BrowserProvider.getInstance(activity).getWritableDatabase().close();
			} catch (Exception ex) {
			}

			// Killing the process ends the method here, so the news report clearing and engine
			// release below run only when exitOnDestroy is false. The flag is cleared and the
			// databases are closed before the kill.
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(0);
			activity.getParent().finish();
		}

		if (newsController != null) {
			NewsController.clearNewsReport();
		}

		if (isActive) {
			isActive = false;
			BrowserEngine.getInstance().release(this, activity);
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

		resetPageState();

		if (homeController != null)
			homeController.enterHomePage(false);
		if (smartInputPage != null) {
			smartInputPage.dismiss();
		}

		int androidVersion = Build.VERSION.SDK_INT;
		// On API level 19 the custom view is hidden only after the web view is paused, and only
		// when a current tab exists; on other levels it is hidden first.
		boolean isBuggy = (androidVersion == 19);
		if (customView != null && !isBuggy) {
			hideCustomView();
		}

		WebTab tab = tabController.getCurrentTab();
		if (tab != null) {
			tab.pauseWebView();
			if (customView != null && isBuggy) {
				hideCustomView();
			}

			releaseTabResources(tab);
			currentTabPaused = true;
		} else {
			// With no current tab, tab 0 still has its resources released, but currentTabPaused is
			// left unchanged.
			WebTab firstTab = tabController.getTab(0);
			if (firstTab != null)
				releaseTabResources(firstTab);
		}

		saveHomeScreenshot();
		if (MultiWindowController.isVisible()) {
			pauseWebCore(false);
		}
		if (multiWindowController != null) {
			multiWindowController.pauseGLView();
		}
		// This block runs at most once, guarded by finishing; later pauses skip the stats flush
		// and listener removal.
		if (!finishing) {
			UserBehaviorLogManager.getInstance().flush();
			finishing = true;
			LoadTimeRecorder.getInstance().stop();
			NetworkStateObserver
					.removeListener(networkListener);
			if (clipboardManager != null) {
				clipboardManager
						.removePrimaryClipChangedListener(clipboardListener);
			}
			if (newsController != null) {
				newsController.onPause();
			}
		}
	}

	@Override
	public void onResume() {
		isResumed = true;
		browseStartTime = System.currentTimeMillis();
		NetworkStateObserver.addListener(networkListener);

		WebTab tab = tabController.getCurrentTab();
		if (tab != null) {
			tab.resumeWebView();
			onTabResumed(tab);
			currentTabPaused = false;
		}

		if (homeController != null) {
			homeController.refreshHomeView();
			homeController.onActivityResumed();
		}
		if (multiWindowController != null) {
			multiWindowController.resumeGLView();
		}

		if (CloudConfig.getInstance().getAdblockRule() > 0) {
			handleAdBlockerState();
			setPopUpEnabled(true);
		} else {
			setPopUpEnabled(false);
		}

		hideKeyboard();
		fullScreenStatus.update();
		// The clipboard manager is fetched again and the listener is added on every resume.
		clipboardManager = (ClipboardManager) getContext()
				.getSystemService(Context.CLIPBOARD_SERVICE);
		clipboardManager.addPrimaryClipChangedListener(clipboardListener);

		Intent intent = activity.getIntent();
		String action = intent.getAction();
		// The notification search action relaunches BrowserActivity, except while a data clean is
		// pending.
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

		activity.sendBroadcast(new Intent("com.armorfly.premium.action.SERVICE_ACTIVE"));

		// The work below runs only after the controller is active; on an inactive resume the
		// pending intent is left waiting.
		if (isActive) {
			runPendingIntent();
			updateTabSession(true);
			// The url visit info bar is skipped when launched from the search widget or an assist
			// request.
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
					// The index is set to -1 before the visible home cards are reported.
					scrollIndex = -1;
					reportVisibleHomeCards(scrollView.getCurrentScrollY(), true);
				}
			}
		}
	}

	public void hideKeyboard() {
		// Does nothing when no view has focus.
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
		if (homeController != null) {
			homeController.refreshHomeView();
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
		return DisplaySettings.getInstance(getContext()).isFullScreen();
	}

	public String getCurrentTitle() {
		// A home tab shows the new-window label; without an address bar the title is empty.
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
		// The popup is built once; later calls do nothing while it exists, and dismissing it only
		// hides the container.
		if (menuPopWindow == null) {
			menuPopWindow = new KMenuPopWindow(getActivity(), MainController.this);
			menuPopWindow.setOnDismissListener(new KMenuPopWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					if (menuContainer != null) {
						menuContainer.setVisibility(View.GONE);
					}

					// A dismiss after an address-bar trend restores the scheduled tab hide once
					// and clears the flag.
					if (isAddressTrend) {
						isAddressTrend = false;
						scheduleTabHide();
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
				// The bottom margin equals the toolbar's measured height, so the popup sits above
				// the toolbar.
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
		updateDisplayUrl();
		int STATS_ACTION = 3;
		if (entity != null && entity.url != null) {
			long duration = System.currentTimeMillis() - browseStartTime;
			// Stats are sent only after at least one full second: 999 ms gives 0 and is skipped,
			// 1999 ms reports 1.
			if (duration / 1000 > 0) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("action", String.valueOf(STATS_ACTION));
				map.put("source", "0");
				map.put("browsing_time", (duration / 1000 + ""));
				map.put("site", "1");
				map.put("scrollpixel", new BigDecimal(maxScrollY).setScale(0, BigDecimal.ROUND_HALF_UP) + "");
				double percent = 0;
				if (scrollView.getHeight() > 0) {
					// The percentage is capped at 100 and stays 0 when the view has no height. For
					// example, maxScrollY 450 on a 900 px view gives 50. Half-up rounding turns
					// 12.5 into 13.
					percent = Math.min(maxScrollY * 100.0 / scrollView.getHeight(), 100.0);
				}
				map.put("scrollpercentage", new BigDecimal(percent).setScale(0, BigDecimal.ROUND_HALF_UP) + "");
				StatsReporter.reportEvent("armorfly_browsing_proactive", map);
			}
		}

		if (entity != null) {
			PrefSettingsModel.getInstance().saveIsWebViewUrl(false);
		}
		WebTab webTab = createTab(
				new KTabController.TabCreateOptions()
						.setEntity(entity)
						.addFlags(mode));
		if (entity != null) {
			VisitUrlStats.reportVisitUrl(source, entity.url, webTab.isPrivateBrowsing());
		}
		if (browsingPanel != null
				&& browsingPanel.getIfInitialized() != null) {
			browsingPanel.getIfInitialized().hide();
		}
		return webTab;
	}

	/**
	 * Bit 0x80000000 is always set, and private tabs also get 0x40000000. For example, flag 0x20
	 * becomes 0x80000020, or 0xC0000020 when private.
	 */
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
		if (homeController != null) {
			homeController.setOffsetX(offsetX);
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
		// The core environment is initialised here when the controller was never activated.
		if (!isActive) {
			BrowserEngine.getInstance().getCoreEnv().init(activity, false);
		}
		handleLaunchIntent();
		// handleLaunchIntent runs before this switch, and refreshAddressBar runs after it for
		// every request code, including unknown ones.
		switch (requestCode) {
			case 7:
			case 8: {
				// tabs reopened from the multi-window screen
				final int tabCategory = (requestCode == 7) ? 4 : 5;

				if (resultCode == Activity.RESULT_OK && data != null) {
					String url = data.getAction();
					Bundle b = data.getExtras();
					// Without extras nothing is opened, even on RESULT_OK.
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
					onNewIntent2(data);
				}
				break;
			}
			case 14: {
				if (resultCode == Activity.RESULT_OK) {
					String newUrl = data.getStringExtra("url");
					// An empty or missing url is ignored.
					if (!TextUtils.isEmpty(newUrl)) {
						setDisplayUrl(newUrl);
						openTabWithEntry(new UrlEntity(newUrl), 4, 0);
					}
				}
				break;
			}
			case 17:
				// Only result code 3 exits; other results for request 17 do nothing.
				if (resultCode == 3) {
					System.exit(0);
				}
				break;
			case 18: {
				final String result = VoiceSearchSupport.getResult(data);
				// A null voice result is ignored.
				if (result != null) {
					SearchPageStats.reportSearchPage(getContext(), 20);
					BrowserActivity.getInstance().getMainController().getAdPanel().hide();
					eventBus.c(new TextHolder(result));
					setDisplayUrl(result);
					openTabWithEntry(new UrlEntity(result), 2048, 0);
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
		// While scrolling is locked, the offset stays at lockedScrollY whatever the real scroll
		// position is.
		int top = scrollLocked ? lockedScrollY : scrollY;
		applyScrollOffset(top);

		// Tracks the deepest scroll from the view itself, not the passed value; onPause resets it
		// to 0.
		maxScrollY = Math.max(maxScrollY, scrollView.getScrollY());
	}

	public void postBrowserTask(long time) {
		// Nothing is posted while there is no task host.
		if (getTaskHost() != null) {
			// Removing first keeps at most one delayedTask pending, so each call restarts the
			// delay.
			backgroundHandler.removeCallbacks(delayedTask);
			backgroundHandler.postDelayed(delayedTask, time);
		}
	}

}
