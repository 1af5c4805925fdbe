/*
 * Cookie operations: an accept toggle, get and set per URL, removal of session, expired or all
 * cookies, and flush.
 */
package com.drarivik.browser.core.apis;

public interface IKCookieManager {
	void setAcceptCookie(boolean b) ;

	void removeSessionCookies();

	void removeAllCookies();

	void removeExpiredCookies();

	void flush();

	String getCookie(String baiduUrl);

	void setCookie(String baiduUrl, String guid);
}
