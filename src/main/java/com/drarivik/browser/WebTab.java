/*
 * WebTab wraps one KWebView for a browser tab and tracks its load progress, home-page state,
 * translation flags, info bar, safety status and parent/child links to other tabs. The web view
 * starts null and is attached later through setWebView, which also detaches any earlier view.
 * Back/forward handling goes through the inner NavigationHistory, which either steps the web
 * view's back-forward list or moves the tab between home, last-home and web-page states through
 * the action listener. URL, title, icon, progress and safety changes reach the UI through the
 * state listener. saveTabSession packs the tab into a Bundle that restoreTabFromBundle turns into
 * a SessionTab, and restoreState and restoreSession read such a bundle back.
 */
package com.drarivik.browser;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.URLUtil;

import com.drarivik.browser.content.widget.infobar.InfoBar;
import com.drarivik.browser.content.widget.infobar.InfoBarContainer;
import com.drarivik.browser.core.apis.IKWebBackForwardList;
import com.drarivik.browser.core.apis.IKWebBackForwardListClient;
import com.drarivik.browser.core.apis.IKWebHistoryItem;
import com.drarivik.browser.core.apis.IKWebSettings;
import com.drarivik.browser.core.apis.IKWebViewProvider;
import com.drarivik.browser.core.apis.IKWebViewSaveState;
import com.drarivik.browser.core.glue.KWebView;
import com.drarivik.browser.core.glue.NightModeInjector;
import com.drarivik.browser.entity.UrlEntity;
import com.drarivik.browser.env.AppEnvUtils;
import com.drarivik.browser.gallery.RemoteImageManager;
import com.drarivik.browser.home.GuideManager;
import com.drarivik.browser.local.LocalUrlChecker;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.browser.model.impl.manager.CrashLogManager;
import com.drarivik.browser.model.impl.manager.UserAgentManager;
import com.drarivik.browser.model.impl.manager.UserBehaviorLogManager;
import com.drarivik.browser.screen.BrowserActivity;
import com.drarivik.browser.utils.DeviceTypeChecker;
import com.drarivik.browser.utils.Logger;
import com.drarivik.browser.view.controller.HomePageController;
import com.drarivik.browser.webdata.IWebViewHistory;
import com.drarivik.browser.webdata.SessionData;
import com.drarivik.browser.webdata.SessionHistory;
import com.drarivik.browser.webdata.SessionTab;
import com.drarivik.safe.SafeService;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Vector;

public class WebTab {
	private static Bitmap placeholderIcon = null;
	private Object tag;
	private final KTabController tabController;
	private Boolean incognito;
	private String appId;
	private String initialUrl;
	/**
	 * Created in the constructor and never reassigned, so the null checks on it below do not
	 * change any result.
	 */
	private NavigationHistory navigationHistory;
	/**
	 * While true, shouldReloadPage refuses to reload. cancelProgressBlock and goToWebPage clear
	 * it.
	 */
	private boolean progressBlocked = false;
	private int pendingProgress;
	/**
	 * Cleared after every load issued by loadUrlEntity, and by refreshIfNeeded unless full
	 * progress is forced.
	 */
	private boolean needsRefresh = false;
	private boolean paused;
	private boolean loading = false;
	private boolean pageReady = false;
	private boolean titleReceived = false;
	private boolean visible = true;
	private boolean loadDeferred = false;
	private boolean skipHistory = false;
	private boolean loadingStopped = false;
	private boolean enabled = true;
	/**
	 * Highest percentage seen in the current load. updateProgress only lets it rise, except for
	 * the reset value 0 and the final value 100.
	 */
	private int progress = 0;
	private KTabController.IKTabStateChangedListener stateListener;
	private KTabController.IKTabActionListener actionListener;
	private KWebView webView;
	/**
	 * Saved tab state that has not been applied yet. While it is set, getCurrentUrl and
	 * getCurrentTitle read from it instead of the live view, and restoreSession clears it once
	 * applied.
	 */
	private Bundle restoreBundle;
	/**
	 * Fallback URL used by notifyTabInfo when no valid URL can be read, matched against the
	 * finished URL in onPageFinished, and reloaded by switchUserAgent when there is no original
	 * URL.
	 */
	private String lastUrl = null;
	private boolean closedByScript = false;
	/**
	 * Tab tree links kept in step by addChildTab, setParentTab, detachParent and detachChildren.
	 * The vector is created on the first child.
	 */
	private Vector<WebTab> childTabs;
	private WebTab parentTab;
	private boolean restored;
	/**
	 * The bundle last saved for this tab. setParentTab rewrites its "parentTab" index so a later
	 * save reflects the new parent.
	 */
	private Bundle sessionBundle;
	/**
	 * Set in onPageStarted and read in onPageFinished to time a load.
	 */
	private long loadStartTime = 0;
	/**
	 * Set by enterHomeState and not cleared anywhere in this class. Once set, canBackToParent
	 * returns false.
	 */
	private boolean closing = false;
	/**
	 * Replaced or dropped whenever setWebView swaps views, so it belongs to the current view only.
	 */
	private PrefetchJsBridge jsBridge = null;
	/**
	 * The single info bar this tab tracks. showInfoBar overwrites it and the dismiss methods null
	 * it.
	 */
	private InfoBar infoBar;
	/**
	 * When set, updateProgress treats every report as a non-forced 100.
	 */
	private boolean forceFullProgress = false;
	/**
	 * Default user agent captured by updateUserAgent. switchUserAgent builds the mobile string
	 * from it.
	 */
	private String userAgent = null;
	private TabState tabState = TabState.STATE_NONE;
	private String lastTitle;
	private String pendingUrl;

	/**
	 * STATE_NONE is only the initial value. restoreState and NavigationHistory choose among the
	 * other three, and setTabState runs updateTabVisibility on every change.
	 */
	public static enum TabState {
		STATE_NONE, STATE_HOME_PAGE, STATE_WEB_PAGE, STATE_LAST_HOME_PAGE
	}

	/**
	 * Set to 2 by setHomePage(true), 0 by setHomePage(false) and 1 by markRestoredTab.
	 * isOpenedInNewTab tests for 0 and isClosedOnExit tests for 2, and the value is passed to
	 * webView.setUrlFrom on each load event.
	 */
	private int urlFromType;
	private SafetyState safetyState = new SafetyState();

	// 网页翻译
	private String translateTarget = "";
	/**
	 * translateInjected records that the script was added to the current page. translationPending
	 * and translationDone, together with a non-empty target, make up isTranslationReady.
	 */
	private boolean translateEnabled = false;
	private boolean translateInjected = false;
	private boolean translationPending = false;
	private boolean translationDone = true;

	/**
	 * When set, notifyPageLoaded, and onPageFinished on KitKat or later, report the view's
	 * original URL instead of the given one.
	 */
	private boolean useOriginalUrl = false;

	/**
	 * Per-tab safety result: a state value, the code and URL from the last lookup, and warning
	 * flags. State changes are pushed to the outer tab's state listener unless isPaused() returns
	 * true.
	 */
	public class SafetyState {
		/**
		 * Starting value, which resetSafeState puts back.
		 */
		private int safeState = 2;
		private String safeUrl = null;
		private int safeCode = 0;
		private boolean warningShown = false;
		private boolean warned = false;

		private void setSafeCode(int safeCode) {
			this.safeCode = safeCode;
		}

		private void setSafeUrl(String url) {
			this.safeUrl = url;
		}

		private void notifyStateChanged() {
			if (stateListener != null) {
				stateListener.onTabStateChanged(this.safeState);
			}
		}
		/**
		 * Notifies only when the value actually changes, so repeated resets send no duplicate
		 * callbacks.
		 */
		public void resetSafeState() {
			if (2 != this.safeState) {
				this.safeState = 2;
				if ( ! isPaused()) {
					this.notifyStateChanged();
				}
			}
		}

