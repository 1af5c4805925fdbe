/*
 * Callback pair that ElementWebView calls on every registered handler when a page starts and
 * finishes loading.
 */
package com.drarivik.browser.core.kandroidwebview;

import android.graphics.Bitmap;
import android.webkit.WebView;

public interface IWebViewEventHandler {
	public void onPageStarted(WebView view, String url, Bitmap favicon);
	
	public void onPageFinished(WebView view, String url);
}
