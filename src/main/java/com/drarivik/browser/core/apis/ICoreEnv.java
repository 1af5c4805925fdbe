/*
 * Engine-wide entry point: initialize it with a Context, flip global switches such as debugging,
 * private mode and tracing, and fetch its cookie, icon, storage, data-clear and web view factory
 * services.
 */
package com.drarivik.browser.core.apis;

import android.content.Context;

public interface ICoreEnv {
	boolean initialize(Context context, boolean flag);
	void setWebDebugging(boolean enable);
	void setPrivateMode(boolean enable);
	void setTracing(boolean enable);
	IKWebViewDataClear getDataClear(Context context);
	IKCookieManager getCookieManager();
	IKWebIconDatabase getIconDatabase();
	IKWebViewFactory getWebViewFactory();
	IKWebStorage getStorage();
	java.util.Set<String> getVisitedHistory();
	void setSavePassword(boolean enable);
	void setLoadImages(boolean enable);
	void setSupportMultipleWindows(boolean enable);
}
