/*
 * A view that hands nearly all browsing work to an IKWebViewProvider given through setProvider,
 * which also adds the provider's flipper as a child view. Most methods check for a provider and
 * fall back to 0, false, null or -1 without one; a few use it directly and so need setProvider
 * first. Loads through loadUrlWithReferer and loadUrlWithHeaders apply the user agent for the URL,
 * record whether the user entered it and notify the UrlLoadListener. JavaScript-to-Java calls use
 * the provider's native interface on API 17+ and the prompt-based Js2JavaBridge below that, fed by
 * handleJsPrompt.
 */
package com.drarivik.browser.core.glue;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslCertificate;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.JsPromptResult;

import com.drarivik.browser.BrowserWebViewClient;
import com.drarivik.browser.content.widget.infobar.InfoBarContainer;
import com.drarivik.browser.core.apis.AbstractKWebView;
import com.drarivik.browser.core.apis.IKDownloadListener;
import com.drarivik.browser.core.apis.IKFindListener;
import com.drarivik.browser.core.apis.IKOnScrollChangedListener;
import com.drarivik.browser.core.apis.IKWebBackForwardList;
import com.drarivik.browser.core.apis.IKWebBackForwardListClient;
import com.drarivik.browser.core.apis.IKWebSettings;
import com.drarivik.browser.core.apis.IKWebViewClient;
import com.drarivik.browser.core.apis.IKWebViewDataClient;
import com.drarivik.browser.core.apis.IKWebViewProvider;
import com.drarivik.browser.core.kandroidwebview.ElementWebView;
import com.drarivik.browser.core.kandroidwebview.KAndroidWebViewFlipper;
import com.drarivik.browser.model.impl.manager.UserAgentManager;

import java.util.Map;

/**
 * The hierarchy and global-focus callbacks this class implements have empty bodies.
 */
public class KWebView extends AbstractKWebView implements ViewGroup.OnHierarchyChangeListener, ViewTreeObserver.OnGlobalFocusChangeListener {
	/**
	 * 加载 URL 时的回调
	 */
	public interface UrlLoadListener{
		/**
		 * Receives the URL, with null already turned into an empty string, on each
		 * loadUrlWithReferer or loadUrlWithHeaders call, even when there is no provider.
		 */
		public void onUrlLoad(String url);
	}
	/**
	 * Whether the latest load through loadUrlWithReferer or loadUrlWithHeaders was entered by the
	 * user. loadUrl always sets it to false.
	 */
	private boolean userEntered = false;
	/**
	 * Set by setAdBlockEnabled and cleared by non-javascript: loads, goBack, goForward and
	 * loadUrlOrReload.
	 */
	private boolean adBlockEnabled = false;
	/**
	 * Holds handlers only below API 17; see addJsHandler.
	 */
	private Js2JavaBridge jsBridge = new Js2JavaBridge();
		
	private final InfoBarContainer infobarContainer;
	private final InfoBarContainer bottomInfobarContainer;
	
	/**
	 * Package-visible delegate. It is null until setProvider, and most methods check it before
	 * use.
	 */
	IKWebViewProvider provider;
	
	/**
	 * A stored flag only; this class reads it back through isMobileUserAgent but does not apply it
	 * itself.
	 */
	private boolean mobileUserAgent = true;
	
	private boolean smartChanged = false;

	/**
	 * Y of the last touch in this view's coordinates, updated at the start of onTouchEvent.
	 */
	private int touchY = 0;

	private UrlLoadListener urlLoadListener;
	
	public KWebView(Context context) {
		super(context);
		infobarContainer = new InfoBarContainer(context, this, false);
		bottomInfobarContainer = new InfoBarContainer(context, this, false);
		// Only the bottom container's gravity changes; the top one keeps its default.
		bottomInfobarContainer.setGravity(Gravity.BOTTOM);
	}
	
	private void notifyUrlLoad(String url){
		if (urlLoadListener != null) {
			urlLoadListener.onUrlLoad(url);
		}
	}

	public int getProgress() {
		return provider != null ? provider.getProgress() : 0;
	}

	public boolean isFullscreen() {
		return provider != null ? provider.isInFullscreen() : false;
	}
	
	public Bitmap captureBitmap(Bitmap.Config config) {
		return provider == null ? null : provider.captureBitmap(0, 0, config, false);
	}

