/*
 * Page-level callbacks from an engine to the browser: load start, commit, finish and errors, SSL
 * and HTTP authentication challenges, history updates, form resubmission, window creation, request
 * interception, key events and scale changes. No method receives a view. SSL challenges use
 * Android's SslErrorHandler, while HTTP auth uses IKHttpAuthHandler.
 */
package com.drarivik.browser.core.apis;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Message;
import android.view.KeyEvent;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;

public interface IKWebViewClient {
	void onPageStarted(String url, Bitmap favicon);

	void onPageFinished(String url);

	boolean shouldOverrideUrl(String url);

	void onReceivedError(int errorCode, String description, String failingUrl);

	void onReceivedSslError(SslErrorHandler handler, SslError error);

	void onReceivedHttpAuthRequest(IKHttpAuthHandler handler, String host, String realm);

	void onKeyEvent(KeyEvent event);

	void onPageCommitVisible(String url);

	void onFormResubmit(Message dontResend, Message resend);

	void doUpdateVisitedHistory(String url, boolean isReload);
	
	WebResourceResponse interceptRequest(String url);
	
	void onReceivedLoginRequest(String realm, String account, String args);

	void onCreateWindow(Message dontResend, Message resend);

	boolean shouldOverrideKeyEvent(KeyEvent event);
	
	void onScaleChanged(float oldScale, float newScale);
	
}
