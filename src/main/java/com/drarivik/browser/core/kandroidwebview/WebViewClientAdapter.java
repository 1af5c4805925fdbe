/*
 * Translates platform WebViewClient callbacks into calls on an IKWebViewClient, dropping the
 * WebView argument because the client receives only the event data. The client is required, since
 * no callback checks it for null. A few callbacks adjust the data on the way: visited-history
 * updates are filtered to valid URLs, a load error first resets the view's cache mode, HTTP auth
 * handlers are wrapped, and request interception falls back to the platform default.
 */
package com.drarivik.browser.core.kandroidwebview;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Message;
import android.view.KeyEvent;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.drarivik.browser.core.apis.IKWebViewClient;

class WebViewClientAdapter extends WebViewClient {

	public WebViewClientAdapter(IKWebViewClient client) {
		this.client = client;
	}

	private IKWebViewClient client;

	@Override
	public void doUpdateVisitedHistory(WebView view, String url,
			boolean isReload) {
		// URLs that URLUtil.isValidUrl rejects, such as an empty string, never reach the client's
		// history.
		if (URLUtil.isValidUrl(url))
			client.doUpdateVisitedHistory(url, isReload);
	}

	@Override
	public void onFormResubmission(WebView view, Message dontResend,
			Message resend) {
		client.onFormResubmit(dontResend, resend);
	}

	@Override
	public void onPageCommitVisible(WebView view, String url) {
		client.onPageCommitVisible(url);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		client.onPageFinished(url);
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		client.onPageStarted(url, favicon);
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description,
			String failingUrl) {
		// Puts the view back on LOAD_DEFAULT, so any cache-only or no-cache mode set earlier does
		// not carry into the next load.
		if (view != null && view.getSettings() != null)
			view.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		client.onReceivedError(errorCode, description, failingUrl);
	}

	@Override
	public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler,
			String host, String realm) {
		client.onReceivedHttpAuthRequest(new HttpAuthHandlerWrapper(handler),
				host, realm);
	}

	@Override
	public void onReceivedLoginRequest(WebView view, String realm,
			String account, String args) {
		client.onReceivedLoginRequest(realm, account, args);
	}

	@Override
	public void onReceivedSslError(WebView view, SslErrorHandler handler,
			SslError error) {
		client.onReceivedSslError(handler, error);
	}

	@Override
	public void onScaleChanged(WebView view, float oldScale, float newScale) {
		client.onScaleChanged(oldScale, newScale);
	}

	@Override
	@Deprecated
	public void onTooManyRedirects(WebView view, Message cancelMsg,
			Message continueMsg) {
		client.onCreateWindow(cancelMsg, continueMsg);
	}

	@Override
	public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
		client.onKeyEvent(event);
	}

	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
		// A non-null client response is served in place of the network; null defers to the
		// platform, which then loads the URL itself.
		WebResourceResponse response = client.interceptRequest(url);
		return response != null ? response : super.shouldInterceptRequest(view,
				url);
	}

	@Override
	public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
		return client.shouldOverrideKeyEvent(event);
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		return client.shouldOverrideUrl(url);
	}

}
