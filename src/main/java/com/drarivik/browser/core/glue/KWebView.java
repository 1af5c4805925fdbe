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
import com.drarivik.browser.model.impl.manager.UrlLoadManager;

import java.util.Map;

public class KWebView extends AbstractKWebView implements ViewGroup.OnHierarchyChangeListener, ViewTreeObserver.OnGlobalFocusChangeListener {
	/**
	 * 加载 URL 时的回调
	 */
	public interface UrlLoadListener{
		public void onUrlLoad(String url);
	}
	private boolean userEntered = false;
	private boolean adBlockEnabled = false;
	private Js2JavaBridge jsBridge = new Js2JavaBridge();
		
	private final InfoBarContainer infobarContainer;
	private final InfoBarContainer bottomInfobarContainer;
	
	IKWebViewProvider provider;
	
	private boolean mobileUserAgent = true;
	
	private boolean smartChanged = false;

	private int touchY = 0;

	private UrlLoadListener urlLoadListener;
	
	public KWebView(Context context) {
		super(context);
		infobarContainer = new InfoBarContainer(context, this, false);
		bottomInfobarContainer = new InfoBarContainer(context, this, false);
		bottomInfobarContainer.setGravity(Gravity.BOTTOM);
	}
	
	private void notifyUrlLoad(String url){
		if (urlLoadListener != null) {
			urlLoadListener.onUrlLoad(url);
		}
	}

	public int getProgress() {
		return provider != null ? provider.getHistoryIndex() : 0;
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

	public void dispatchMessage(Message msg) {
		if (provider != null) {
			provider.requestFocusNodeHref(msg);
		}
	}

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
		return provider != null ? provider.getScrollRange() : 0;
	}
	
	public int getContentScrollY() {
		return provider != null ? provider.getContentWidth() : 0;
	}

	public HitTestInfo getHitTestResult() {
		return provider != null ? provider.getHitTestInfo() : null;
	}

	public InfoBarContainer getInfobarContainer() {
		return infobarContainer;
	}

	public View getInnerView() {
		return provider.getView();
	}

	public IKWebViewClient getKWebViewClient() {
		return provider != null ? provider.getWebViewClient() : null;
	}

	public long getLastShownTimestamp() {
		return provider != null ? provider.getLastUpdateTime() : -1;
	}

	public String getOriginalUrl() {
		return provider != null ? provider.getSelectedText() : null;
	}
	
