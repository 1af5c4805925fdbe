/*
 * Process-wide wrapper over the platform CookieManager and CookieSyncManager, created lazily by a
 * synchronized getInstance. Construction binds the sync manager to the application, reads the
 * accept-cookies preference once, and switches cookies off only when that preference is false. A
 * construction failure is logged and leaves the managers null, so the cookie operations check them
 * and quietly do nothing, with getCookie returning an empty string. Changes are pushed to storage
 * when flush or removeExpiredCookies runs a sync.
 */
package com.drarivik.browser.core.kandroidwebview;

import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.drarivik.browser.KApplication;
import com.drarivik.browser.core.apis.IKCookieManager;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.debug.DebugLog;

class CookieManagerWrapper implements IKCookieManager {
	private CookieSyncManager syncManager;
	private CookieManager cookieManager;
	private static CookieManagerWrapper instance=null;

	private CookieManagerWrapper() {
		try {
			syncManager = CookieSyncManager
					.createInstance(KApplication.getInstance());
			cookieManager = CookieManager.getInstance();
			// The preference is read only here, so a later change to it takes effect only through
			// setAcceptCookie.
			boolean acceptCookie = PrefSettingsModel.getInstance().isAcceptCookies();
			if (!acceptCookie)
				setAcceptCookie(acceptCookie);
		} catch (Exception e) {
			DebugLog.log("KAndroidWebViewCookieManager", e.toString());
		}
	}
	public static synchronized CookieManagerWrapper getInstance() {
		if(instance==null)
			instance=new CookieManagerWrapper();
		return instance;
	}

	@Override
	public String getCookie(String url) {
		if (cookieManager != null)
			return cookieManager.getCookie(url);
		return "";
	}

	@Override
	public void removeAllCookies() {
		if (cookieManager != null)
			cookieManager.removeAllCookie();
		CookieSyncManager.getInstance().sync();
	}

	@Override
	public void setCookie(String url, String value) {
		if (cookieManager != null)
			cookieManager.setCookie(url, value);
	}

	@Override
	public void setAcceptCookie(boolean accept) {
		if (cookieManager != null)
			cookieManager.setAcceptCookie(accept);
	}

	@Override
	public void removeSessionCookies() {
		if (cookieManager != null)
			cookieManager.removeSessionCookie();
	}

	@Override
	public void flush() {
		if (syncManager != null) {
			syncManager.sync();
		}
	}

	@Override
	public void removeExpiredCookies() {
		removeExpiredCookiesWithoutSync();
		if (syncManager != null) {
			syncManager.sync();
		}
	}
	/**
	 * Lets callers drop expired cookies without forcing a sync each time.
	 */
	public void removeExpiredCookiesWithoutSync(){
		if(cookieManager!=null)
			cookieManager.removeExpiredCookie();
	}

}
