/*
 * Builds an IKWebViewProvider from a Context, saved state and two private-mode flags.
 */
package com.drarivik.browser.core.apis;

import android.content.Context;

public interface IKWebViewFactory {
	
    IKWebViewProvider createWebViewProvider(Context context, IKWebViewSaveState saveState, boolean privateMode, boolean inPrivate);
}