		/**
		 * Same change-only rule as resetSafeState, for any state value.
		 */
		public void setSafeState(int state) {
			if (state != this.safeState) {
				this.safeState = state;
				if (!isPaused()) {
					this.notifyStateChanged();
				}
			}
		}

		/**
		 * With fraud prevention on, looks up the code for this URL and remembers the URL. With it
		 * off, a lookup with a null URL runs only when the current state is not a known one, and
		 * the stored URL is cleared; a known state is left untouched.
		 */
		public void checkSafety(String url) {
			if (PrefSettingsModel.getInstance().isFraudPrevention()) {
				int safeCode = SafeService.getInstance().getSafeCode(url);
				this.setSafeUrl(url);
				this.setSafeCode(safeCode);
			} else if (!SafeService.isKnownState(getSafeState())) {
				int safeCode = SafeService.getInstance().getSafeCode((String) null);
				this.setSafeUrl(null);
				this.setSafeCode(safeCode);
			}
		}

		public int getSafeState() {
			return this.safeState;
		}

		public int getSafeCount() {
			return this.safeCode;
		}

		/**
		 * Resets both the on-screen flag that showInfoBar sets and the flag set by markWarned.
		 */
		public void clearWarning() {
			this.warningShown = false;
			this.warned = false;
		}

		public void markWarned() {
			this.warned = true;
		}

		public boolean isWarned() {
			return this.warned;
		}
	}

	/**
	 * webView stays null until setWebView runs. loadUrlEntity, switchUserAgent, handleJsPrompt,
	 * setMobileUserAgent, setBackForwardListClient and loadWebView all dereference it without
	 * checking.
	 */
	WebTab(final KTabController tabController, boolean incognito, String appId, String url) {
		this.tabController = tabController;
		this.webView = null;
		this.incognito = incognito;
		this.appId = appId;
		this.initialUrl = url;
		this.navigationHistory = new NavigationHistory();
	}

	/**
	 * reuseCachedView is the last operand and has side effects, so the cached view is attached
	 * only when every earlier condition passes. It also dereferences webView.
	 */
	private boolean canLoadDirectly(boolean hasUrlInput, boolean privateMode, boolean mobileOverride, String url) {
		return hasUrlInput && !mobileOverride && !privateMode && HomePageLoader.shouldRedirectToGoogle(url, this.webView.getOriginalUrl()) && reuseCachedView();
	}

	/**
	 * The flag is set before the load, so later loadUrl calls go straight to translatePage instead
	 * of adding the script again.
	 */
	private void injectTranslateScript() {
		this.translateInjected = true;
		getCurrentWebView().loadUrl("javascript:translate_init_script = document.createElement('script'); " + "translate_init_script.type = \"text/javascript\"; "
				+ "translate_init_script.src = 'browser/vendor/translate.js';" + "document.body.appendChild(translate_init_script);");
	}

	/**
	 * A null view leaves the tab unchanged. Otherwise the old view is fully unhooked, the new view
	 * is shown (public mode only) and given the URL load listener, and then either gets a fresh
	 * PrefetchJsBridge or, when bindJsBridge is true, fires the listener once with a fixed URL,
	 * which clears any end-home record.
	 */
	private void setWebView(KWebView webView, boolean isPublicMode, boolean bindJsBridge) {

		if (webView != null) {

			// JS handlers, clients and the settings registration are removed before the view
			// leaves the container, so the old view no longer calls back into this tab.
			if (this.webView != null) {
				this.webView.removeJsHandler("__injectionJavaScriptObject___");
				this.webView.removeJsHandler("searchBoxJavaBridge_");
				this.webView.setKWebViewClient(null);
				this.webView.setKWebViewDataClient(null);
				PrefSettingsModel.getInstance().unregisterWebSettings(this.webView.getSettings());
				tabController.getDelegate().getMainController().getMainContainer().removeView(this.webView);
				this.webView.stopLoading();
				jsBridge = null;
			}

			if (isPublicMode) {
				tabController.getDelegate().getMainController().showWebView(webView);
			}

			this.webView = webView;

			if (this.webView != null) {
				this.webView.setUrlLoadListener(urlLoadListener);

				if (!bindJsBridge) {
					jsBridge = new PrefetchJsBridge(this);
					this.webView.addJsHandler(jsBridge, "com.drarivik.browser.KInjectionJavaScriptObject", "__injectionJavaScriptObject___");
				} else {
					urlLoadListener.onUrlLoad("http://www.google.com/");
				}
			}

			// Runs after the swap so the default user agent comes from the new view's settings.
			updateUserAgent();
		}
	}

	/**
	 * Returns true once the back-forward list was saved without a NoSuchMethodError, even if
	 * nothing was put into outState. The history goes under "tabbundle" only for a non-empty list,
	 * and during crash handling only for a restored tab. Null arguments return false.
	 */
	private boolean saveWebViewState(KWebView kWebView, Bundle outState) {
		if (kWebView != null && outState != null) {
			try {
				final Bundle state = new Bundle();
				IKWebBackForwardList backForwardList = kWebView.saveBackForwardList(state);

				if (backForwardList != null && backForwardList.getSize() > 0) {
					final CrashLogManager crashLogManager = CrashLogManager.getInstance();

					if (!crashLogManager.isHandlingCrash() || (crashLogManager.isHandlingCrash() && isRestored())) {
						outState.putBundle("tabbundle", state);
					}
				}

				return true;
			} catch (NoSuchMethodError e) {
				e.printStackTrace();

				return false;
			}
		}

		return false;
	}

	/**
	 * The URL, title and history fields are written only when saveHistory succeeds. The
	 * private-browsing and user-agent fields are written in every case, and the method returns
	 * true in every case.
	 */
	public static boolean saveToBundle(final SessionTab sessionTab, final Bundle outState) {
		if (saveHistory(sessionTab, outState)) {
			outState.putInt("webviewtype", sessionTab.getWebViewType());
			outState.putString("currentUrl", sessionTab.getCurrentUrl());
			outState.putString("currentTitle", sessionTab.getCurrentTitle());
			outState.putBoolean("closeonexit", sessionTab.isCloseOnExit());
			outState.putString("appid", sessionTab.getAppId());
			outState.putString("originalUrl", sessionTab.getOriginalUrl());
			outState.putInt("parentTab", sessionTab.getParentTab());
			outState.putBoolean("homePage", sessionTab.isHomePage());
			outState.putBoolean("HasDocumentLoaded", sessionTab.hasDocumentLoaded());
			outState.putBoolean("isfromthirdapp", sessionTab.isFromThirdApp());
			outState.putBoolean("hasEndHome", sessionTab.hasEndHome());
			outState.putBoolean("isEndHome", sessionTab.isEndHome());
			outState.putInt("historyIndex", sessionTab.getHistoryIndex());
		}

		outState.putBoolean("isPrivateBrowsing", sessionTab.isPrivateBrowsing());
		outState.putBoolean("isMobileUA", sessionTab.isMobileUA());
		outState.putString("userAgent", sessionTab.getUserAgent());
		return true;
	}

	/**
	 * A tab with no history counts as saved. History of any type other than SessionHistory counts
	 * as not saved.
	 */
	private static boolean saveHistory(SessionTab sessionTab, Bundle outState) {
		boolean saved = false;

		if (sessionTab != null && outState != null) {

			IWebViewHistory webViewHistory;

			if ((webViewHistory = sessionTab.getHistory()) != null) {
				if (webViewHistory instanceof SessionHistory) {
					saved = ((SessionHistory) webViewHistory).saveToBundle(outState);
				}
			} else {
				saved = true;
			}

		}

		return saved;
	}

