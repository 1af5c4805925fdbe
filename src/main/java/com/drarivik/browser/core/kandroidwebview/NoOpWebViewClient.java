/*
 * Implements IKWebViewClient with bodies that do nothing. Each void callback returns at once, both
 * should-override methods return false, and interceptRequest returns null. It never touches the
 * handlers or messages it is passed.
 */
package com.drarivik.browser.core.kandroidwebview;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Message;
import android.view.KeyEvent;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;

import com.drarivik.browser.core.apis.IKHttpAuthHandler;
import com.drarivik.browser.core.apis.IKWebViewClient;

public class NoOpWebViewClient implements IKWebViewClient
{
    @Override
	public void onPageStarted(String url, Bitmap icon)
	{
		
	}
	
    @Override
	public void onPageFinished(String url)
	{
		
	}
	
	@Override
	public void onReceivedError(int errorCode, String description,
			String failingUrl)
	{
		
	}
	
	@Override
	public void onScaleChanged(float oldScale, float newScale)
	{
		
	}
	
	@Override
	public boolean shouldOverrideUrl(String url)
	{
		return false;
	}	
	
	@Override
	public void onFormResubmit(Message dontResend, Message resend)
	{
		
	}

	@Override
	public void onReceivedSslError(SslErrorHandler handler, SslError error)
	{
		
	}

	@Override
	public void onKeyEvent(KeyEvent event)
	{
		
	}

	@Override
	public boolean shouldOverrideKeyEvent(KeyEvent event)
	{
		return false;
	}

	@Override
	public void onPageCommitVisible(String url)
	{
		
	}

	@Override
	public void onReceivedHttpAuthRequest(IKHttpAuthHandler handler,
			String host, String realm)
	{
		
	}

	@Override
	public void onCreateWindow(Message dontSend, Message resultMsg)
	{
		
	}

	@Override
	public void onReceivedLoginRequest(String realm, String account, String args)
	{
		
	}

	@Override
	public WebResourceResponse interceptRequest(String url)
	{
		// Returns null for every URL, so no response object is ever supplied.
		return null;
	}

	@Override
	public void doUpdateVisitedHistory(String url, boolean isReload) {
	}

}