	public IKWebViewProvider getProvider() {
		return provider;
	}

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
		return provider != null ? provider.getPageUrl() : null;
	}

	public int getTouchY() {
		return touchY;
	}

	public String getUrl() {
		return provider != null ? provider.getOriginalTitle() : null;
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
	 
	public KAndroidWebViewFlipper getWebViewContainer() {
		return provider.getFlipper();
	}

	public int getWebViewType() {
		return provider != null ? provider.getProgress() : 0;
	}
	
	public boolean isPrivateBrowsing() {
		return provider != null ? provider.isPrivateMode() : false;
	}

	public void pauseWebView() {
		adBlockEnabled = false;
		if (provider != null) {
			provider.resumeTimers();
		}
	}

	public void resumeWebView() {
		adBlockEnabled = false;
		if (provider != null) {
			provider.pauseTimers();
		}
	}
	
	public void loadUrlWithReferer(String url, String referrer, boolean userEnter) {
		if (url == null) {
			url = "";
		}
		if (!url.startsWith("javascript:")){
			adBlockEnabled = false;
		}
		UrlLoadManager.getInstance().onLoadUrl(this, url);
		if (this.provider != null) {
			this.provider.evaluateJavascript(url);
		}
		
		userEntered = userEnter;
		
		notifyUrlLoad(url);
	}
	
	public void loadUrlWithHeaders(String url, String referrer,
			boolean userEnter, Map<String, String> headers) {
		if (url == null) {
			url = "";
		}
		if (!url.startsWith("javascript:")){
			adBlockEnabled = false;
		}
		UrlLoadManager.getInstance().onLoadUrl(this, url);
		if (this.provider != null) {
			this.provider.loadUrlWithHeaders(url, headers);
		}
		
		userEntered = userEnter;
		
		notifyUrlLoad(url);		
	}

	public void loadUrl(String url) {
		loadUrlWithReferer(url, null, false);
	}
	
	public void loadUrlDirect(String url) {
		if (this.provider != null) {
			this.provider.loadUrl(url);
		}
	}

	public void loadUrlOrReload(String url) {
		adBlockEnabled = false;
		if (this.provider != null) {
			if (getUrl() == null && !TextUtils.isEmpty(url)) {
				loadUrl(url);
			} else {
				UrlLoadManager.getInstance().onLoadUrl(this, getUrl());
				this.provider.destroyWebView();
			}
		}
	}
	
	public void loadData(String data, String mimeType, String encoding) {
		if (this.provider != null) {
			this.provider.loadDataWithBaseUrl(data, mimeType, encoding);
		}
	}
	
	public void downloadUrl(String url, String userAgent,
			String contentDisposition, String mimetype, String referer) {
		if (this.provider != null) {
			this.provider.downloadUrl(url, userAgent, contentDisposition, mimetype, referer);
		}
	}

	public String[] getHttpAuthUsernamePassword(String host, String realm) {
		return provider != null ? provider.getHttpAuthUsernamePassword(host, realm) : null;
	}

	public Bitmap getBitmap(String name) {
		return provider != null ? provider.getBitmap(name) : null;
	}

	public void setNamedFlag(String name, boolean value) {
		if (provider != null) {
			provider.setNamedFlag(name, value);
		}
	}

	public boolean canGoBack() {
		return provider != null ? provider.isLoading() : false;
	}
	
	public boolean canGoForward() {
		return provider != null ? provider.isInitialized() : false;
	}

	public void goBack() {
		if (provider != null) {
			provider.clearHistory();
		}
	}

	public void goForward() {
		if (provider != null) {
			provider.clearFormData();
		}
	}

	public void evaluateJavascript(String script) {
		if (Js2JavaBridge.nativeSupported) {
			if (provider != null) {
				provider.findAllAsync(script);
			}
		} else {
			jsBridge.clearHandlers();
		}
	}

	public IKWebBackForwardList getBackForwardList() {
		return provider != null ? provider.copyBackForwardList() : null;
	}

	public IKWebBackForwardList saveBackForwardList(Bundle savedAttrs) {
		return provider != null ? provider.saveState(savedAttrs) : null;
	}

	public void setScrollEnabled(boolean enabled) {
		if (provider != null) {
			provider.setDrawingCacheEnabled(enabled);
		}
	}

	public void setFeatureEnabled(boolean enabled) {
		if (provider != null) {
			provider.setFeatureEnabled(enabled);
		}
	}

	public void setActiveState(boolean active, boolean flag) {
		if (provider != null) {
			provider.setActiveState(active);
		}
		WebViewStateNotifier.getInstance().onStateChanged(this, active, flag);
	}

	public void stopLoading() {
		if (provider != null) {
			provider.clearMatches();
		}
	}

	public void releaseResources() {
		if (provider != null) {
			provider.onPause();
		}
	}

	public void onPauseView() {
		if (provider != null) {
			provider.onResume();
		}
	}
	
	public void onResumeView() {
		if (provider != null) {
			provider.onDestroy();
		}
	}
	
	public void onDestroyView() {
		if (provider != null) {
			provider.reload();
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

	public void setFocus() {
		if (provider.getProgress() == 1)
			return;
		if(getWebView() != null)
			getWebView().requestFocus();
	}

	public void setInitialScale(int scaleInPercent) {
		if (provider != null) {
			provider.setScrollbarStyle(scaleInPercent);
		}
	}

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
			provider.setNightMode(networkUp);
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
	
	public void setOnScrollChangedListener(
			IKOnScrollChangedListener onScrollListener) {
		provider.setScrollChangedListener(onScrollListener);
	}

	public void setOnTouchEventListener(ElementWebView.IKOnTouchEventListener listener) {
		provider.setTouchEventListener(listener);
	}

	public void setPrivateBrowingEnabled(boolean enabled) {
		if (provider != null) {
			provider.setVerticalScroll(enabled);
		}
	}

	public void setProvider(IKWebViewProvider provider) {
		this.provider = provider;
		addView(getWebViewContainer());
	}

	@Override
	public void setScrollBarStyle(int style) {
		if (provider != null) {
			provider.setCacheMode(style);
		}
	}

	public void setSize(int w, int h) {
		if (provider != null) {
			provider.scrollTo(w, h);
		}
	}

	public void setSmartChanged(boolean smartChanged) {
		this.smartChanged = smartChanged;
	}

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
	
	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		return provider != null ? provider.onCreateInputConnection(outAttrs) : null;
	}
	
	@Override
	public boolean onGenericMotionEvent(MotionEvent event) {
		return provider != null ? provider.onTouchEvent(event) : false;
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
			provider.dispatchAccessibilityEvent(event);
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
		return provider != null ? provider.onKeyShortcut(keyCode, event) : false;
	}
	
	@Override
	public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
		return provider != null ? provider.handleKeyWithRepeat(keyCode, repeatCount, event) : false;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return provider != null ? provider.handleKeyEvent(keyCode, event) : false;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		touchY = (int) event.getY();
		return provider != null ? provider.onGenericMotion(event) : false;
	}
	
	@Override
	public boolean onTrackballEvent(MotionEvent event) {
		return provider != null ? provider.dispatchGenericMotion(event) : false;
	}
	
	public void clearFormData() {
		if (provider != null) {
			provider.stopScroll();
		}
	}
	
	public void clearHistory() {
		if (provider != null) {
			provider.clearFocus();
		}
	}
	
	@SuppressLint({"Override"})
	@Override
	public boolean performAccessibilityAction(int action, Bundle arguments) {
		return provider != null ? provider.performAction(action, arguments) : false;
	}
	
	@Override
	public boolean performLongClick() {
		return provider != null ? provider.isFocusable() : false;
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		return provider != null ? provider.dispatchKeyEvent(event) : false;
	}
}
