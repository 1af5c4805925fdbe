/*
 * Wraps one ElementWebView, which can be swapped at runtime, and forwards loading, navigation,
 * find, input, accessibility and lifecycle calls to it. replaceWebView pauses the outgoing view
 * and records it with the WebViewRecycler singleton. It then calls attachWebView, which installs
 * the new view, resumes it and builds a fresh WebSettingsWrapper around its settings. Nearly every
 * forwarding method calls the current view directly and assumes one is attached; among them only
 * the two find-all methods check for null.
 */
package com.drarivik.browser.core.kandroidwebview;

import android.graphics.Bitmap;
import android.net.http.SslCertificate;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;

import com.drarivik.browser.core.apis.IKOnScrollChangedListener;
import com.drarivik.browser.core.apis.IKWebViewClient;

import java.util.Map;

public class ElementWebViewDelegate {

	/**
	 * Rebuilt by attachWebView around the settings of each newly attached view.
	 */
	private WebSettingsWrapper settings;
	/**
	 * The view that every forwarding method targets; it changes only through attachWebView.
	 */
	private ElementWebView webView;

	/**
	 * No view is attached yet, so replaceWebView skips the pause-and-record step and only attaches
	 * this one.
	 */
	public ElementWebViewDelegate(final ElementWebView webView) {
		replaceWebView(webView);

	}

	public int getMeasuredHeight() {
		return webView.getMeasuredHeight();
	}

	public WebSettingsWrapper getElementSettings() {
		return webView.getElementSettings();
	}

	/**
	 * Blocking search: returns the match count from the view's findAll, or 0 when no view is
	 * attached.
	 */
	public int findAllMatches(String queryStr) {
		int ret = 0;
		if (webView != null)
			ret = webView.findAll(queryStr);
		return ret;
	}

	public InputConnection createInputConnection(EditorInfo outAttrs) {
		return webView.onCreateInputConnection(outAttrs);
	}

	public WebBackForwardList restoreState(Bundle savedInstanceState) {
		return webView.restoreState(savedInstanceState);

	}

	public void setInitialScale(int scaleInPercent) {
		webView.setInitialScale(scaleInPercent);
	}

	/**
	 * Passes 0 as the old width and height, so the view sees a change from an empty size to x by
	 * y.
	 */
	public void onSizeChanged(int x, int y) {
		webView.onSizeChanged(x, y, 0, 0);
	}

	public void requestFocusNodeHref(Message hrefMsg) {
		webView.requestFocusNodeHref(hrefMsg);

	}

	public void setOnCreateContextMenuListener(
			View.OnCreateContextMenuListener l) {
		webView.setOnCreateContextMenuListener(l);
	}

	public void setOnLongClickListener(View.OnLongClickListener l) {
		webView.setOnLongClickListener(l);
	}

	public void initAccessibilityEvent(AccessibilityEvent event) {
		webView.onInitializeAccessibilityEvent(event);

	}

