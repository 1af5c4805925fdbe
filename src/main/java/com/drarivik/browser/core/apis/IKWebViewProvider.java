/*
 * Engine-neutral contract for one web view: loading and navigation, JavaScript bridging, find in
 * page, history save and restore, input and accessibility forwarding, capture, zoom and settings.
 * Callers install an IKWebViewClient and an IKWebViewDataClient through the two setters to receive
 * callbacks, then drive the page through the remaining methods. Providers come from
 * IKWebViewFactory.createWebViewProvider.
 */
package com.drarivik.browser.core.apis;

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

import com.drarivik.browser.core.kandroidwebview.ElementWebView;
import com.drarivik.browser.core.kandroidwebview.KAndroidWebViewFlipper;

import java.util.Map;

public interface IKWebViewProvider {

	void resumeTimers();
	boolean performLongClick();

	/* ---------------- Public API methods -------------------- */
	boolean canGoForward();

	/**
	 * Four load variants: a plain URL, a URL with extra headers, data with a base and history URL,
	 * and bare data.
	 */
	void loadUrl(String url);

	void loadUrlWithHeaders(String url, Map<String, String> headers);

	void loadDataWithBaseUrl(String baseUrl, String data, String mimeType, String encoding, String historyUrl);

	void loadData(String data, String mimeType, String encoding);

	ElementWebView getElementWebView();

	void reload();

	void removeJavascriptInterface(String name);

	void setNetworkAvailable(boolean networkUp);

	boolean isPrivateMode();

	long getLastUpdateTime();

	void setDownloadListener(IKDownloadListener listener);

	void setBackForwardListClient(IKWebBackForwardListClient client);

	void onResume();

	void onPause();

	int getProgress();

	void onDestroy();

	/* ---------------- find Methods ------------------*/
	
	void setFindListener(IKFindListener listener);
	
	/* ---------------- WebView Method ------------------*/
	
	void setWebViewClient(IKWebViewClient webViewClient);
	
	void setWebChromeClient(IKWebViewDataClient webChromeClient);

	IKWebViewClient getWebViewClient();

	void addJavascriptInterface(Object obj, String name);
	/* -------------------网页操作相关---------------------*/

	String getOriginalUrl();
	void executeJs(String script, boolean immediate);
	void findAllAsync(String searchString);
	void setPrivateMode(boolean privateMode);
	void setHorizontalScroll(boolean horizontalScroll);
	void setScrollBarStyle(int style);
	/**
	 * copyBackForwardList, saveState and restoreState all return the same IKWebBackForwardList
	 * type.
	 */
	IKWebBackForwardList copyBackForwardList();
	String getCurrentUrl();
	String getUrl();
	void clearHistory();
	void clearFormData();
	String[] getHttpAuthUsernamePassword(String host, String realm);
	void requestFocusNodeHref(Message msg);
	/**
	 * HitTestInfo getters fall back to type 0 and an empty extra when neither a WebView result nor
	 * an override is set.
	 */
	AbstractKWebView.HitTestInfo getHitTestInfo();

	void pauseTimers();

	void stopLoading();

	boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event);

	void freeMemory();
	void clearMatches();
	int getWebViewType();
	void setEmbeddedView(View emebeddedView);
	Bitmap getFaviconFor(String url);

	/* -------------------其他常用函数---------------------*/

	void setInitialScale(int scaleInPercent);

	int getMeasuredHeight();
	
	/**
	 * The caller chooses the bitmap size and pixel config.
	 */
	Bitmap captureBitmap(int width, int height,Bitmap.Config config, boolean childExtend);

	boolean canGoBack();

	void findNext(boolean forward);

	void setNightMode(boolean enable);

	void setContextMenuListener(View.OnCreateContextMenuListener kCreateContextMenuListener);

	void onInitializeAccessibilityEvent(final AccessibilityEvent event);

	void setLongClickListener(View.OnLongClickListener kOnLongClickListener);

	View getView();

	IKWebBackForwardList saveState(Bundle outState);

	void setScrollChangedListener(IKOnScrollChangedListener kOnScrollChangedListener);

	void setOnTouchEventListener(ElementWebView.IKOnTouchEventListener touchEventListener);

	/**
	 * This method and the neighbouring touch, hover, trackball and key methods take raw input, and
	 * each returns a boolean for whether the event was consumed.
	 */
	boolean onGenericMotionEvent(MotionEvent event);

	void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo accessibilityNodeInfo);

	boolean onHoverEvent(MotionEvent event);

	boolean performAction(int action, Bundle args);

	InputConnection onCreateInputConnection(EditorInfo kEditorInfo);

	boolean onTouchEvent(MotionEvent event);

	/**
	 * Mirror of saveState: both use a Bundle and return an IKWebBackForwardList.
	 */
	IKWebBackForwardList restoreState(Bundle savedInstanceState);

	boolean onTrackballEvent(MotionEvent event);

	boolean dispatchKeyEvent(KeyEvent event);

	boolean onKeyDown(int keyCode, KeyEvent event);

	void goBack();

	void goForward();

	boolean isInFullscreen();

	boolean onKeyUp(int keyCode, KeyEvent event);

	float getScale();

	SslCertificate getCertificate();

	int getContentHeight();

	int getScrollY();

	/**
	 * AbstractKWebView.dispatchTouchEvent looks for a KAndroidWebViewFlipper as its first child
	 * before sending the synthetic move and cancel.
	 */
	KAndroidWebViewFlipper getFlipper();

	IKWebSettings getWebSettings();

	void clearCache(boolean includeDiskFiles);

	String getTitle();

	void setSize(int width, int height);
}