	/**
	 * Asks HomePageLoader for a preloaded view. If there is one, it is swapped in with skipHome
	 * true, then night mode, a safety check on its URL and the main controller's URL display are
	 * refreshed from it.
	 */
	private boolean reuseCachedView() {
		KWebView cachedView = HomePageLoader.getInstance().attachWebView(tabController);
		if (cachedView != null) {
			loadWebView(cachedView, true);
			NightModeInjector.getInstance().setNightMode(webView, PrefSettingsModel.getInstance().isNightMode(), false);
			safetyState.checkSafety(webView.getUrl());
			tabController.getDelegate().getMainController().openSearchOrUrl(webView.getUrl());
			return true;
		}
		return false;
	}

	/**
	 * Replaces the current view with a newly created one, passing false for createWebView's second
	 * flag, then pushes the new view's URL, title and icon.
	 */
	private void saveSessionState() {
		loadWebView(tabController.createWebView((IKWebViewSaveState) null, false, isPrivateBrowsing()), false);
		notifyTabInfo(webView);
	}

	/**
	 * Same as saveSessionState except that it passes true for createWebView's second flag.
	 */
	private void saveSessionStateAsync() {
		loadWebView(tabController.createWebView((IKWebViewSaveState) null, true, isPrivateBrowsing()), false);
		notifyTabInfo(webView);
	}

	/**
	 * Reads the private flag from the current view before the swap, so a view must already be
	 * attached. translateInjected is not reset here, only translation is re-enabled.
	 */
	private void loadWebView(KWebView newView, boolean skipHome) {
		newView.setPrivateBrowingEnabled(webView.isPrivateBrowsing());
		setWebView(newView, true, skipHome);
		tabController.bindTab(this, true, true);
		tabController.getDelegate().getMainController().getFullScreenStatus().setWebView(webView.getWebView());
		notifyTabInfo(webView);
		setTranslateEnabled(true);
	}

	/**
	 * True when a tab opened in a new tab, not closing and not on last-home, has no back history
	 * and has a parent to return to.
	 */
	private boolean canBackToParent() {
		return webView != null && !isLastHomePage() && !closing && isOpenedInNewTab() && !webView.canGoBack() && getParentTab() != null;
	}

	/**
	 * False only for a closed-on-exit tab (urlFromType 2) whose view exists, cannot go back and is
	 * not on the last-home page.
	 */
	private boolean isPlainTab() {
		return !isClosedOnExit() || webView == null || webView.canGoBack() || isLastHomePage();
	}

	/**
	 * On KitKat or later, a reload is due when view progress is 50 or less, progress is not
	 * blocked and the tab's progress is not 100. Example: view at 30, tab at 60, not blocked gives
	 * true. Earlier versions instead need a lastUrl that differs from the current URL. A true
	 * result also records the URL and releases the view's resources.
	 */
	private boolean shouldReloadPage() {
		boolean shouldReload = false;

		if (webView.getUrl() != null) {
			if (DeviceTypeChecker.isKitKatOrLater()) {
				shouldReload = !(webView.getProgress() > 50 || isProgressBlocked() || progress == 100);
			} else {
				shouldReload = !(lastUrl == null || lastUrl.equals(webView.getUrl()) || isProgressBlocked() || progress == 100);
			}

			if (shouldReload) {
				lastUrl = webView.getUrl();
				webView.releaseResources();
			}

		}

		return shouldReload;
	}

	/**
	 * The fixed string is used only when no view or settings object is available.
	 */
	private void updateUserAgent() {
		if (webView != null) {
			IKWebSettings webSettings = webView.getSettings();
			if (webSettings != null) {
				userAgent = webSettings.getDefaultUserAgent((Context) null);
				return;
			}
		}
		userAgent = "Mozilla/5.0 (Linux; U; Android 4.1) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1";
	}

	private boolean isProgressBlocked() {
		return progressBlocked;
	}

	/**
	 * Home and last-home states always pause the view and news page. On a web page, the paused
	 * flag decides between resume and pause.
	 */
	private void updateTabVisibility() {
		if (webView != null) {
			if (isHomeOrLastHome()) {
				webView.onPauseView();
				tabController.getDelegate().getMainController().onNewsPagePause(this);
			} else if (paused) {
				webView.onResumeView();
				tabController.getDelegate().getMainController().onNewsPageResume(this);
			} else {
				webView.onPauseView();
				tabController.getDelegate().getMainController().onNewsPagePause(this);
			}
		}
	}

	/**
	 * Returns an empty string rather than null when no view or settings object exists.
	 */
	private String getUserAgent() {
		KWebView webView = getCurrentWebView();
		if (webView == null || webView.getSettings() == null) {
			return "";
		}
		return webView.getSettings().getUserAgentString();
	}

	/**
	 * While a restore bundle exists, an empty saved title falls back to the saved URL, and the
	 * result is cached in lastTitle. Returns null when there is no bundle, which getCurrentTitle
	 * uses to switch to the live view.
	 */
	private String getTitleFromBundle() {
		String title = null;
		if (restoreBundle != null) {
			title = restoreBundle.getString("currentTitle", "");
			if (TextUtils.isEmpty(title)) {
				title = restoreBundle.getString("currentUrl", "");
			}
			lastTitle = title;
		}
		return title;
	}

	/**
	 * A missing key yields "", which getCurrentUrl treats as absent.
	 */
	private String getUrlFromBundle() {
		if (restoreBundle != null) {
			return restoreBundle.getString("currentUrl", "");
		}
		return null;
	}

	/**
	 * Without a back-forward list, the URL comes from the view, falling back to its original URL.
	 * With a list, the current item's original URL is preferred over its URL. With a list but no
	 * current item, the tab's own view URL is used, falling back to lastUrl. A URL that URLUtil
	 * rejects, for example null, is replaced by lastUrl.
	 */
	private void notifyTabInfo(KWebView webView) {
		String url = null;
		String title = null;
		Bitmap favicon = null;

		IKWebBackForwardList backForwardList = webView.getBackForwardList();
		if (backForwardList == null) {

			url = webView.getUrl();

			if (TextUtils.isEmpty(url)) {
				url = webView.getOriginalUrl();
			}

			title = webView.getTitle();
			favicon = webView.getFavicon(webView.getUrl());
		} else {
			IKWebHistoryItem item = backForwardList.getCurrentItem();
			if (item != null) {
				url = item.getOriginalUrl();
				title = item.getTitle();
				if (url == null) {
					url = item.getUrl();
				}
				favicon = item.getFavicon();
			} else {
				url = getWebView().getUrl();

				if (url == null && webView != null) {
					url = lastUrl;
				}

			}

		}

		if (!URLUtil.isValidUrl(url)) {
			url = lastUrl;
		}

		if (stateListener != null) {
			stateListener.onUrlChanged(url, title);
			stateListener.onThumbnailChanged(favicon);
		}
	}

	/**
	 * Marks the controller dirty before navigating, so the session is saved again whatever
	 * handleBack does.
	 */
	public void reset() {
		tabController.markDirty();
		navigationHistory.handleBack();
	}

	public String getAppId() {
		return appId;
	}

	/**
	 * A null appId returns false.
	 */
	public boolean isFromBrowser() {
		return appId != null ? appId.startsWith("_load_url_from_kbrowser_") : false;
	}

	/**
	 * Before a view is attached, returns the URL given to the constructor.
	 */
	public String getOriginalUrl() {
		return webView != null ? webView.getOriginalUrl() : initialUrl;
	}

	public boolean isPrivateBrowsing() {
		return webView != null ? webView.isPrivateBrowsing() : false;
	}