	public void initAccessibilityNodeInfo(AccessibilityNodeInfo info) {

		// Any exception raised while the view fills in the node info is printed and swallowed, so
		// accessibility callers never see it.
		try {
			webView.onInitializeAccessibilityNodeInfo(info);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setScrollChangedListener(IKOnScrollChangedListener listener) {
		webView.setOnScrollChangedListener(listener);
	}

	public void setWebViewClient(IKWebViewClient webViewClient) {
		webView.setKWebViewClient(webViewClient);
	}

	public void setTouchEventListener(
			ElementWebView.IKOnTouchEventListener listener) {
		webView.setOnTouchEventListener(listener);
	}

	/**
	 * The order matters: the old view is paused and recorded with the recycler before the new one
	 * is attached and resumed, so the old view stops before the new one starts.
	 */
	public void replaceWebView(ElementWebView webView) {
		if (this.webView != null) {
			this.webView.onPause();
			WebViewRecycler.getInstance().recordUse(this.webView);
		}
		attachWebView(webView);
	}

	public void setChromeClient(WebChromeClientAdapter chromeClient) {
		webView.setWebChromeClient(chromeClient);
	}

	public void setDownloadListener(DownloadListenerAdapter downloadListener) {
		webView.setDownloadListener(downloadListener);
	}

	public void addJavascriptInterface(Object object, String name) {
		webView.addJavascriptInterface(object, name);
	}

	public void loadData(String url, String script, String onLoadJs) {
		// Arguments pass through in order; KAndroidWebViewProvider fills them with data, MIME type
		// and encoding.
		webView.loadData(url, script, onLoadJs);

	}

	public void loadDataWithBaseUrl(String script, String data, String jsEncode,
			String urlEncode, String onLoadJs) {
		// Arguments pass through in order; the provider supplies base URL, data, MIME type,
		// encoding and history URL.
		webView.loadDataWithBaseURL(script, data, jsEncode, urlEncode, onLoadJs);
	}

	public void loadUrlWithHeaders(String script, Map<String, String> content) {
		// The provider passes the URL first and the extra request headers second.
		webView.loadUrl(script, content);
	}

	public void clearCache(boolean enable) {
		// The flag goes to WebView.clearCache, where true also removes the cached files on disk.
		webView.clearCache(enable);
	}

	public boolean canGoBack() {
		return webView.canGoBack();
	}

	public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
		return webView.onKeyMultiple(keyCode, repeatCount, event);
	}

	public boolean performAccessibilityAction(int action, Bundle arguments) {
		return webView.performAccessibilityAction(action, arguments);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return webView.onKeyDown(keyCode, event);
	}

	public boolean dispatchKeyEvent(KeyEvent event) {
		return webView.dispatchKeyEvent(event);
	}

	public boolean onGenericMotionEvent(MotionEvent event) {
		return webView.onGenericMotionEvent(event);
	}

	public String[] getHttpAuthCredentials(String address, String realm) {
		return webView.getHttpAuthUsernamePassword(address, realm);
	}

	public WebBackForwardList saveState(Bundle outState) {
		return webView.saveState(outState);
	}

	public void setScrollBarStyle(int style) {
		webView.setScrollBarStyle(style);
	}

	public void attachWebView(ElementWebView webView) {
		// The field is set before onResume is called, so a null argument leaves the field null and
		// then throws NullPointerException.
		this.webView = webView;
		this.webView.onResume();
		// A new wrapper is made for every attached view, so a wrapper never outlives the view
		// whose settings it holds.
		this.settings = new WebSettingsWrapper(webView.getSettings());
	}

	public void findAllAsync(String keyWord) {
		// Does nothing when no view is attached; the matches are not returned here but reported
		// later by the view.
		if (webView != null)
			webView.findAllAsync(keyWord);
	}

	public void findNext(boolean forward) {
		webView.findNext(forward);
	}

	public boolean canGoForward() {
		return webView.canGoForward();
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return webView.onKeyUp(keyCode, event);
	}

	public boolean onHoverEvent(MotionEvent event) {
		return webView.onHoverEvent(event);
	}

	public void clearFormData() {
		webView.clearFormData();
	}

	public void setBackgroundColor(int darkColor) {
		webView.setBackgroundColor(darkColor);
	}

	public void loadUrl(String url) {
		webView.loadUrl(url);
	}

	public void setNetworkAvailable(boolean val) {
		webView.setNetworkAvailable(val);
	}

	public boolean onTouchEvent(MotionEvent event) {
		return webView.onTouchEvent(event);
	}

	public void clearMatches() {
		webView.clearMatches();
	}

	public void removeJavascriptInterface(String interfaceName) {
		webView.removeJavascriptInterface(interfaceName);
	}

	public boolean onTrackballEvent(MotionEvent event) {
		return webView.onTrackballEvent(event);
	}

	public WebBackForwardList copyBackForwardList() {
		return webView.copyBackForwardList();
	}

	public SslCertificate getCertificate() {
		return webView.getCertificate();
	}

	public int getContentHeight() {
		return webView.getContentHeight();
	}

	public Bitmap getFavicon() {
		return webView.getFavicon();
	}

	public WebView.HitTestResult getHitTestResult() {
		return webView.getHitTestResult();
	}

	public String getOriginalUrl() {
		return webView.getOriginalUrl();
	}

	public int getProgress() {
		return webView.getProgress();
	}

	public float getScale() {
		return webView.getScale();
	}

	public String getTitle() {
		return webView.getTitle();
	}

	public String getUrl() {
		return webView.getUrl();
	}

	public void goBack() {
		webView.goBack();
	}

	public void goForward() {
		webView.goForward();
	}

	public void clearHistory() {
		webView.clearHistory();
	}

	public void pauseTimers() {
		webView.pauseTimers();
	}

	public boolean performLongClick() {
		return webView.performLongClick();
	}

	public void reload() {
		webView.reload();
	}

	public void resumeTimers() {
		webView.resumeTimers();
	}

	public void stopLoading() {
		webView.stopLoading();
	}

	public ElementWebView getWebView() {
		// Returns the attached view itself, letting callers reach WebView methods this delegate
		// does not forward.
		return webView;
	}

	public void onPause() {
		// Only the view's own onPause; JavaScript timers keep running until pauseTimers is called.
		webView.onPause();
	}

	public void onResume() {
		webView.onResume();
	}

	public void freeMemory() {
		webView.freeMemory();
	}

	public int getScrollY() {
		return webView.getScrollY();
	}

}
