/*
 * Builds WebView providers from a fresh per-call WebViewConfig that carries the save state, the
 * context, one shared WebViewFactory and the two caller flags.
 */
package com.drarivik.browser.core.kandroidwebview;

import android.content.Context;

import com.drarivik.browser.core.apis.AbstractKWebView;
import com.drarivik.browser.core.apis.IKWebViewFactory;
import com.drarivik.browser.core.apis.IKWebViewProvider;
import com.drarivik.browser.core.apis.IKWebViewSaveState;

public class WebViewFactory2 implements IKWebViewFactory {

	WebViewFactory builder;

	/**
	 * Created from the first context seen and reused for every later provider, whatever context
	 * those calls pass; the null check is not synchronized.
	 */
	private WebViewFactory getOrCreateBuilder(Context context) {
		if (builder == null) {
			builder = new WebViewFactory(context);
		}
		return builder;
	}

	@Override
	public IKWebViewProvider createWebViewProvider(Context context,
			IKWebViewSaveState state, boolean isPrivateBrowsing,
			boolean isForMainFrame) {
		WebViewFactory builder = getOrCreateBuilder(context);
		AbstractKWebView.WebViewConfig config = new AbstractKWebView.WebViewConfig();
		config.setSaveState(state);
		config.setContext(context);
		config.setFullscreen(isForMainFrame);
		config.setKState(builder);
		config.setEnabled(isPrivateBrowsing);
		return new KAndroidWebViewProvider(config);
	}

}
