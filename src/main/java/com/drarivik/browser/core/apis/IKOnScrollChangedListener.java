/*
 * Receives the scrolled ElementWebView with its new and old left and top offsets.
 */
package com.drarivik.browser.core.apis;

import com.drarivik.browser.core.kandroidwebview.ElementWebView;

public interface IKOnScrollChangedListener {
	public void onScrollChanged(ElementWebView eWebView, int l, int t, int oldL,
			int oldT);
}