	public KWebView getWebView() {
		return this.webView;
	}

	public KWebView getCurrentWebView() {
		return this.webView;
	}

	public void clearHierarchyListener() {
		if (webView != null) {
			webView.removeJsHandler("readyCapture");
			if (webView != null && webView.getInnerView() instanceof ViewGroup) {
				((ViewGroup) webView.getInnerView()).setOnHierarchyChangeListener(null);
			}
		}
	}

	/**
	 * A non-empty URL from a pending restore bundle wins over the live view's URL.
	 */
	public String getCurrentUrl() {
		String url = getUrlFromBundle();
		if (TextUtils.isEmpty(url)) {
			url = null;
			if (webView != null) {
				url = webView.getUrl();
			}
		}
		return url;

	}

	/**
	 * The bundle title wins while a bundle exists. Otherwise the live title is used and cached in
	 * lastTitle, and an empty live title falls back to that cache.
	 */
	public String getCurrentTitle() {
		String title = getTitleFromBundle();
		if (title == null && webView != null) {
			title = webView.getTitle();
			if (TextUtils.isEmpty(title)) {
				title = lastTitle;
			} else {
				lastTitle = title;
			}
		}
		return title;
	}

	/**
	 * Unlinks upward only. Children of this tab keep pointing to it.
	 */
	public void detachParent() {
		if (parentTab != null) {
			parentTab.childTabs.remove(this);
		}
		parentTab = null;
	}

	/**
	 * Splices this tab out of the tree. Example: for A with child B, and B with children C and D,
	 * B.detachChildren() leaves A with children C and D, and both point to A. Without a parent,
	 * the children's parent links become null.
	 */
	void detachChildren() {
		if (parentTab != null) {
			parentTab.childTabs.remove(this);
			if (childTabs != null) {
				for (WebTab childTab : childTabs) {
					parentTab.addChildTab(childTab);
				}
			}
		}
		if (childTabs != null) {
			for (WebTab childTab : childTabs) {
				childTab.setParentTab(parentTab);
			}
		}
	}

	public WebTab getParentTab() {
		return parentTab;
	}

	public void cancelProgressBlock() {
		if (webView != null && isProgressBlocked()) {
			setProgressBlocked(false);
		}
	}

	/**
	 * A plain substring test, so any URL containing that page address matches.
	 */
	private boolean isUnsafeUrl(String url) {
		return url != null && url.contains("http://safety.example/webpage/unsafe.html");
	}

	/**
	 * Keeps the saved session bundle's parent index in step with the in-memory link.
	 */
	private void setParentTab(WebTab tab) {
		this.parentTab = tab;
		if (sessionBundle != null) {
			if (tab != null) {
				sessionBundle.putInt("parentTab", tabController.indexOfTab(tab));
			} else
				sessionBundle.remove("parentTab");
		}
	}

	/**
	 * Empty strings and about:blank do not count as real pages.
	 */
	private boolean isValidUrl(String url) {
		return !(TextUtils.isEmpty(url) || "about:blank".equals(url));
	}

	/**
	 * Forgets the end-home record and every host collected by onPageStarted.
	 */
	public void clearHistory() {
		if (navigationHistory != null) {
			navigationHistory.reset();
		}
		visitedHosts.clear();
	}

	public Object getTag() {
		return tag;
	}

	/**
	 * The callback captures this view, so later font-size changes go to it. Progress is sent again
	 * afterwards. Example: at progress 40, the forced call reports 40, and the second call changes
	 * nothing because 40 is not higher than 40, so no load-state callback fires.
	 */
	public void applyFontSize() {
		final KWebView view = getCurrentWebView();
		if (view != null) {
			view.getSettings().setDefaultZoom(PrefSettingsModel.getInstance().getPageFontSize());

			BrowserActivity.getInstance().getMainController().setChangePageFontSizeCallBack(new MainController.ChangePageFontSizeCallBack() {

				@Override
				public void onFontSizeChanged(int level) {
					view.getSettings().setDefaultZoom(level);

				}
			});

			notifyTabInfo(view);

			if (view.getProgress() >= 100) {
				updateProgress(false, 100);
			} else {
				updateProgress(true, this.progress);
				updateProgress(false, this.progress);
			}
		}
	}

	/**
	 * Returns false while no view is attached.
	 */
	public boolean isLoadComplete() {
		KWebView view = getCurrentWebView();
		return view != null ? view.getProgress() >= 100 : false;
	}

	/**
	 * Works on whatever bar is tracked. Only a security tip resets warningShown, and a night-mode
	 * bar stays on screen while the reference to it is dropped.
	 */
	public void dismissSecurityInfoBar() {
		if (this.infoBar != null) {
			if (this.infoBar.getType() == InfoBar.InfoBarType.SecuritySiteTip) {
				this.safetyState.warningShown = false;
			}

			if (webView != null && infoBar.getType() != InfoBar.InfoBarType.NightMode) {
				this.infoBar.dismiss();
			}

			this.infoBar = null;
		}
	}

	/**
	 * The reference is dropped whatever the type, even when a non-night-mode bar is left showing.
	 */
	public void dismissNightModeBar() {
		if (infoBar != null && webView != null) {
			if (infoBar.getType() == InfoBar.InfoBarType.NightMode) {
				infoBar.dismiss();
			}
		}
		infoBar = null;
	}

	public boolean canGoBackward() {
		return webView == null ? true : webView.isMobileUserAgent();
	}

	/**
	 * Runs only once, while a bundle, a view and the isPaused() guard all allow it. Navigation
	 * state is restored before the back-forward list, progress is forced to 0 unless the tab shows
	 * a home page, and the bundle is cleared so getCurrentUrl and getCurrentTitle switch to the
	 * live view.
	 */
	public void restoreSession() {
		if (restoreBundle != null && webView != null && !isPaused()) {
			Bundle bb = restoreBundle.getBundle("tabbundle");
			if (navigationHistory != null) {
				navigationHistory.restoreFromBundle(restoreBundle);
			}

			webView.restoreBackForwardList(bb);

			if (!isHomeOrLastHome()) {
				updateProgress(true, 0);
			}

			restoreBundle = null;
		}
	}

	public boolean isClosedByScript() {
		return closedByScript;
	}

	public boolean isWebViewLocked() {
		return webViewLocked;
	}

	public boolean isPendingLock() {
		return pendingLock;
	}

	/**
	 * Both flags are only stored and returned in this class.
	 */
	private boolean webViewLocked = false;
	private boolean pendingLock = false;

	/**
	 * recordEndHome(true) records the current history index and switches the tab to the last-home
	 * state.
	 */
	public void enterHomeState() {
		this.closing = true;
		navigationHistory.recordEndHome(true);
	}

	private HashSet visitedHosts = new HashSet();

	/**
	 * Set by shouldShowHome when stepping back onto the unsafe-site page.
	 */
	private boolean unsafePage = false;

	/**
	 * Any real load, meaning a non-empty URL that does not start with "javascript", clears the
	 * end-home record, so back no longer returns to the last-home page.
	 */
	private KWebView.UrlLoadListener urlLoadListener = new KWebView.UrlLoadListener() {

		@Override
		public void onUrlLoad(String url) {

			if (!TextUtils.isEmpty(url) && !url.startsWith("javascript")) {
				navigationHistory.recordEndHome(false);
			}
		}
	};

	public void setSessionBundle(Bundle bundle) {
		this.sessionBundle = bundle;
	}

	public void setActionListener(KTabController.IKTabActionListener listener) {
		this.actionListener = listener;
	}

