/*
 * Declares three callbacks: a ready ElementWebView, a URL with an int type, and an event code with
 * a Bundle of extras.
 */
package com.drarivik.browser.core.kandroidwebview;

import android.os.Bundle;

public interface QuickWebViewCallBack {
	public void onWebViewReady(ElementWebView view);
	
	public void onNavigationEvent(String url, int type);
	
	public void onExtraEvent(int eventCode, Bundle extras);
}