	public IKWebBackForwardList restoreBackForwardList(Bundle savedAttrs) {
		return provider != null ? provider.restoreState(savedAttrs) : null;
	}

	/**
	 * Passes msg to the provider's requestFocusNodeHref. With no provider the message is left
	 * untouched.
	 */
	public void dispatchMessage(Message msg) {
		if (provider != null) {
			provider.requestFocusNodeHref(msg);
		}
	}

	/**
	 * On API 17+ the handler is exposed to pages under libraryName through the provider, and
	 * without a provider it is dropped. Below API 17 it is stored in the bridge under
	 * interfaceName, which the prompt's class_name must match.
	 */
	public void addJsHandler(IKJs2JavaHandler javascriptInterface,
			String interfaceName, String libraryName) {
		// native interface on API 17+, prompt bridge otherwise
		if (Js2JavaBridge.nativeSupported) {
			if (provider != null) {
				provider.addJavascriptInterface(javascriptInterface, libraryName);
			}
		} else {
			jsBridge.registerHandler(interfaceName, javascriptInterface);
		}
	}

	/**
	 * Returns true only when the prompt is a JSON object with a boolean sync field.
	 */
	public boolean handleJsPrompt(String message, JsPromptResult result) {
		return jsBridge.handlePrompt(message, result);
	}
	
	public InfoBarContainer getBottomInfobarContainer() {
		return bottomInfobarContainer;
	}
	
	public SslCertificate getCertificate() {
		return provider != null ? provider.getCertificate() : null;
	}
	
	public int getContentHeight() {
		return provider != null ? provider.getContentHeight() : 0;
	}
	
	public int getContentMeasuredHeight() {
		return provider != null ? provider.getMeasuredHeight() : 0;
	}
	
	public int getContentScrollY() {
		return provider != null ? provider.getScrollY() : 0;
	}

	public HitTestInfo getHitTestResult() {
		return provider != null ? provider.getHitTestInfo() : null;
	}

	public InfoBarContainer getInfobarContainer() {
		return infobarContainer;
	}

	/**
	 * Has no null check, so it must not be called before setProvider.
	 */
	public View getInnerView() {
		return provider.getView();
	}

	public IKWebViewClient getKWebViewClient() {
		return provider != null ? provider.getWebViewClient() : null;
	}

	/**
	 * -1 means there is no provider.
	 */
	public long getLastShownTimestamp() {
		return provider != null ? provider.getLastUpdateTime() : -1;
	}

	public String getOriginalUrl() {
		return provider != null ? provider.getOriginalUrl() : null;
	}
	
	public IKWebViewProvider getProvider() {
		return provider;
	}

	/**
	 * Returns the provider's current URL rather than any stored referrer, and it needs a provider.
	 */
	public String getReferer() {
		return provider.getCurrentUrl();
	}

	public float getScale() {
		return provider != null ? provider.getScale() : 0;
	}

	public IKWebSettings getSettings() {
		return provider != null ? provider.getWebSettings() : null;
	}

	public boolean getSmartChaged() {
		return smartChanged;
	}

	public String getTitle() {
		return provider != null ? provider.getTitle() : null;
	}

	public int getTouchY() {
		return touchY;
	}

	public String getUrl() {
		return provider != null ? provider.getUrl() : null;
	}

	public UrlLoadListener getUrlLoadListener() {
		return urlLoadListener;
	}

	public boolean getUserEnter() {
		return userEntered;
	}

	@Override
	public ElementWebView getWebView() {
		return provider != null ? provider.getElementWebView() : null;
	}
	 
	/**
	 * Has no null check; setProvider calls this with the new provider, so the provider must be set
	 * before any other use.
	 */
	public KAndroidWebViewFlipper getWebViewContainer() {
		return provider.getFlipper();
	}

	public int getWebViewType() {
		return provider != null ? provider.getWebViewType() : 0;
	}
	
	public boolean isPrivateBrowsing() {
		return provider != null ? provider.isPrivateMode() : false;
	}

	public void pauseWebView() {
		if (provider != null) {
			provider.pauseTimers();
		}
	}

	public void resumeWebView() {
		if (provider != null) {
			provider.resumeTimers();
		}
	}
	
