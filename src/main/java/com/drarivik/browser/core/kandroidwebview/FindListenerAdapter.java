/*
 * Relays the platform's find-in-page results unchanged to an IKFindListener, which must be
 * non-null because each result dereferences it.
 */
package com.drarivik.browser.core.kandroidwebview;

import android.webkit.WebView;

import com.drarivik.browser.core.apis.IKFindListener;

public class FindListenerAdapter implements WebView.FindListener {

	private IKFindListener listener;

	public FindListenerAdapter(IKFindListener listener) {
		this.listener = listener;
	}

	@Override
	public void onFindResultReceived(int activeMatchOrdinal, int numberOfMatches,
			boolean isDoneCounting) {
		listener.onFindResult(activeMatchOrdinal, numberOfMatches, isDoneCounting);
	}

}
