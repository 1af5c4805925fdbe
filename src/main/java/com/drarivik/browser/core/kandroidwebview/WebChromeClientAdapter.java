/*
 * Bridges the platform WebView's chrome callbacks to an IKWebViewDataClient: most callbacks
 * forward to the client when one is set and fall back to null, false or nothing when it is absent.
 * Geolocation prompts go through a PermissionRequestManager obtained from deviceInfoLazy, which
 * answers the WebView's callback when it reaches a decision. On each received title the adapter
 * marks a profiling point and injects a script that reports DOM-ready, first-screen and page-load
 * timings. Several quota and prompt callbacks keep the platform defaults via super.
 */
package com.drarivik.browser.core.kandroidwebview;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;

import com.drarivik.browser.core.apis.IKWebViewDataClient;
import com.drarivik.browser.patchs.PatchManager;
import com.drarivik.browser.profiling.WebPageProfiler;
import com.drarivik.browser.screen.BrowserActivity;
import com.drarivik.debug.DebugLog;

import ks.cm.antivirus.privatebrowsing.deviceapi.PermissionRequestManager;
import antivirus.privatebrowsing.persist.PermissionType;
import ks.cm.antivirus.privatebrowsing.utils.Lazy;
import ks.cm.antivirus.privatebrowsing.utils.LazyInitializer;

class WebChromeClientAdapter extends WebChromeClient {

	/**
	 * Device Permission Request Code Start
	 */
	private final Lazy<PermissionRequestManager> deviceInfoLazy = new LazyInitializer<PermissionRequestManager>() {
		// Supplies the manager that geolocation prompts obtain through deviceInfoLazy.get().
		@Override
		public PermissionRequestManager create() {
			return new PermissionRequestManager();
		}
	};

	/**
	 * permission request end
	 ***/

	public WebChromeClientAdapter(IKWebViewDataClient dateClient) {
		// The client may be null; each forwarding method checks it and returns null, false or
		// nothing in its place.
		this.dataClient = dateClient;
	}

	private IKWebViewDataClient dataClient;

	private String TAG = "KAndroidWebViewChromeClient";

	@Override
	public Bitmap getDefaultVideoPoster() {
		// Null when no client is set, as is the progress view below.
		Bitmap bitmap = null;
		if (dataClient != null)
			bitmap = dataClient.getDefaultVideoPoster();
		return bitmap;
	}

	@Override
	public View getVideoLoadingProgressView() {
		View loadingProgressView = null;
		if (dataClient != null)
			loadingProgressView = dataClient.getVideoLoadingProgressView();
		return loadingProgressView;
	}

	@Override
	public void getVisitedHistory(ValueCallback<String[]> callback) {
		if (dataClient != null)
			dataClient.onFileChooserCallbackArray(callback);
	}

	@Override
	public void onCloseWindow(WebView window) {
		if (dataClient != null)
			dataClient.onCloseWindow();
	}

	@Override
	@Deprecated
	public void onConsoleMessage(String message, int lineNumber, String sourceID) {
		// The deprecated console form, the database and app-cache quota callbacks and the
		// hide-geolocation callback keep WebView's default behavior and are not forwarded.
		super.onConsoleMessage(message, lineNumber, sourceID);
	}

