/*
 * Implements IKWebViewProvider on top of Android WebViews managed by a WebViewTabManager. The
 * constructor builds the tab manager from the config's context and WebViewFactory, then keeps its
 * KAndroidWebViewFlipper and the ElementWebViewDelegate it reports as current. Listener and web
 * client setters, URL loads, back and forward navigation, saved state and lifecycle calls go to
 * the tab manager. Page queries such as title, URL and scroll, input events, find and script
 * execution go straight to that delegate. Platform features are gated by SDK level or reached by
 * reflection, and screenshots are drawn on the UI thread while the caller blocks.
 */
package com.drarivik.browser.core.kandroidwebview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.http.SslCertificate;
import android.os.Build;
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
import com.drarivik.browser.screen.BrowserActivity;
import com.drarivik.browser.utils.ScreenMetrics;
import com.drarivik.browser.utils.ReflectUtils;

import java.lang.reflect.Method;
import java.util.Map;

import org.chromium.base.ThreadUtils;

public class KAndroidWebViewProvider implements IKWebViewProvider {

	/**
	 * Taken from the tab manager once, in the constructor; every direct call in this class goes to
	 * this object.
	 */
	private ElementWebViewDelegate delegate;
	private Context context;

	private WebViewTabManager webViewHolder;

	/**
	 * Used by the pre-Jelly Bean find path in findAllAsync, which reports match counts to it
	 * directly.
	 */
	private IKFindListener findListener = null;

	private KAndroidWebViewFlipper flipper;

	private WebViewFactory factory;

	public KAndroidWebViewProvider(AbstractKWebView.WebViewConfig wvc) {

		context = wvc.getContext();
		// getKState supplies the WebViewFactory that the tab manager creates its views with.
		factory = wvc.getKState();
		webViewHolder = new WebViewTabManager(context, factory, wvc);
		flipper = webViewHolder.getFlipper();

		delegate = webViewHolder.getCurrentViewHolder();
	}

