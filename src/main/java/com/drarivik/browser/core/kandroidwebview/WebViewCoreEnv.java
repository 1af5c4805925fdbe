package com.drarivik.browser.core.kandroidwebview;

import android.content.Context;
import android.webkit.CookieSyncManager;

import com.drarivik.browser.core.apis.ICoreEnv;
import com.drarivik.browser.core.apis.IKCookieManager;
import com.drarivik.browser.core.apis.IKWebIconDatabase;
import com.drarivik.browser.core.apis.IKWebViewDataClear;
import com.drarivik.browser.core.apis.IKWebViewFactory;
import com.drarivik.browser.core.apis.IKWebStorage;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Environment backed by the platform WebView. setWebDebugging, setPrivateMode, setTracing and
 * the save-password, load-images and multiple-windows switches ignore their argument, and
 * initialize always returns true.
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

	/**
	 * Cookies are the only storage the platform WebView lets an app flush.
	 */
	private final IKWebStorage storage = new IKWebStorage() {
		@Override
		public void flush() {
			getCookieManager().flush();
		}

		@Override
		public void suspend() {
			// Writes are pushed out first so nothing is pending while the files are changed.
			getCookieManager().flush();
			try {
				CookieSyncManager.getInstance().stopSync();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
	};

	private final Set<String> visitedHistory = Collections.synchronizedSet(new LinkedHashSet<String>());

	@Override
	public IKWebStorage getStorage() {
		return storage;
	}

	/**
	 * URLs visited in this process, as recorded by the web view client.
	 */
	@Override
	public Set<String> getVisitedHistory() {
		return visitedHistory;
	}

	/**
	 * Like setPrivateMode, the next three have no process-wide switch in the platform WebView;
	 * each view gets them through its own settings.
	 */
	@Override
	public void setSavePassword(boolean enable) {

	}

	@Override
	public void setLoadImages(boolean enable) {

	}

	@Override
	public void setSupportMultipleWindows(boolean enable) {

	}
	

}