	/**
	 * Attaching a listener immediately sends it the current font size, tab info and progress
	 * through applyFontSize.
	 */
	public void setStateListener(KTabController.IKTabStateChangedListener listener) {
		this.stateListener = listener;
		if (stateListener != null) {
			applyFontSize();
		}
	}

	public void setBackForwardListClient(IKWebBackForwardListClient client) {
		this.webView.setWebBackForwardListClient(client);
	}

	/**
	 * Leaves the view where it is in the layout and installs a new PrefetchJsBridge.
	 */
	public void setWebView(KWebView webView) {
		setWebView(webView, false, false);
	}

	public void setJsBridge(PrefetchJsBridge bridge) {
		this.jsBridge = bridge;
	}

	/**
	 * With isMobileUA false, switches the view to the fixed desktop agent string with the app
	 * version, then passes its other flags in order to the five-argument overload.
	 */
	public void loadUrlEntity(UrlEntity entity, boolean reuseCache, boolean mobileOverride, boolean isMobileUA, boolean privateMode, boolean hasUrl) {
		if (!isMobileUA) {
			setMobileUserAgent(isMobileUA);
			webView.getSettings().setUserAgentString("Mozilla/5.0 (Macintosh; Intel Mac OS X 10_9_3) AppleWebKit/537.75.14 (KHTML, like Gecko) Version/7.0.3 Safari/7046A194A ABROWSERI/"
					+ AppEnvUtils.getVersionCode());
		}
		loadUrlEntity(entity, reuseCache, mobileOverride, privateMode, hasUrl);
	}

	/**
	 * In private mode, unless the entity URL is local, a fresh view is swapped in first. Unless
	 * canLoadDirectly lets a cached view take over, the URL is then loaded, with a second swap
	 * when hasUrl is set and the view already has more than one history entry. The load source is
	 * recorded, the refresh flag cleared and the URL logged for crash reports.
	 */
	public void loadUrlEntity(UrlEntity entity, boolean hasUrl, boolean isMobileUA, boolean privateMode, boolean hasUrl2) {
		if ((entity != null && entity.url != null) || privateMode) {
			if (privateMode && (entity == null || !LocalUrlChecker.isLocalUrl(entity.url))) {
				saveSessionStateAsync();
			}
		}

		if (entity != null && !canLoadDirectly(hasUrl, isMobileUA, hasUrl2, entity.url)) {
			if (hasUrl && webView.getBackForwardList().getSize() > 1) {
				saveSessionState();
			}

			// A "DNT: 1" header is sent when that flag is set or the Do Not Track preference is
			// on.
			if (isMobileUA || PrefSettingsModel.getInstance().isDoNotTrack()) {
				Map<String, String> extraHeaders = new HashMap<String, String>();
				extraHeaders.put("DNT", "1");
				webView.loadUrlWithHeaders(entity.url, entity.referer, true, extraHeaders);
			} else {
				webView.loadUrlWithReferer(entity.url, entity.referer, true);
			}

			webView.setUrlFrom(urlFromType);
			setNeedsRefresh(false);
			CrashLogManager.getInstance().addVisitedUrl(entity.url);
		}
	}

	/**
	 * Runs updateTabVisibility only on an actual change.
	 */
	public void setTabState(TabState tabState) {
		if (tabState != this.tabState) {
			this.tabState = tabState;
			updateTabVisibility();
		}
	}

	/**
	 * Does not remove the child from any earlier parent's list.
	 */
	public void addChildTab(WebTab tab) {
		if (childTabs == null) {
			childTabs = new Vector<WebTab>();
		}
		childTabs.add(tab);
		tab.setParentTab(this);
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}

	/**
	 * Does not load the given URL into the view. A non-empty argument becomes the translate
	 * target, the translation is marked pending and not done, and if translation is enabled the
	 * page function runs, or on the first call only the script is added. A null argument throws at
	 * isEmpty.
	 */
	public void loadUrl(String url) {
		String processedUrl = url;
		if (!processedUrl.isEmpty()) {
			this.setTranslateTarget(processedUrl);
		}
		this.translationPending = true;
		this.translationDone = false;
		if (this.isTranslateEnabled()) {
			if (this.translateInjected) {
				getCurrentWebView().loadUrl("javascript:translatePage('" + escapeJsString(String.valueOf(this.translateTarget)) + "')");
			} else {
				injectTranslateScript();
			}
		}

	}