	/**
	 * Looks the method up by name among WebView's declared methods, including non-public ones. It
	 * makes the first one named setFindIsUp accessible, invokes it with true on the current view
	 * and stops. If no such method exists nothing happens, and any reflection error is printed.
	 */
	private void invokeSetFindIsUp() {

		try {
			Method methods[] = WebView.class.getDeclaredMethods();
			for (Method method : methods) {
				if (method.getName().equals("setFindIsUp")) {
					method.setAccessible(true);
					method.invoke(delegate.getWebView(), true);
					return;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void requestFocusNodeHref(Message hrefMsg) {

		delegate.requestFocusNodeHref(hrefMsg);

	}

	@Override
	public void setContextMenuListener(View.OnCreateContextMenuListener l) {

		webViewHolder.setContextMenuListener(l);

	}

	@Override
	public void setLongClickListener(View.OnLongClickListener l) {
		webViewHolder.setLongClickListener(l);
	}

	@Override
	public void setEmbeddedView(View v) {

	}

	@Override
	public void loadData(String data, String mimeType, String encoding) {

		delegate.loadData(data, mimeType, encoding);

	}

	@Override
	public void loadDataWithBaseUrl(String baseUrl, String data,
			String mimeType, String encoding, String historyUrl) {
		delegate.loadDataWithBaseUrl(baseUrl, data, mimeType,
				encoding, historyUrl);
	}

	@Override
	public void loadUrlWithHeaders(String url, Map<String, String> headers) {
		webViewHolder.loadUrlWithHeaders(url, headers);
	}

	@Override
	public void loadUrl(String url) {
		// A NullPointerException from the tab manager is printed and swallowed, so a failed load
		// returns silently.
		try {
			webViewHolder.loadUrl(url);
		} catch (NullPointerException npe) {
			npe.printStackTrace();
		}
	}

	@Override
	public void setScrollChangedListener(IKOnScrollChangedListener listener) {
		webViewHolder.setScrollChangedListener(listener);
	}

	@Override
	public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
		delegate.initAccessibilityEvent(event);
	}

	@Override
	public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
		delegate.initAccessibilityNodeInfo(info);
	}

	@Override
	public void setDownloadListener(IKDownloadListener listener) {
		// A null listener is ignored, so any listener set earlier stays in place.
		if (null == listener) {
			return;
		}

		webViewHolder.setDownloadListener(listener);
	}

	@Override
	public void setFindListener(IKFindListener listener) {

		// Stored on every SDK level, because the older find path reports counts to it directly.
		this.findListener = listener;

		int ret = android.os.Build.VERSION.SDK_INT;
		// The asynchronous find listener API starts at Jelly Bean (API 16), so the adapter is
		// registered only from there on.
		if (Build.VERSION_CODES.JELLY_BEAN <= ret && webViewHolder != null) {
			webViewHolder.setFindListener(new FindListenerAdapter(listener));
		}
	}

	@Override
	public void setWebViewClient(IKWebViewClient webViewClient) {
		// A null client is ignored rather than clearing the current one.
		if (webViewClient != null) {
			webViewHolder.setWebViewClient(webViewClient);
		}

	}

	@Override
	public IKWebViewClient getWebViewClient() {
		return webViewHolder.getWebViewClient();
	}

	@Override
	public void setWebChromeClient(IKWebViewDataClient webChromeClient) {

		webViewHolder.setDataClient(webChromeClient);

	}

	@Override
	public void setOnTouchEventListener(
			ElementWebView.IKOnTouchEventListener listener) {
		webViewHolder.setTouchEventListener(listener);
	}

	@Override
	public void executeJs(final String script, boolean immediate) {

		// When immediate, the load runs on the caller's thread; otherwise it is posted to the UI
		// thread. Errors are logged either way.
		if (immediate) {
			try {
				// The script runs by loading a javascript: URL in the current view; no result
				// comes back to the caller.
				delegate.loadUrl("javascript:" + script);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		} else {
			ThreadUtils.postOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						delegate.loadUrl("javascript:" + script);
					} catch (Throwable e) {
						e.printStackTrace();
					}

				}
			});
		}
	}

	@Override
	public void addJavascriptInterface(Object object, String name) {
		webViewHolder.addJavascriptInterface(object, name);
	}

	@Override
	public void removeJavascriptInterface(String name) {
		delegate.removeJavascriptInterface(name);
	}

	@Override
	public void clearCache(boolean includeDiskFiles) {

		delegate.clearCache(includeDiskFiles);
	}

	/**
	 * Draws the visible part of the flipper into a bitmap; run on the UI
	 * thread.
	 */
	private class ScreenshotTask implements Runnable {
		public Bitmap bitmap;

		KAndroidWebViewFlipper flipper = null;
		Bitmap.Config config = null;

		public ScreenshotTask(KAndroidWebViewFlipper flipper, Bitmap.Config config) {
			this.flipper = flipper;
			this.config = config;
		}

		public void run() {

			if (flipper != null) {
				// A flipper with zero width yields no capture, and bitmap stays null.
				if (flipper.getWidth() > 0) {
					try {
						int screenH = 0;
						// The height limit comes from the browser's content rectangle when a
						// BrowserActivity instance exists, and from the screen height otherwise.
						if (null != BrowserActivity.getInstance()) {
							Rect r = new Rect();
							BrowserActivity.getInstance().getMainController()
									.getContentRect(r);
							screenH = r.height();
						} else {
							screenH = ScreenMetrics.getScreenHeight(context);
						}
						// Clamped to the visible area: a 1080x2200 flipper with a 1900-pixel
						// content rectangle gives a 1080x1900 bitmap.
						int height = Math.min(flipper.getHeight(), screenH);
						// RGB_565, used when no config is given, has no alpha channel; the canvas
						// is filled white before drawing.
						bitmap = Bitmap
								.createBitmap(flipper.getWidth(), height,
										config == null ? Bitmap.Config.RGB_565
												: config);

						Canvas canvas = new Canvas(bitmap);
						canvas.drawColor(Color.WHITE);

						// Shifts the drawing by the flipper's scroll offset so the region
						// currently visible lands at the bitmap origin.
						canvas.translate(-flipper.getScrollX(),
								-flipper.getScrollY());

						flipper.draw(canvas);
					} catch (Throwable e) {
						// Any Throwable, including an out-of-memory error during allocation,
						// recycles a partly drawn bitmap and leaves the result null.
						if (bitmap != null)
							bitmap.recycle();
						bitmap = null;
						e.printStackTrace();
					}
				}
			}

		}
	}

	/**
	 * Blocks the caller until the task has run on the UI thread, then reads its result; null means
	 * nothing was captured.
	 */
	private Bitmap captureBitmap(Bitmap.Config config) {
		Bitmap bitmap = null;

		ScreenshotTask st = new ScreenshotTask(flipper, config);
		ThreadUtils.runOnUiThreadBlocking(st);
		bitmap = st.bitmap;

		return bitmap;
	}

	@Override
	public Bitmap captureBitmap(int width, int height, Bitmap.Config config, boolean blurBg) {

		// width, height and blurBg are not used; the size comes from the flipper and the content
		// area.
		Bitmap ret = captureBitmap(config);

		return ret;

	}

	@Override
	public void pauseTimers() {

		delegate.pauseTimers();

	}

	@Override
	public void reload() {

		delegate.reload();

	}

	@Override
	public void resumeTimers() {

		delegate.resumeTimers();

	}

	@Override
	public void setHorizontalScroll(boolean enabled) {

	}

	@Override
	public void setPrivateMode(boolean enabled) {
		webViewHolder.setPrivateMode(enabled);
	}

	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		return delegate.createInputConnection(outAttrs);
	}

	@Override
	public void stopLoading() {
		delegate.stopLoading();

	}

	@Override
	public void onPause() {
		// Exceptions from the tab manager are printed and swallowed here and in onDestroy, so
		// lifecycle callers never see them.
		try {
			webViewHolder.onPause();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onResume() {
		webViewHolder.onResume();
	}

	@Override
	public void onDestroy() {
		try {
			webViewHolder.onDestroy();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public IKWebBackForwardList restoreState(Bundle savedInstanceState) {
		// The tab manager performs the restore; its list is wrapped in the IKWebBackForwardList
		// adapter.
		return new BackForwardListAdapter(
				webViewHolder.restoreState(savedInstanceState));
	}

	@Override
	public void setInitialScale(int scaleInPercent) {
		delegate.setInitialScale(scaleInPercent);

	}

	@Override
	public void setSize(int width, int height) {
		// Reported as a size change from 0x0; see ElementWebViewDelegate.onSizeChanged.
		delegate.onSizeChanged(width, height);
	}

	@Override
	public void clearMatches() {
		delegate.clearMatches();

	}

	@Override
	public void setNightMode(boolean val) {
		// Night mode only sets the view background: black when on, white when off.
		if (val) {
			delegate.setBackgroundColor(Color.parseColor("#000000"));
		} else {
			delegate.setBackgroundColor(Color.parseColor("#ffffff"));
		}
	}

	@Override
	public boolean canGoBack() {

		return webViewHolder.canGoBack();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		return delegate.onTouchEvent(event);
	}

	@Override
	public int getWebViewType() {

		return 16;
	}

	@Override
	public boolean canGoForward() {
		return webViewHolder.canGoForward();
	}

	@Override
	public boolean onKeyMultiple(int keyCode, int repeatCount,
			KeyEvent event) {

		return delegate.onKeyMultiple(keyCode, repeatCount, event);
	}

	@Override
	public boolean performAction(int action, Bundle arguments) {

		return delegate.performAccessibilityAction(action, arguments);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		return delegate.onKeyDown(keyCode, event);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Returns false, meaning not handled, when dispatch throws.
		boolean ret = false;
		try {
			ret = delegate.dispatchKeyEvent(event);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ret;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		return delegate.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onTrackballEvent(MotionEvent event) {

		return delegate.onTrackballEvent(event);
	}

	@Override
	public boolean performLongClick() {

		return delegate.performLongClick();
	}

	@Override
	public boolean isInFullscreen() {

		boolean ret = false;

		WebBackForwardList webBackForwardList = delegate
				.copyBackForwardList();
		if (webBackForwardList != null) {
			if (webBackForwardList.getSize() > 1) {
				ret = true;
			}
		}
		return ret;
	}

	@Override
	public String getCurrentUrl() {

		return null;
	}

	@Override
	public int getScrollY() {

		return delegate.getScrollY();
	}

	@Override
	public int getContentHeight() {

		return delegate.getContentHeight();
	}

	@Override
	public int getMeasuredHeight() {

		return delegate.getMeasuredHeight();
	}

	@Override
	public boolean onHoverEvent(MotionEvent event) {

		return delegate.onHoverEvent(event);
	}

	@Override
	public void findAllAsync(String find) {

		if (delegate != null) {
			// From Jelly Bean on, the search is asynchronous and its results go to the find
			// listener registered through the tab manager.
			if (Build.VERSION_CODES.JELLY_BEAN <= Build.VERSION.SDK_INT) {
				delegate.findAllAsync(find);
			} else {
				// Older WebViews only offer the blocking search.
				int count = delegate.findAllMatches(find);
				// The blocking count goes straight to the stored listener, if any; then the view's
				// find state is switched on by reflection.
				if (findListener != null) {
					findListener.onFindCount(count);
				}
				invokeSetFindIsUp();
			}
		}

	}

	@Override
	public void setNetworkAvailable(boolean val) {

		delegate.setNetworkAvailable(val);
	}

	@Override
	public View getView() {

		return null;
	}

	@Override
	public ElementWebView getElementWebView() {
		return delegate.getWebView();
	}

	@Override
	public KAndroidWebViewFlipper getFlipper() {
		return flipper;
	}

	@Override
	public boolean isPrivateMode() {

		return webViewHolder.isPrivateMode();
	}

	@Override
	public void goBack() {
		// Back navigation is the tab manager's back-press handling; any exception from it is
		// printed and swallowed.
		try {
			webViewHolder.onBackPressed();
		} catch (Exception e) {

			e.printStackTrace();
		}

	}

	@Override
	public void goForward() {
		webViewHolder.onForwardPressed();

	}

	@Override
	public void clearFormData() {
		delegate.clearFormData();

	}

	@Override
	public long getLastUpdateTime() {

		return 0;
	}

	@Override
	public Bitmap getFaviconFor(String url) {

		// Returns the current page's favicon; url is not consulted.
		return delegate.getFavicon();

	}

	@Override
	public void clearHistory() {
		webViewHolder.clearHistory();

	}

	@Override
	public void freeMemory() {
		// Forwarded only below KitKat (API 19).
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			delegate.freeMemory();
		}
	}

	@Override
	public boolean onGenericMotionEvent(MotionEvent event) {

		return delegate.onGenericMotionEvent(event);
	}

	@Override
	public String[] getHttpAuthUsernamePassword(String address, String realm) {

		return delegate.getHttpAuthCredentials(address, realm);
	}

	@Override
	public IKWebBackForwardList copyBackForwardList() {

		WebBackForwardList webBackForwardList = delegate
				.copyBackForwardList();
		// A null list from the view stays null instead of becoming an empty adapter.
		if (webBackForwardList != null) {
			return new BackForwardListAdapter(webBackForwardList);
		}

		return null;
	}

	@Override
	public SslCertificate getCertificate() {

		return delegate.getCertificate();
	}

	@Override
	public AbstractKWebView.HitTestInfo getHitTestInfo() {
		AbstractKWebView.HitTestInfo hti = null;

		WebView.HitTestResult hitTestResult = delegate.getHitTestResult();
		// No hit-test result gives null rather than an empty HitTestInfo.
		if (hitTestResult != null) {
			hti = new AbstractKWebView.HitTestInfo(hitTestResult);
		}

		return hti;
	}

	@Override
	public IKWebBackForwardList saveState(Bundle outState) {

		return new BackForwardListAdapter(webViewHolder.saveState(outState));
	}

	@Override
	public String getTitle() {

		return delegate.getTitle();
	}

	@Override
	public String getUrl() {
		return delegate.getUrl();
	}

	@Override
	public void setScrollBarStyle(int style) {
		delegate.setScrollBarStyle(style);
	}

	@Override
	public IKWebSettings getWebSettings() {

		return webViewHolder.getWebSettings();
	}

	@Override
	public float getScale() {

		return delegate.getScale();
	}

	@Override
	public void findNext(boolean forward) {
		delegate.findNext(forward);
	}

	@Override
	public String getOriginalUrl() {
		return delegate.getOriginalUrl();
	}

	@Override
	public void setBackForwardListClient(
			final IKWebBackForwardListClient client) {
		int sdk = android.os.Build.VERSION.SDK_INT;
		// Proceeds only on API 16 to 18: below Jelly Bean, or from KitKat on, it returns at once;
		// for example, SDK 17 meets neither condition and continues.
		if (Build.VERSION_CODES.JELLY_BEAN > sdk || Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			return;
		}
		try {
			// Gets the WebViewClassic object behind the current WebView through its static
			// fromWebView, then calls its setWebBackForwardListClient with the given client. Any
			// lookup or invocation failure is printed, and the client is not set.
			Class<?> clazzWebViewClassic = ReflectUtils
					.findClass("android.webkit.WebViewClassic");
			Method fromInvoke = ReflectUtils
					.findMethod(clazzWebViewClassic, "fromWebView",
							WebView.class);
			Object webViewClassic = fromInvoke.invoke(null, delegate.getWebView());
			Method client2Invoke = ReflectUtils.findMethod(clazzWebViewClassic,
					"setWebBackForwardListClient",
					ReflectUtils.findClass("android.webkit.WebBackForwardListClient"));
			client2Invoke.invoke(webViewClassic, client);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public int getProgress() {
		return delegate.getProgress();
	}

}
