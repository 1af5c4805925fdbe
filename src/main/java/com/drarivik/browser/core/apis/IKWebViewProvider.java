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

/**
 * One web view as seen by the rest of the browser; methods follow WebView and View calls with the
 * engine hidden.
 */
public interface IKWebViewProvider {

	void clearFocus();
	boolean isFocusable();

	/* ---------------- Public API methods -------------------- */
	boolean isInitialized();

	void loadUrl(String url);

	void loadUrlWithHeaders(String url, Map<String, String> headers);

	void downloadUrl(String url, String userAgent, String mimeType, String referer, String fileName);

	void loadDataWithBaseUrl(String data, String mimeType, String base);

	ElementWebView getElementWebView();

	void destroyWebView();

	void evaluateJavascript(String script);

	void setNightMode(boolean enable);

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

	String getSelectedText();
	void setDesktopMode(String useragent,boolean load);
	void findAllAsync(String searchString);
	void setVerticalScroll(boolean verticalScroll);
	void setHorizontalScroll(boolean horizontalScroll);
	void setScrollbarStyle(int style);
	IKWebBackForwardList copyBackForwardList();
	String getCurrentUrl();
	String getOriginalTitle();
	void clearHistory();
	void clearFormData();
	String[] getMatchingUrls(String uri, String tag);
	void requestFocusNodeHref(Message msg);
	/**
	 * Returns HitTestInfo, where values set by setTypeAndExtra override the wrapped HitTestResult.
	 */
	AbstractKWebView.HitTestInfo getHitTestInfo();

	void stopScroll();

	boolean handleKeyWithRepeat(int keyCode, int repeatType, KeyEvent event);

	void reload();
	void clearMatches();
	int getHistoryIndex();
	void setEmbeddedView(View emebeddedView);
	Bitmap getFaviconFor(String url);

	/* -------------------其他常用函数---------------------*/

	void setCacheMode(int flags);

	int getScrollRange();
	
	Bitmap captureBitmap(int width, int height,Bitmap.Config config, boolean childExtend);

	boolean isLoading();

	void setHardwareRendered(boolean hardwareRendering);

	void setClickable(boolean clickable);

	void setContextMenuListener(View.OnCreateContextMenuListener kCreateContextMenuListener);

	void dispatchAccessibilityEvent(final AccessibilityEvent event);

	void setLongClickListener(View.OnLongClickListener kOnLongClickListener);

	View getView();

	/**
	 * saveState and restoreState take the Bundle used for Activity state saving and return the
	 * history list.
	 */
	IKWebBackForwardList saveState(Bundle outState);

	void setScrollChangedListener(IKOnScrollChangedListener kOnScrollChangedListener);

	void setOnTouchEventListener(ElementWebView.IKOnTouchEventListener touchEventListener);

	/**
	 * Touch, key and generic-motion calls are forwarded so the hosting view can route events into
	 * the engine.
	 */
	boolean onTouchEvent(MotionEvent event);

	void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo accessibilityNodeInfo);

	boolean onInterceptTouchEvent(MotionEvent event);

	boolean performAction(int action, Bundle args);

	InputConnection onCreateInputConnection(EditorInfo kEditorInfo);

	boolean onGenericMotion(MotionEvent event);

	IKWebBackForwardList restoreState(Bundle savedInstanceState);

	boolean dispatchGenericMotion(MotionEvent event);

	boolean dispatchKeyEvent(KeyEvent event);

	boolean onKeyShortcut(int keyCode, KeyEvent event);

	/**
	 * In WebView, pausing and resuming timers acts on every web view in the process; a
	 * WebView-backed implementation inherits that.
	 */
	void resumeTimers();

	void pauseTimers();

	boolean isInFullscreen();

	boolean handleKeyEvent(int keyCode, KeyEvent event);

	float getScale();

	SslCertificate getCertificate();

	int getContentHeight();

	int getContentWidth();

	/**
	 * The flipper is the child that AbstractKWebView sends fake events to after a long click on
	 * older systems.
	 */
	KAndroidWebViewFlipper getFlipper();

	IKWebSettings getWebSettings();

	void setZoomEnabled(boolean enable);

	String getPageUrl();

	/**
	 * Takes absolute offsets, like View.scrollTo, not deltas.
	 */
	void scrollTo(int mSavedScrollX, int mSavedScrollY);
}