	public void loadUrlWithReferer(String url, String referrer, boolean userEnter) {
		// A null url becomes empty so that startsWith, the user-agent lookup and the listener all
		// get a string.
		if (url == null) {
			url = "";
		}
		// javascript: URLs leave adBlockEnabled as it is; any other URL clears it.
		if (!url.startsWith("javascript:")){
			adBlockEnabled = false;
		}
		// The user agent is chosen for the target URL before the provider starts loading it.
		UserAgentManager.getInstance().applyUserAgent(this, url);
		if (this.provider != null) {
			this.provider.loadUrl(url);
		}
		
		// userEntered and the listener are updated even when there is no provider and nothing
		// loads.
		userEntered = userEnter;
		
		notifyUrlLoad(url);
	}
	
	/**
	 * Takes the same steps as loadUrlWithReferer, except the provider also receives the extra
	 * headers.
	 */
	public void loadUrlWithHeaders(String url, String referrer,
			boolean userEnter, Map<String, String> headers) {
		if (url == null) {
			url = "";
		}
		if (!url.startsWith("javascript:")){
			adBlockEnabled = false;
		}
		UserAgentManager.getInstance().applyUserAgent(this, url);
		if (this.provider != null) {
			this.provider.loadUrlWithHeaders(url, headers);
		}
		
		userEntered = userEnter;
		
		notifyUrlLoad(url);		
	}

	public void loadUrl(String url) {
		// Marks the load as not entered by the user.
		loadUrlWithReferer(url, null, false);
	}
	
	/**
	 * Skips the null-URL guard, the ad-block reset, the user-agent update, userEntered and the
	 * listener.
	 */
	public void loadUrlDirect(String url) {
		if (this.provider != null) {
			this.provider.loadUrl(url);
		}
	}

	/**
	 * If the provider has no URL yet and url is non-empty, it loads url. Otherwise it reapplies
	 * the user agent for the current URL and reloads. For example, a fresh view given "" still
	 * reloads, and a view already showing a page reloads that page even when url differs.
	 */
	public void loadUrlOrReload(String url) {
		adBlockEnabled = false;
		if (this.provider != null) {
			if (getUrl() == null && !TextUtils.isEmpty(url)) {
				loadUrl(url);
			} else {
				UserAgentManager.getInstance().applyUserAgent(this, getUrl());
				this.provider.reload();
			}
		}
	}
	
	public void loadData(String data, String mimeType, String encoding) {
		if (this.provider != null) {
			this.provider.loadData(data, mimeType, encoding);
		}
	}
	
	public void loadDataWithOptions(String baseUrl, String data,
			String mimeType, String encoding, String historyUrl) {
		if (this.provider != null) {
			this.provider.loadDataWithBaseUrl(baseUrl, data, mimeType, encoding, historyUrl);
		}
	}

	public String[] getHttpAuthUsernamePassword(String host, String realm) {
		return provider != null ? provider.getHttpAuthUsernamePassword(host, realm) : null;
	}

	public Bitmap getFavicon(String url) {
		return provider != null ? provider.getFaviconFor(url) : null;
	}

	/**
	 * Returns the same favicon as getFavicon(url).
	 */
	public Bitmap getPageData(String url) {
		return getFavicon(url);
	}

	public boolean canGoBack() {
		return provider != null ? provider.canGoBack() : false;
	}
	
	public boolean canGoForward() {
		return provider != null ? provider.canGoForward() : false;
	}

	public void goBack() {
		adBlockEnabled = false;
		if (provider != null) {
			provider.goBack();
		}
	}

	public void goForward() {
		adBlockEnabled = false;
		if (provider != null) {
			provider.goForward();
		}
	}

	/**
	 * Below API 17 this clears every registered handler, whatever interfaceName is, because the
	 * bridge has no single-handler removal.
	 */
	public void removeJsHandler(String interfaceName) {
		if (Js2JavaBridge.nativeSupported) {
			if (provider != null) {
				provider.removeJavascriptInterface(interfaceName);
			}
		} else {
			jsBridge.clearHandlers();
		}
	}

	public void executeJs(String script, boolean immediate) {
		if (provider != null) {
			provider.executeJs(script, immediate);
		}
	}

	public void findAllAsync(String searchString) {
		if (provider != null) {
			provider.findAllAsync(searchString);
		}
	}

