/*
 * Clears the app's stored WebView data (form entries, saved credentials, HTTP cache, web storage
 * and geolocation grants) through a lazily created singleton. clearAll runs the individual steps
 * in a fixed order. The three database steps catch and print their own failures so later steps
 * still run, while failures in the web storage and geolocation steps propagate. Cache clearing is
 * posted to the UI thread and may finish after clearAll returns.
 */
package com.drarivik.browser.core.kandroidwebview;

import android.content.Context;
import android.webkit.GeolocationPermissions;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewDatabase;

import com.drarivik.browser.core.apis.IKWebViewDataClear;

import org.chromium.base.ThreadUtils;

class WebViewDataClearer implements IKWebViewDataClear {

	private WebViewDatabase webViewDatabase;
	private Context context;
	private static WebViewDataClearer instance = null;

	private WebViewDataClearer(Context context) {
		this.context = context;
		webViewDatabase = WebViewDatabase.getInstance(context);
	}

	/**
	 * The context from the first call is kept for good; contexts passed on later calls are
	 * ignored.
	 */
	public static synchronized WebViewDataClearer getInstance(Context context) {
		if (instance == null) {
			instance = new WebViewDataClearer(context);
		}
		return instance;
	}

	@Override
	public void clearFormData() {
		try {
			webViewDatabase.clearFormData();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	@Override
	public void clearHttpAuthUsernamePassword() {
		try {
			webViewDatabase.clearHttpAuthUsernamePassword();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	@Override
	public void clearUsernamePassword() {
		try {
			webViewDatabase.clearUsernamePassword();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	@Override
	public void clearDatabases() {
	}

	@Override
	public void clearCache() {
		// The HTTP cache is shared by all WebViews, so a throwaway view clears it. A WebView can
		// only be built on the UI thread.
		ThreadUtils.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					// Built from the context captured by the first getInstance and destroyed right
					// after use; the true argument also removes cached files on disk.
					WebView webView = new WebView(context);
					webView.clearCache(true);
					webView.destroy();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
	}

	@Override
	public void clearWebStorage() {
		WebStorage.getInstance().deleteAllData();
	}

	@Override
	public void clearGeolocationPermissions() {
		GeolocationPermissions.getInstance().clearAll();
	}

	@Override
	public void clearAll() {
		clearFormData();
		clearHttpAuthUsernamePassword();
		clearUsernamePassword();
		clearDatabases();
		clearCache();
		clearWebStorage();
		clearGeolocationPermissions();
	}

}
