package com.drarivik.browser.core.kandroidwebview;

import android.content.Context;

import com.drarivik.browser.core.apis.ICoreEnv;
import com.drarivik.browser.core.apis.IKCookieManager;
import com.drarivik.browser.core.apis.IKWebIconDatabase;
import com.drarivik.browser.core.apis.IKWebViewDataClear;
import com.drarivik.browser.core.apis.IKWebViewFactory;

/**
 * Environment backed by the platform WebView. setWebDebugging, setPrivateMode and setTracing
 * ignore their argument, and initialize always returns true.
 */
public class WebViewCoreEnv implements ICoreEnv {

	@Override
	public IKWebViewDataClear getDataClear(Context context) {
		// The context only matters on the first call. Later calls get the instance built with that
		// first context.
		return WebViewDataClearer.getInstance(context);
	}

	/**
	 * One factory per environment, shared by every provider it creates.
	 */
	private IKWebViewFactory factory = new WebViewFactory2();

	@Override
	public IKWebViewFactory getWebViewFactory() {
		return factory;
	}

	@Override
	public void setWebDebugging(boolean enabled) {

	}

	@Override
	public boolean initialize(Context context, boolean paths) {
		return true;
	}

	@Override
	public IKCookieManager getCookieManager() {
		return CookieManagerWrapper.getInstance();
	}

	@Override
	public void setPrivateMode(boolean enabled) {
		
	}

	@Override
	public IKWebIconDatabase getIconDatabase() {
		return WebIconDatabaseWrapper.getInstance();
	}
	@Override
	public void setTracing(boolean enabled){
		
	}
	

}