	private static String escapeJsString(String value) {
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
				sb.append(c);
			} else {
				String hex = Integer.toHexString(c);
				sb.append("\\u");
				for (int p = hex.length(); p < 4; p++) {
					sb.append('0');
				}
				sb.append(hex);
			}
		}
		return sb.toString();
	}

	/**
	 * Skipped unless a listener exists and isPaused() returns false.
	 */
	public void notifyPageLoaded(String url, String title) {
		if (stateListener != null && !isPaused()) {
			if (this.useOriginalUrl) {
				url = webView.getOriginalUrl();
			}
			stateListener.onUrlChanged(url, title);

			tabController.getDelegate().getMainController().openSearchOrUrl(webView.getUrl());
		}
	}

	public void setTranslationDone(boolean translationDone) {
		this.translationDone = translationDone;
	}

	/**
	 * 0 and 100 are always accepted, and intermediate values only if higher than the current
	 * value. Example: at 60, a non-forced 40 changes nothing and sends no callback, while a later
	 * 100 sets 100 and sends onLoadStateChanged(100). A forced call always reports the current
	 * value through onProgressChanged.
	 */
	public void updateProgress(boolean force, int percent) {
		boolean changed = false;

		if (this.forceFullProgress) {
			percent = 100;
			force = false;
		}

		if (percent == 0 || percent == 100) {
			pendingProgress = 0;
			changed = true;
			this.progress = percent;
		} else if (this.progress < percent) {
			changed = true;
			this.progress = percent;
		}

		if (stateListener != null) {
			if (force) {
				stateListener.onProgressChanged(this.progress);
			} else if (changed) {
				stateListener.onLoadStateChanged(this.progress);
			}
		}
	}

	/**
	 * True between loadUrl and a call to setTranslationDone(true) or cancelTranslate, provided a
	 * target is set.
	 */
	public boolean isTranslationReady() {
		return this.translationPending && !this.translateTarget.isEmpty() && !this.translationDone;
	}

	/**
	 * Web pages use the view's top container for security tips and its bottom container for other
	 * bars; home states use the home view's containers. warningShown is set even if the add fails,
	 * and infoBar points to the new bar even when a duplicate privacy bar keeps it from being
	 * added.
	 */
	public boolean showInfoBar(InfoBar infobar) {
		boolean success = false;
		if (webView != null && infobar != null) {
			InfoBarContainer infoBarContainer = null;
			final MainController controller = tabController.getDelegate().getMainController();
			if (!isHomeOrLastHome()) {
				if (infobar.getType() == InfoBar.InfoBarType.SecuritySiteTip) {
					this.safetyState.warningShown = true;
					infoBarContainer = webView.getInfobarContainer();
				} else {
					infoBarContainer = webView.getBottomInfobarContainer();
				}
			} else if (controller != null && controller.getHomeView() != null) {
				if (infobar.getType() == InfoBar.InfoBarType.SecuritySiteTip) {
					this.safetyState.warningShown = true;
					infoBarContainer = controller.getHomeView().getContentInfoBarContainer();
				} else {
					infoBarContainer = controller.getHomeView().getInfoBarContainer();
				}
			}

			if (infoBarContainer != null) {
				this.infoBar = infobar;

				// only one privacy-mode bar per container
				if (!(this.infoBar.getType() == InfoBar.InfoBarType.PrivacyMode && infoBarContainer.hasInfoBarOfType(InfoBar.InfoBarType.PrivacyMode))) {
					success = infoBarContainer.addInfoBar(infobar);
				}
			}

		}

		return success;
	}

	/**
	 * Welcome pages and tabs without a view return false and add nothing. A pending restore bundle
	 * is reused as it is. Otherwise a fresh bundle is built, and when it cannot be built a null
	 * entry is added and false returned.
	 */
	public boolean saveTabSession(SessionData session) {
		final KWebView webView = getCurrentWebView();
		final String currentUrl = getCurrentUrl();
		if (webView != null && (!GuideManager.isWelcomePage(currentUrl) && !GuideManager.isWelcomeFeaturesUrl(currentUrl))) {
			final Bundle oldBundle = getRestoreBundle();

			if (oldBundle != null) {
				setSessionBundle(oldBundle);
				final SessionTab sessionTab = restoreTabFromBundle(oldBundle);
				session.addTab(sessionTab);
			} else {
				final Bundle state = new Bundle();
				final int webViewType = webView.getWebViewType();

				// only web views of type 16 can save their history
				if (webViewType == 16 && saveWebViewState(webView, state)) {
					state.putInt("webviewtype", webViewType);

					// restoreBundle is null on this path, so these getters read the live view.
					if (getCurrentUrl() != null) {
						state.putString("currentUrl", getCurrentUrl());
					}

					if (getCurrentTitle() != null) {
						state.putString("currentTitle", getCurrentTitle());
					}

					// incognito comes from a primitive in the constructor, so unboxing it here
					// does not meet null.
					state.putBoolean("closeonexit", isIncognito());

					if (getAppId() != null) {
						state.putString("appid", getAppId());
					}

					if (getOriginalUrl() != null) {
						state.putString("originalUrl", getOriginalUrl());
					}

					if (getParentTab() != null) {
						state.putInt("parentTab", tabController.indexOfTab(getParentTab()));
					}

					state.putBoolean("homePage", isHomeOrLastHome());
					state.putBoolean("HasDocumentLoaded", isRestored());
					// Records whether urlFromType is 2.
					state.putBoolean("isfromthirdapp", isClosedOnExit());
					state.putBoolean("isPrivateBrowsing", isPrivateBrowsing());
					state.putBoolean("isMobileUA", canGoBackward());
					state.putString("userAgent", getUserAgent());
					// Adds hasEndHome, isEndHome and historyIndex, the keys restoreFromBundle
					// reads back.
					if (navigationHistory != null) {
						navigationHistory.saveToBundle(state);
					}
					// Kept so setParentTab can update this bundle's parent index later.
					setSessionBundle(state);

					final SessionTab sessionTab = restoreTabFromBundle(state);
					session.addTab(sessionTab);
				} else {
					session.addTab(null);
					return false;
				}
			}

			return true;
		}

		return false;
	}

	/**
	 * Missing keys get defaults: web view type 16, home page true, mobile UA true, history index
	 * -1, empty strings for text. No "tabbundle" means no history. A null bundle returns null.
	 */
	private SessionTab restoreTabFromBundle(Bundle outState) {
		if (outState != null) {
			final SessionTab tab = new SessionTab();
			tab.setWebViewType(outState.getInt("webviewtype", 16));
			tab.setCurrentUrl(outState.getString("currentUrl", ""));
			tab.setCurrentTitle(outState.getString("currentTitle", ""));
			tab.setCloseOnExit(outState.getBoolean("closeonexit", false));
			tab.setAppId(outState.getString("appid", ""));
			tab.setOriginalUrl(outState.getString("originalUrl", ""));
			tab.setParentTab(outState.getInt("parentTab", 0));
			tab.setHomePage(outState.getBoolean("homePage", true));
			tab.setHasDocumentLoaded(outState.getBoolean("HasDocumentLoaded", false));
			tab.setFromThirdApp(outState.getBoolean("isfromthirdapp", false));
			tab.setPrivateBrowsing(outState.getBoolean("isPrivateBrowsing", false));
			tab.setMobileUA(outState.getBoolean("isMobileUA", true));
			tab.setUserAgent(outState.getString("userAgent", ""));
			tab.setHasEndHome(outState.getBoolean("hasEndHome", false));
			tab.setEndHome(outState.getBoolean("isEndHome", false));
			tab.setHistoryIndex(outState.getInt("historyIndex", -1));

			final Bundle state = outState.getBundle("tabbundle");

			if (state == null) {
				tab.setHistory((IWebViewHistory) null);
			} else {
				tab.setHistory(SessionHistory.fromBundle(state));
			}

			return tab;
		}

		return null;
	}

	/**
	 * Exact class match, so a subclass of the given class does not count.
	 */
	public boolean isInfoBarOfType(Class<?> infoBarClass) {
		return infoBar != null && infoBarClass != null ? infoBar.getClass().equals(infoBarClass) : false;
	}

	public boolean handleJsPrompt(String message, JsPromptResult result) {
		return webView.handleJsPrompt(message, result);
	}

	/**
	 * Returns the home view's container, not the web view's, and null when any link in the chain
	 * is missing.
	 */
	public InfoBarContainer getInfoBarContainer() {
		InfoBarContainer infoBarContainer = null;
		if (this.tabController != null) {
			KTabController.Delegate delegate = this.tabController.getDelegate();
			if (delegate != null) {
				MainController controller = delegate.getMainController();
				if (controller != null) {
					HomePageController homeView = controller.getHomeView();
					if (homeView != null) {
						infoBarContainer = homeView.getInfoBarContainer();
					}
				}
			}
		}
		return infoBarContainer;
	}

	public SafetyState getSafetyState() {
		return this.safetyState;
	}

	public void setRestoreBundle(Bundle bundle) {
		this.restoreBundle = bundle;
	}

	public void setTranslateTarget(String lang) {
		synchronized (this) {
			this.translateTarget = lang;
		}
	}

	/**
	 * Disabling forgets the injection, so enabling again adds the script again on the next
	 * loadUrl.
	 */
	public void setTranslateEnabled(boolean enable) {
		this.translateEnabled = enable;

		if (!this.translateEnabled) {
			this.translateInjected = false;
		}
	}

	public boolean isTranslateEnabled() {
		return this.translateEnabled;
	}

	/**
	 * The page function is called only when the script was added to this page.
	 */
	public void cancelTranslate() {
		this.translationPending = false;
		if (this.translateInjected) {
			getCurrentWebView().loadUrl("javascript:cancelTranslatePage()");
		}
	}

	/**
	 * A bundle without "tabbundle" always restores as home. Otherwise homePage is checked first
	 * and isEndHome only when homePage is false. Example: homePage false and isEndHome true gives
	 * STATE_LAST_HOME_PAGE.
	 */
	public void restoreState(Bundle outState) {
		final boolean isNewTab = outState.getBundle("tabbundle") == null;
		final boolean isHomeState = isNewTab ? true : outState.getBoolean("homePage", false);
		final boolean isLastHomeState = outState.getBoolean("isEndHome", false);

		if (isHomeState) {
			setTabState(TabState.STATE_HOME_PAGE);
		} else if (isLastHomeState) {
			setTabState(TabState.STATE_LAST_HOME_PAGE);
		} else {
			setTabState(TabState.STATE_WEB_PAGE);
		}
	}

	public void onPageStarted(String url) {
		if (jsBridge != null) {
			if (UrlEntity.isPrefetchable(url)) {
				jsBridge.setPrefetchAccessibility(true);
				setZoom(1);
			} else {
				jsBridge.setPrefetchAccessibility(false);
			}
		}
		this.loadStartTime = System.currentTimeMillis();
		if (webView != null) {
			webView.setUrlFrom(urlFromType);
		}
		if (url != null) {
			Uri uri = Uri.parse(url);
			visitedHosts.add(uri.getScheme() + "://" + uri.getHost());
		}
	}

	public void setHomePage(boolean urlFromHome) {
		if (urlFromHome) {
			urlFromType = 2;
		} else {
			urlFromType = 0;
		}
	}

	public String getTranslateTarget() {
		return this.translateTarget;
	}

	/**
	 * Load time is recorded only when the finished URL equals lastUrl and the clock has moved
	 * forward since onPageStarted.
	 */
	public void onPageFinished(String url) {
		if (url != null && url.equals(lastUrl)) {
			long now = System.currentTimeMillis();
			if (now > loadStartTime) {
				LoadTimeRecorder.getInstance().recordLoadTime(url, now - loadStartTime);
			}
		}
		if (DeviceTypeChecker.isKitKatOrLater() && useOriginalUrl) {
			if (stateListener != null) {
				stateListener.onUrlChanged(webView.getOriginalUrl(), null);
			}
		}
		if (webView != null) {
			webView.setUrlFrom(urlFromType);
		}
	}

	public void setForceFullProgress(boolean fullProgress) {
		forceFullProgress = fullProgress;
	}

	public void onResume() {
	}

	public void setLastUrl(String lastUrl) {
		this.lastUrl = lastUrl;
	}

	public void setRestored(boolean restored) {
		this.restored = restored;
	}

	public String getLoadingUrl() {
		return lastUrl;
	}

	public void setInitialUrl(String url) {
		this.pendingUrl = url;
	}

	public void setEnabled(boolean enable) {
		this.enabled = enable;
	}

	public Bundle getRestoreBundle() {
		return this.restoreBundle;
	}

	public boolean isHomePage() {
		return tabState == TabState.STATE_HOME_PAGE;
	}

	/**
	 * Toggles between the fixed desktop agent and the default agent plus the app version, logs the
	 * switch, then reloads the original URL (with minimum font size 2) or, when it is empty,
	 * lastUrl. Requires an attached view.
	 */
	public void switchUserAgent(String foundUrl) {

		if (webView.getSettings() != null) {
			boolean mobileUA = !webView.isMobileUserAgent();

			webView.setMobileUserAgent(mobileUA);

			if (!mobileUA) {
				webView.getSettings().setUserAgentString("Mozilla/5.0 (Macintosh; Intel Mac OS X 10_9_3) AppleWebKit/537.75.14 (KHTML, like Gecko) Version/7.0.3 Safari/7046A194A ABROWSERI/"
						+ AppEnvUtils.getVersionCode());
				UserBehaviorLogManager.reportWithLabel("55", "5", foundUrl);
			} else {
				webView.getSettings().setUserAgentString(userAgent + " ABROWSERI/" + AppEnvUtils.getVersionCode());
				UserBehaviorLogManager.reportWithLabel("55", "6", foundUrl);
			}

			if (!TextUtils.isEmpty(webView.getOriginalUrl())) {
				setZoom(2);
				webView.loadUrlOrReload(webView.getOriginalUrl());
			} else {
				webView.loadUrlOrReload(lastUrl);
			}

			webView.setUrlFrom(urlFromType);
		}
	}

	public void setNeedsRefresh(boolean needsRefresh) {
		this.needsRefresh = needsRefresh;
	}

	public Boolean isIncognito() {
		return incognito;
	}

	public void setUnsafePage(boolean unsafe) {
		unsafePage = unsafe;
	}

	public void setProgressBlocked(boolean executing) {
		this.progressBlocked = executing;
	}

	public boolean isOpenedInNewTab() {
		return urlFromType == 0;
	}

	public void markRestoredTab() {
		urlFromType = 1;
	}

	public void setMobileUserAgent(boolean isMobileUA) {
		webView.setMobileUserAgent(isMobileUA);
	}

	public void setClosedByScript(boolean closeByScript) {
		this.closedByScript = closeByScript;
	}

	public boolean isClosedOnExit() {
		return urlFromType == 2;
	}

	public TabState getTabState() {
		return this.tabState;
	}

	public void setWebViewLocked(boolean isLock) {
		webViewLocked = isLock;
	}

	public void setPendingLock(boolean pendingLock) {
		this.pendingLock = pendingLock;
	}

	public boolean isHomeOrLastHome() {
		return isHomePage() || isLastHomePage();
	}

	public void setUseOriginalUrl(boolean useOriginalUrl) {
		this.useOriginalUrl = useOriginalUrl;
	}

	public boolean isLastHomePage() {
		return tabState == TabState.STATE_LAST_HOME_PAGE;
	}

	/**
	 * Home and last-home tabs show the native home view rather than a web page.
	 */
	public boolean isNativePage() {
		return isHomeOrLastHome();
	}

	/**
	 * A web page can always step back, in its history or else to the home page.
	 */
	public boolean canGoBack() {
		return webView != null && (webView.canGoBack() || !isHomeOrLastHome());
	}

	/**
	 * Delegates to NavigationHistory.shouldGoBack through hasHistoryEntries.
	 */
	public boolean canGoForward() {
		return hasHistoryEntries();
	}

	public void setLoading(boolean loading) {
		this.loading = loading;
	}

	public boolean isLoading() {
		return loading;
	}

	public void setPageReady(boolean pageReady) {
		this.pageReady = pageReady;
	}

	public boolean isPageReady() {
		return pageReady;
	}

	public void setTitleReceived(boolean titleReceived) {
		this.titleReceived = titleReceived;
	}

	/**
	 * A new history entry changes what a saved session must hold.
	 */
	public void onVisitedHistoryUpdated() {
		tabController.markDirty();
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public void onShown() {
		setVisible(true);
	}

	public void onHidden() {
		setVisible(false);
	}

	public void setLoadDeferred(boolean loadDeferred) {
		this.loadDeferred = loadDeferred;
	}

	public void setSkipHistory(boolean skipHistory) {
		this.skipHistory = skipHistory;
	}

	public void setLoadingStopped(boolean loadingStopped) {
		this.loadingStopped = loadingStopped;
	}

	/**
	 * Acts only when the paused flag changes, so repeated calls notify the main controller once.
	 */
	public void resumeWebView() {
		if (paused) {
			paused = false;
			if (this.tabState == TabState.STATE_WEB_PAGE) {
				webView.onPauseView();
			}
			tabController.getDelegate().getMainController().onTabPause(this);
		}
	}

	/**
	 * Same change-only guard as resumeWebView.
	 */
	public void pauseWebView() {
		if (!paused) {
			paused = true;
			if (this.tabState == TabState.STATE_WEB_PAGE) {
				webView.onResumeView();
			}
			tabController.getDelegate().getMainController().onTabResume(this);
		}
	}

	public boolean isPaused() {
		return !paused;
	}

	public boolean isRestored() {
		return restored;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public boolean needsRefresh() {
		return needsRefresh;
	}

	/**
	 * Evaluates as (!canBackToParent() && isPlainTab() && navigationHistory != null) ?
	 * canRestore() : false, so home-state tabs are never saveable.
	 */
	public boolean canSaveSession() {
		return !canBackToParent() && isPlainTab() && navigationHistory != null ? navigationHistory.canRestore() : false;
	}

	/**
	 * With full progress forced, the refresh flag is kept.
	 */
	public void refreshIfNeeded() {
		if (!forceFullProgress) {
			setNeedsRefresh(false);
		}
	}

	public boolean hasHistoryEntries() {
		return navigationHistory == null ? false : navigationHistory.shouldGoBack();
	}

	/**
	 * Steps back until the view has no back history. Each step applies the user agent of the entry
	 * being entered and evicts cached remote images of the page being left, and the controller is
	 * marked dirty at the end.
	 */
	public void releaseLoadingWebView() {
		while (webView != null && webView.canGoBack()) {
			navigateHistory(true);
			RemoteImageManager.getInstance().evict(webView.getUrl());
			webView.goBack();
		}
		tabController.markDirty();
	}

	/**
	 * Marks the session dirty, then returns shouldShowHome's result, which may already have
	 * navigated or changed the tab state.
	 */
	public boolean saveSnapshot() {
		tabController.markDirty();
		return navigationHistory.shouldShowHome();
	}

	/**
	 * Keeps the back-forward index at which the tab was sent to the last-home page, plus a
	 * transitioning flag that is true only during the onTabSelected callback. Reads and writes of
	 * these fields are mostly synchronized on this instance.
	 */
	private final class NavigationHistory {
		public boolean hasEndHome = false;
		public int historyIndex = -1;

		private boolean transitioning = false;

		public NavigationHistory() {
		}

		/**
		 * transitioning covers only the listener callback. The state change afterwards runs
		 * updateTabVisibility.
		 */
		private void goToLastHomePage() {
			transitioning = true;
			actionListener.onTabSelected(WebTab.this);
			transitioning = false;
			setTabState(TabState.STATE_LAST_HOME_PAGE);
		}

		/**
		 * Does nothing without an action listener. Otherwise it clears the progress block, reports
		 * the removal and switches to the web-page state.
		 */
		private void goToWebPage() {
			if (actionListener != null) {
				setProgressBlocked(false);
				actionListener.onTabRemoved(WebTab.this);
				setTabState(TabState.STATE_WEB_PAGE);
			}
		}

		/**
		 * Moves the view forward one entry after applying that entry's user agent, and returns
		 * false when there is nothing ahead.
		 */
		private boolean goBackInHistory() {
			boolean handled = false;
			if (webView.canGoForward()) {
				navigateHistory(false);
				webView.goForward();
				handled = true;
			}
			return handled;
		}

		public synchronized void reset() {
			hasEndHome = false;
			historyIndex = -1;
			transitioning = false;
		}

		/**
		 * isEndHome is also written as true while a transition is in progress.
		 */
		public synchronized void saveToBundle(Bundle outState) {
			if (outState != null) {
				outState.putBoolean("hasEndHome", hasEndHome);
				outState.putBoolean("isEndHome", isLastHomeState() || transitioning);
				outState.putInt("historyIndex", getHistoryIndex());
			}
		}

		/**
		 * Only a true argument with an available back-forward list records the current index and
		 * switches to last-home. Every other case clears the record.
		 */
		public synchronized void recordEndHome(boolean isEndHome) {
			if (isEndHome && webView != null) {
				final IKWebBackForwardList backForwardList = webView.getBackForwardList();
				if (backForwardList != null) {
					hasEndHome = true;
					historyIndex = backForwardList.getCurrentIndex();
					goToLastHomePage();
				} else {
					hasEndHome = false;
					historyIndex = -1;
				}

			} else {
				hasEndHome = false;
				historyIndex = -1;
			}
		}

		/**
		 * Writes tabState directly, so updateTabVisibility does not run here.
		 */
		public void restoreFromBundle(Bundle bundle) {
			if (bundle != null) {
				hasEndHome = bundle.getBoolean("hasEndHome", false);
				historyIndex = bundle.getInt("historyIndex", -1);
				if (bundle.getBoolean("isEndHome", false)) {
					tabState = TabState.STATE_LAST_HOME_PAGE;
				}
			}
		}

		public boolean canRestore() {
			return !isHomeState();
		}

		/**
		 * A home tab with a real original URL returns true. With an end-home record, the result is
		 * true unless already on last-home or mid-transition. Otherwise the web view's forward
		 * history decides. Example: a web page with hasEndHome set returns true.
		 */
		public synchronized boolean shouldGoBack() {
			if (isHomeState()) {
				final String originalUrl = getOriginalUrl();
				Logger.debug("tabdbg", "original url : %s", originalUrl);
				if (isValidUrl(originalUrl)) {
					return true;
				}
			}
			if (hasEndHome) {
				return !isLastHomeState() && !transitioning;
			}

			if (isHomeState() && isValidUrl(getOriginalUrl())) {
				return true;
			}

			return webView != null ? webView.canGoForward() : false;
		}

		/**
		 * In order: leave last-home for the web page; report true when a reload is due and the
		 * original URL is real; step the view back; otherwise notify the listener and, unless
		 * closed on exit, show the home page. Only the first and last paths return false.
		 */
		public synchronized boolean shouldShowHome() {
			if (isLastHomeState() || transitioning) {
				goToWebPage();
				return false;
			}

			if (webView != null && shouldReloadPage()) {
				if (webView.getOriginalUrl() != null && !webView.getOriginalUrl().equals("about:blank")) {

					return true;
				}
			}
			if (webView != null && webView.canGoBack()) {
				navigateHistory(true);
				if (isUnsafeUrl(webView.getUrl())) {
					setUnsafePage(true);
				}
				RemoteImageManager.getInstance().evict(webView.getUrl());
				webView.goBack();
				return true;
			}

			if (actionListener != null) {
				boolean isClosedOnExit = isClosedOnExit();
				actionListener.onTabAdded(WebTab.this);
				if (!isClosedOnExit) {
					setTabState(TabState.STATE_HOME_PAGE);
				}
			}
			return false;
		}

		/**
		 * With an end-home record, home goes to the web page, and a web page moves forward or
		 * returns to last-home. Without one, a non-home tab tries to move forward and otherwise
		 * goes to the web page.
		 */
		public synchronized void handleBack() {
			if (shouldGoBack()) {
				if (hasEndHome) {
					if (isHomeState()) {
						goToWebPage();
					} else if (webView != null) {
						if (webView.canGoForward()) {
							goBackInHistory();
						} else {
							goToLastHomePage();
						}
					}
				} else {
					if (webView != null && !isHomeState() && goBackInHistory()) {
						return;
					}

					goToWebPage();
				}
			}
		}

		public synchronized boolean isLastHomeState() {
			return tabState == TabState.STATE_LAST_HOME_PAGE;
		}

		public synchronized boolean isHomeState() {
			return tabState == TabState.STATE_HOME_PAGE;
		}

		public synchronized int getHistoryIndex() {
			return historyIndex;
		}
	}

	/**
	 * Acts only in mobile user-agent mode and saves the list into a throwaway bundle to read the
	 * current index. Example: index 2 of 3 going forward gives 3, which is out of range, so no
	 * agent is applied.
	 */
	private void navigateHistory(boolean isGoBack) {
		if (webView.isMobileUserAgent()) {
			Bundle out = new Bundle();
			IKWebBackForwardList list = webView.saveBackForwardList(out);
			if (list != null) {
				int index = list.getCurrentIndex();

				if (index >= 0 && index < list.getSize()) {
					if (isGoBack) {
						index = index - 1;
					} else {
						index = index + 1;
					}

					// apply the user agent of the entry we are about to navigate to
					if (index >= 0 && index < list.getSize()) {
						IKWebHistoryItem item = list.getItemAt(index);
						UserAgentManager.getInstance().applyUserAgent(webView, item.getOriginalUrl());
					}

				}
			}
		}
	}
	
	/**
	 * Sets the provider's settings rather than webView.getSettings(), and is a no-op at any null
	 * link. onPageStarted passes 1 and switchUserAgent passes 2.
	 */
	public void setZoom(int size){
    if(webView!=null){
      IKWebViewProvider webViewProvider =  webView.getProvider();
      if(webViewProvider!=null){
        IKWebSettings kws =  webViewProvider.getWebSettings();
        if(kws!=null){
          kws.setMinimumLogicalFontSize(size);
        }
      }
    }
  }
}