	public void clearMatches() {
		if (provider != null) {
			provider.clearMatches();
		}
	}

	public IKWebBackForwardList getBackForwardList() {
		return provider != null ? provider.copyBackForwardList() : null;
	}

	public IKWebBackForwardList saveBackForwardList(Bundle savedAttrs) {
		return provider != null ? provider.saveState(savedAttrs) : null;
	}

	public void findNext(boolean forward) {
		if (provider != null) {
			provider.findNext(forward);
		}
	}

	/**
	 * current goes only to NightModeInjector, which is called even when there is no provider.
	 */
	public void setNightMode(boolean enable, boolean current) {
		if (provider != null) {
			provider.setNightMode(enable);
		}
		NightModeInjector.getInstance().setNightMode(this, enable, current);
	}

	public void setJavaScriptEnabled(boolean enabled) {
		// Goes through getSettings, so it does nothing when either the provider or its settings
		// are absent.
		IKWebSettings settings = getSettings();
		if (settings != null) {
			settings.setJavaScriptEnabled(enabled);
		}
	}

	public void stopLoading() {
		if (provider != null) {
			provider.stopLoading();
		}
	}

	/**
	 * Only stops loading; the provider stays alive until destroy.
	 */
	public void releaseResources() {
		if (provider != null) {
			provider.stopLoading();
		}
	}

	public void onPauseView() {
		if (provider != null) {
			provider.onPause();
		}
	}
	
	public void onResumeView() {
		if (provider != null) {
			provider.onResume();
		}
	}
	
	public void onDestroyView() {
		if (provider != null) {
			provider.freeMemory();
		}
	}

	public void destroy() {
		if (provider != null) {
			provider.onDestroy();
		}
	}
	
	public void setAdBlockEnabled(boolean adBlockEnabled) {
		this.adBlockEnabled = adBlockEnabled;
	}
	
	public void setDownloadListener(IKDownloadListener listener) {
		if (this.provider != null) {
			this.provider.setDownloadListener(listener);
		}
	}
	
	public void setEmbeddedTitleBar(View titleBar) {
		if (provider != null) {
			provider.setEmbeddedView(titleBar);
		}
	}

	public void setFindListener(IKFindListener listener) {
		if (provider != null) {
			provider.setFindListener(listener);
		}
	}

	/**
	 * Needs a provider. It returns without focusing when the provider reports web view type 1;
	 * otherwise it focuses the element web view if there is one.
	 */
	public void setFocus() {
		if (provider.getWebViewType() == 1)
			return;
		if(getWebView() != null)
			getWebView().requestFocus();
	}

	public void setInitialScale(int scaleInPercent) {
		if (provider != null) {
			provider.setInitialScale(scaleInPercent);
		}
	}

	/**
	 * The current urlLoadListener is copied into a BrowserWebViewClient at this moment.
	 * setUrlLoadListener must therefore come first, because later changes are not pushed to a
	 * client that is already set.
	 */
	public void setKWebViewClient(IKWebViewClient client) {
		if (provider != null) {
			provider.setWebViewClient(client);
			if (client instanceof BrowserWebViewClient) {
				((BrowserWebViewClient) client).setUrlLoadListener(urlLoadListener);
			}
		}
	}

	public void setKWebViewDataClient(IKWebViewDataClient client) {
		if (provider != null) {
			provider.setWebChromeClient(client);
		}
	}
	
	public void setMobileUserAgent(boolean mobileUserAgent) {
		this.mobileUserAgent = mobileUserAgent;
	}
	
	public boolean isMobileUserAgent() {
		return mobileUserAgent;
	}
	
	public void setNetworkAvailable(boolean networkUp) {
		if (provider != null) {
			provider.setNetworkAvailable(networkUp);
		}
	}
	
	@Override
	public void setOnCreateContextMenuListener(OnCreateContextMenuListener l) {
		if (provider != null) {
			provider.setContextMenuListener(l);
		}
	}
	
	@Override
	public void setOnLongClickListener(OnLongClickListener listener) {
		if (provider != null) {
			provider.setLongClickListener(listener);
		}
	}
	
	/**
	 * Has no null check, so it needs a provider.
	 */
	public void setOnScrollChangedListener(
			IKOnScrollChangedListener onScrollListener) {
		provider.setScrollChangedListener(onScrollListener);
	}