	@Override
	public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
		// False lets WebView treat the message as unhandled; with a client, the client's answer
		// decides.
		if (dataClient != null)
			return dataClient.onConsoleMessage(consoleMessage);
		return false;
	}

	@Override
	public boolean onCreateWindow(WebView view, boolean dialog,
			boolean userGesture, Message resultMsg) {
		// A true result commits the client to sending resultMsg with the new view; false, which is
		// also the answer when there is no client, means no window is opened.
		if (dataClient != null)
			return dataClient
					.onCreateNewWindow(view, dialog, userGesture, resultMsg);
		return false;
	}

	@Override
	public void onExceededDatabaseQuota(String url, String databaseIdentifier,
			long quota, long estimatedDatabaseSize, long totalQuota,
			WebStorage.QuotaUpdater quotaUpdater) {
		super.onExceededDatabaseQuota(url, databaseIdentifier, quota,
				estimatedDatabaseSize, totalQuota, quotaUpdater);
	}

	@Override
	public void onGeolocationPermissionsHidePrompt() {
		super.onGeolocationPermissionsHidePrompt();
	}

	@Override
	public void onGeolocationPermissionsShowPrompt(final String origin,
			final GeolocationPermissions.Callback callback) {

		// Runs whenever the manager reaches a decision, possibly later. It answers for the
		// requesting origin, and the retain flag true makes WebView remember the decision, which
		// GeolocationPermissions.clearAll in the data clearer removes.
		PermissionRequestManager.PermissionCallback permissionCallback = new PermissionRequestManager.PermissionCallback() {
			@Override
			public void onResult(boolean allow, PermissionType.PermissionSet permissions) {
				if (DebugLog.enabled) {
					DebugLog.log(TAG, "onGeolocationPermissionsShowPrompt callback:" + allow);
				}
				callback.invoke(origin, allow, true);
			}
		};
		// Requires a live BrowserActivity with a current tab. The url and title come from that tab
		// rather than from the frame that asked.
		String url = BrowserActivity.getInstance().getMainController().getTabController().getCurrentTab().getCurrentUrl();
		String title = BrowserActivity.getInstance().getMainController().getTabController().getCurrentTab().getCurrentTitle();

		if (DebugLog.enabled) {
			DebugLog.log(TAG, "onGeolocationPermissionsShowPrompt origin:" + origin + " url: " + url + " title: " + title);
		}

		PermissionRequestManager permissionRequestManager = deviceInfoLazy.get();
		// The page URL is what the stored records and the built-in allow list match; only the GPS
		// permission is requested.
		permissionRequestManager.checkPermission(origin, url, title, permissionCallback,
				new PermissionType.PermissionSet(new PermissionType[] { PermissionType.GPS }));
	}

	@Override
	public void onHideCustomView() {
		if (dataClient != null)
			dataClient.onHideCustomView();
	}

	@Override
	public boolean onJsAlert(WebView view, String url, String message,
			JsResult result) {
		// False hands the dialog to WebView's default handling; when the client returns true it
		// owns result and must confirm or cancel it. The before-unload, confirm and prompt methods
		// below follow the same rule.
		if (dataClient != null)
			return dataClient.onJsAlert(url, message, result);
		else
			return false;
	}

	@Override
	public boolean onJsBeforeUnload(WebView view, String url, String message,
			JsResult result) {
		if (dataClient != null)
			return dataClient.onJsBeforeUnload(url, message, result);
		else
			return false;
	}

	@Override
	public boolean onJsConfirm(WebView view, String url, String message,
			JsResult result) {
		if (dataClient != null)
			return dataClient.onJsConfirm(url, message, result);
		else
			return false;
	}

	@Override
	public boolean onJsPrompt(WebView view, String url, String message,
			String defaultValue, JsPromptResult result) {
		if (dataClient != null)
			return dataClient.onJsPrompt(url, message, defaultValue, result);
		else
			return false;
	}

	@Override
	public boolean onJsTimeout() {
		if (dataClient != null)
			return dataClient.isVideoFullscreen();
		return false;
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		// newProgress is WebView's load percentage, from 0 to 100.
		if (dataClient != null)
			dataClient.onProgressChanged(newProgress);
	}

	@Override
	public void onReachedMaxAppCacheSize(long requiredStorage, long quota,
			WebStorage.QuotaUpdater quotaUpdater) {
		super.onReachedMaxAppCacheSize(requiredStorage, quota, quotaUpdater);
	}

	@Override
	public void onReceivedIcon(WebView view, Bitmap icon) {
		if (dataClient != null)
			dataClient.onReceivedIcon(icon);
	}

	@Override
	public void onReceivedTitle(final WebView view, String title) {
		// The title reaches the client first; profiling and script injection then run even when
		// there is no client.
		if (dataClient != null)
			dataClient.onReceivedTitle(title);
		if (DebugLog.enabled) {
			Log.d("WebViewProfiling", "onReceivedTitle " + title);
		}

		// Timestamps the arrival of a title for the view's current URL, in wall-clock
		// milliseconds.
		WebPageProfiler.getInstance().markWhiteScreen(view.getUrl(), System.currentTimeMillis());

		// Script reporting DOM-ready, first-screen and page-load timings back to the profiling callback
		final String jsCode = "function first_screen() {" +
				"var imgs = document.getElementsByTagName('img');" +
				"var fs = +new Date;" +
				"var fsItems = [], that = this;" +
				"function getOffsetTop(elem) {var top = window.pageYOffset ? window.pageYOffset : document.documentElement.scrollTop;try {top += elem.getBoundingClientRect().top;} catch (e) {} finally {return top;}}" +
				"var loadEvent = function() {" +
				"if (this.removeEventListener) {" +
				"this.removeEventListener('load', loadEvent, false);" +
				"}" +
				"fsItems.push({" +
				"img: this," +
				"time: +new Date" +
				"});};" +
				"for (var i = 0; i < imgs.length; i++) {" +
				"(function() {" +
				"var img = imgs[i];" +
				"if (img.addEventListener) {" +
				"!img.complete && img.addEventListener('load', loadEvent, false);" +
				"} else if (img.attachEvent) {" +
				"img.attachEvent('onreadystatechange', function() {" +
				"if (img.readyState == 'complete') {" +
				"loadEvent.call(img, loadEvent);" +
				"}" +
				"});" +
				"}" +
				"})();" +
				"}" +
				"function get_max_load_time() {" +
				"var visibleHeight = document.documentElement.clientHeight;" +
				"for (var i = 0; i < fsItems.length; i++) {" +
				"var item = fsItems[i];" +
				"var img = item['img'];" +
				"var time = item['time'];" +
				"var top = getOffsetTop(img);" +
				"if (top > 0 && top < visibleHeight) {" +
				"fs = time > fs ? time : fs;" +
				"}" +
				"}" +
				"return fs;" +
				"}" +
				"window.addEventListener('load', function() {" +
				"webViewProfilingCallback.onUpdateFirstScreenTime((+new Date) - get_max_load_time());" +
				"webViewProfilingCallback.onUpdatePageLoadTime();" +
				"});" +
				"}" +
				"window.addEventListener('DOMContentLoaded', function() {" +
				"webViewProfilingCallback.onUpdateDomReadyTime();" +
				"first_screen();" +
				"});";

		// Running the script as a javascript: URL executes it in the current page. On
		// DOMContentLoaded it calls webViewProfilingCallback.onUpdateDomReadyTime, then
		// first_screen stamps a start time and records when each image that is not yet complete
		// fires load. On window load it reports now minus the latest stamp among images whose
		// document top is above 0 and below the viewport height, or minus the start stamp if there
		// are none: start 1000 ms, in-view image at 1300, load at 1500 gives 200.
		// onUpdatePageLoadTime follows. Each title callback injects the script again.
		view.loadUrl("javascript:" + jsCode);
	}

	@Override
	public void onReceivedTouchIconUrl(WebView view, String url,
			boolean precomposed) {
		if (dataClient != null)
			dataClient.onGeolocationPermissionsShowPrompt(url, precomposed);
	}

	@Override
	public void onRequestFocus(WebView view) {
		if (dataClient != null)
			dataClient.onGeolocationPermissionsHidePrompt();
	}

	@Override
	public void onShowCustomView(View view, int requestedOrientation,
			WebChromeClient.CustomViewCallback callback) {
		if (dataClient != null)
			dataClient.onShowCustomViewWithOrientation(view,
					requestedOrientation, callback);
	}

	@Override
	public void onShowCustomView(View view, CustomViewCallback callback) {
		if (dataClient != null)
			dataClient.onShowCustomView(view, callback);

		// Runs after the client whether or not one is set, with the view and callback as its
		// arguments.
		PatchManager.getInstance((Context) null).applyPatch(0, new Object[] { view,
				callback });
	}

	@Override
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public boolean onShowFileChooser(WebView webView,
			ValueCallback<Uri[]> filePathCallback,
			WebChromeClient.FileChooserParams fileChooserParams) {

		// With no client, false leaves the chooser to WebView's default handling; true means
		// filePathCallback will be answered by the data client, which now owns it.
		if (dataClient == null)
			return false;
		dataClient.onShowFileChooser(filePathCallback, fileChooserParams);

		return true;
	}

	/**
	 * Delegates to the three-argument form with a null capture, so both forms reach the client by
	 * one path.
	 */
	public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
		openFileChooser(uploadMsg, acceptType, null);
	}

	@Override
	public void openFileChooser(ValueCallback<Uri> uploadMsg,
			String acceptType, String capture) {
		if (dataClient != null)
			dataClient.openFileChooser(uploadMsg, acceptType, capture);
	}

}
