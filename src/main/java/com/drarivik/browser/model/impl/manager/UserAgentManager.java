/*
 * Chooses a user agent string for pages a web view loads. applyUserAgent first asks the per-site
 * store for an agent by host; a found agent is applied with a BROWSERAPP version suffix, and when
 * none is found after an earlier site-specific change the default agent is restored. On KitKat
 * only, a fixed iPhone agent is applied for a short built-in host list. The manager is a lazily
 * created singleton.
 */
package com.drarivik.browser.model.impl.manager;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.drarivik.browser.core.glue.KWebView;
import com.drarivik.browser.env.AppEnvUtils;
import com.drarivik.browser.http.HttpManager;
import com.drarivik.browser.webdata.SiteUserAgentStore;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

public class UserAgentManager {

	private SiteUserAgentStore siteStore = null;
	private static UserAgentManager instance = null;

	private UserAgentManager() {
	}

	/**
	 * Double-checked creation; the lock object is HttpManager.class rather than this class.
	 */
	public static UserAgentManager getInstance() {
		if (instance == null) {
			synchronized (HttpManager.class) {
				if (instance == null) {
					instance = new UserAgentManager();
				}
			}
		}
		return instance;
	}

	private String extractHost(String url) {
		int start = url.indexOf("://");
		if (start >= 0) {
			String host = url.substring(start + 3);
			if (!TextUtils.isEmpty(host)) {
				int pathStart = host.indexOf('/');
				return pathStart > 0 ? host.substring(0, pathStart) : host
						.substring(0);
			}
		}
		return null;
	}

	/**
	 * The store is fetched on first use, and the method returns null if it is still unavailable. A
	 * null host from extractHost is passed on to the store.
	 */
	public String getSiteUserAgent(String url) {
		if (siteStore == null) {
			setSiteStore(SiteUserAgentStore.getInstance());
			if (siteStore == null) {
				return null;
			}
		}
		String host = null;
		try {
			URL u = new URL(url);
			host = u.getHost();
		} catch (MalformedURLException e) {
			e.printStackTrace();
			host = extractHost(url);
		}

		return siteStore.getUserAgent(host);
	}

	private static final String[] smartHosts = { "www.xvideos.com",
			"www.xnxx.com", "www.xxx.com" };

	public String getUserAgentForHost(String url, String current) {
		String host;
		try {
			URL u = new URL(url);
			host = u.getHost();
		} catch (MalformedURLException e) {
			e.printStackTrace();
			host = extractHost(url);
		}
		List<String> hostLists = Arrays.asList(smartHosts);
		if (hostLists.contains(host)) {
			return "Mozilla/5.0 (iPhone; U; CPU iPhone OS 4_3_2 like Mac OS X; zh-cn) "
					+ "AppleWebKit/533.17.9 (KHTML, like Gecko) Version/5.0.2 Mobile/8H7 Safari/6533.18.5";
		}
		return null;
	}

	public void setSiteStore(SiteUserAgentStore store) {
		siteStore = store;
	}

	/**
	 * Returns true only when it set a new agent string on the view. Nothing is done for a null
	 * view, a view not in mobile agent mode, an empty URL or a javascript: URL.
	 */
	public boolean applyUserAgent(KWebView webView, String url) {
		if (webView == null || !webView.isMobileUserAgent() || TextUtils.isEmpty(url)
				|| url.startsWith("javascript:")) {
			return false;
		}
		String userAgent = null;
		final String cur = webView.getSettings().getUserAgentString();

		userAgent = UserAgentManager.getInstance().getSiteUserAgent(url);
		if (!TextUtils.isEmpty(userAgent)) {
			// Comparing with the suffix included avoids resetting an agent the view already has.
			// Example: site agent "X" with version code 42 matches a current string of "X
			// BROWSERAPP/42".
			if ((userAgent + " BROWSERAPP/" + AppEnvUtils.getVersionCode()).equals(cur)) {
				return false;
			}
			webView.setSmartChanged(true);
		} else if (webView.getSmartChaged()) {
			webView.setSmartChanged(false);
			if (!webView.isMobileUserAgent()) {
				userAgent = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_9_3) "
						+ "AppleWebKit/537.75.14 (KHTML, like Gecko) Version/7.0.3 Safari/7046A194A";
			} else {
				userAgent = webView.getSettings().getDefaultUserAgent((Context) null);
			}
		}
		if (!TextUtils.isEmpty(userAgent)) {
			userAgent += " BROWSERAPP/" + AppEnvUtils.getVersionCode();
			webView.getSettings().setUserAgentString(userAgent);
			return true;
		}
		// Only on API 19; the host-list agent is compared and set without the BROWSERAPP suffix.
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {

			userAgent = UserAgentManager.getInstance().getUserAgentForHost(url,
					cur);
			if (!TextUtils.isEmpty(userAgent)) {
				if (userAgent.equals(cur)) {
					return false;
				}
				webView.getSettings().setUserAgentString(userAgent);
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Re-fetches the store so later lookups use the current SiteUserAgentStore instance.
	 */
	public boolean reset() {
		setSiteStore(SiteUserAgentStore.getInstance());
		return true;
	}
}