	/**
	 * Has no null check, so it needs a provider.
	 */
	public void setOnTouchEventListener(ElementWebView.IKOnTouchEventListener listener) {
		provider.setOnTouchEventListener(listener);
	}

	public void setPrivateBrowingEnabled(boolean enabled) {
		if (provider != null) {
			provider.setPrivateMode(enabled);
		}
	}

	/**
	 * The provider must be non-null, because its flipper is fetched and added as a child right
	 * away. Each call adds the given provider's flipper.
	 */
	public void setProvider(IKWebViewProvider provider) {
		this.provider = provider;
		addView(getWebViewContainer());
	}

	@Override
	public void setScrollBarStyle(int style) {
		if (provider != null) {
			provider.setScrollBarStyle(style);
		}
	}

	public void setSize(int w, int h) {
		if (provider != null) {
			provider.setSize(w, h);
		}
	}

	public void setSmartChanged(boolean smartChanged) {
		this.smartChanged = smartChanged;
	}

    /**
     * The provider is checked, but the element web view it returns is used without a null check.
     */
    public void setUrlFrom(int from) {
		if (provider != null) {
			provider.getElementWebView().setUrlFrom(from);
		}
    }
	
	public void setUrlLoadListener(UrlLoadListener urlLoadListener) {
		this.urlLoadListener = urlLoadListener;
	}
	
	public void setUserEnter(boolean userEnter) {
		this.userEntered = userEnter;
	}

	/**
	 * Passes v unchanged to the provider's setHorizontalScroll.
	 */
	public void setVisibleView(boolean v) {
		if (provider != null) {
			provider.setHorizontalScroll(v);
		}
	}
	
	public void setWebBackForwardListClient(
			IKWebBackForwardListClient listenerClient) {
		if (provider != null) {
			provider.setBackForwardListClient(listenerClient);
		}
	}

	@Override
	public void onChildViewAdded(View parent, View child) {
		
	}

	@Override
	public void onChildViewRemoved(View parent, View child) {
		
	}
	
	/**
	 * This and the input, key, motion and accessibility overrides below route to the provider
	 * instead of the View defaults, giving null or false when there is no provider.
	 */
	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		return provider != null ? provider.onCreateInputConnection(outAttrs) : null;
	}
	
	@Override
	public boolean onGenericMotionEvent(MotionEvent event) {
		return provider != null ? provider.onGenericMotionEvent(event) : false;
	}
	
	@Override
	public void onGlobalFocusChanged(View oldFocus, View newFocus) {
		
	}

	@Override
	public boolean onHoverEvent(MotionEvent event) {
		return provider != null ? provider.onHoverEvent(event) : false;
	}

	@Override
	public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
		if (provider != null) {
			provider.onInitializeAccessibilityEvent(event);
		}
	}
	
	@Override
	public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
		if (provider != null) {
			provider.onInitializeAccessibilityNodeInfo(info);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return provider != null ? provider.onKeyDown(keyCode, event) : false;
	}
	
	@Override
	public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
		return provider != null ? provider.onKeyMultiple(keyCode, repeatCount, event) : false;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return provider != null ? provider.onKeyUp(keyCode, event) : false;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Recorded before dispatch, so getTouchY reflects this touch even when the provider is
		// missing or does not consume it.
		touchY = (int) event.getY();
		return provider != null ? provider.onTouchEvent(event) : false;
	}
	
	@Override
	public boolean onTrackballEvent(MotionEvent event) {
		return provider != null ? provider.onTrackballEvent(event) : false;
	}
	
	public void clearFormData() {
		if (provider != null) {
			provider.clearFormData();
		}
	}
	
	public void clearHistory() {
		if (provider != null) {
			provider.clearHistory();
		}
	}
	
	@SuppressLint({"Override"})
	@Override
	public boolean performAccessibilityAction(int action, Bundle arguments) {
		return provider != null ? provider.performAction(action, arguments) : false;
	}
	
	@Override
	public boolean performLongClick() {
		return provider != null ? provider.performLongClick() : false;
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Does not fall back to View's own dispatch, so without a provider every key event is
		// reported as unhandled.
		return provider != null ? provider.dispatchKeyEvent(event) : false;
	}
}
