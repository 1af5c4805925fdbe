/*
 * Callbacks for page chrome: progress, title and icon, console output, JavaScript dialogs, file
 * choosers, fullscreen custom views, geolocation prompts, and window open and close.
 */
package com.drarivik.browser.core.apis;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Chrome-side callbacks modelled on WebChromeClient; only onCreateNewWindow still receives the
 * WebView itself.
 */
public interface IKWebViewDataClient {
	
	  void onProgressChanged(int newProgress);

	    boolean onConsoleMessage(ConsoleMessage consoleMessage);

	    View getVideoLoadingProgressView();

	    /**
	     * Three file chooser entry points differ by callback type: String[] here, a single Uri in
	     * openFileChooser, and Uri[] in onShowFileChooser.
	     */
	    void onFileChooserCallbackArray(ValueCallback<String[]> callback);

	    void onReceivedIcon(Bitmap icon);

	    void onReceivedTitle(String title);

	    void onShowCustomViewWithOrientation(View view, int requestedOrientation,
                WebChromeClient.CustomViewCallback callback);

	    void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback);


	    void onHideCustomView();

	    /**
	     * Takes a boolean where GeolocationHandler answers through a
	     * GeolocationPermissions.Callback, so no callback reaches the implementer here.
	     */
	    void onGeolocationPermissionsShowPrompt(String origin, boolean allow);

	    void onGeolocationPermissionsHidePrompt();

	    /**
	     * Each JavaScript dialog hook returns a boolean and gets a JsResult, or a JsPromptResult
	     * for prompts, to settle the dialog.
	     */
	    boolean onJsAlert(String url, String message, JsResult result);
	    boolean onJsConfirm(String url, String message, JsResult result);
	    boolean onJsBeforeUnload(String url, String message, JsResult result);
	    boolean onJsPrompt(String url, String message, String defaultValue,
                JsPromptResult result);
	    void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture);

	    void onCloseWindow();

	    boolean onCreateNewWindow(WebView web, boolean isDialog, boolean isUserGesture, Message msg);

		void onShowFileChooser(ValueCallback<Uri[]> callback,
				android.webkit.WebChromeClient.FileChooserParams fileParams);

	    boolean isVideoFullscreen();

	    Bitmap getDefaultVideoPoster();
}
