/*
 * Implements IKWebViewClient with an empty body for every callback. Each query method gives a
 * neutral answer: shouldOverrideUrl and shouldOverrideKeyEvent return false, and interceptRequest
 * returns null. It fits wherever a client object is required but no page events need handling, and
 * a subclass can override only the callbacks it cares about.
 */
package com.drarivik.browser.core.glue;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Message;
import android.view.KeyEvent;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;

import com.drarivik.browser.core.apis.IKHttpAuthHandler;
import com.drarivik.browser.core.apis.IKWebViewClient;

public class EmptyWebViewClient implements IKWebViewClient {

	@Override
	public boolean shouldOverrideUrl(String url) {
		return false;
	}

	@Override
	public void onPageStarted(String url, Bitmap icon) {

	}

	@Override
	public void onPageFinished(String url) {

	}
	
	@Override
	public void onReceivedError(int errorCode, String description,
			String failingUrl) {

	}

	@Override
	public void onFormResubmit(Message dontResend, Message resend) {

	}

	@Override
	public void onScaleChanged(float oldScale, float newScale) {

	}

	@Override
	public void onKeyEvent(KeyEvent event) {
		
	}
	
	@Override
	public void onReceivedLoginRequest(String realm, String account, String args) {
		
	}
	
	@Override
	public void doUpdateVisitedHistory(String url, boolean isReload) {
		
	}

	@Override
	public void onReceivedSslError(SslErrorHandler handler, SslError error) {
		
	}
	
	@Override
	public void onReceivedHttpAuthRequest(IKHttpAuthHandler handler,
			String host, String realm) {
		
	}
	
	@Override
	public boolean shouldOverrideKeyEvent(KeyEvent event) {
		return false;
	}

	@Override
	public void onCreateWindow(Message dontCare, Message cssMessage) {
		
	}

	@Override
	public WebResourceResponse interceptRequest(String requestUrl) {
		// Null supplies no replacement response, so the request gets no substitute from this
		// client.
		return null;
	}

	@Override
	public void onPageCommitVisible(String url) {

	}
}
