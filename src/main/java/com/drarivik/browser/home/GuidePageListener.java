/*
 * Lets a guide page send the user home, either through a named JS-to-Java call or through a
 * directly exposed JavaScript method. Both paths end in home(), which does its tab work on the UI
 * thread.
 */
package com.drarivik.browser.home;

import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.drarivik.browser.MainController;
import com.drarivik.browser.WebTab;
import com.drarivik.browser.core.glue.IKJs2JavaHandler;
import com.drarivik.browser.entity.UrlEntity;

import org.chromium.base.ThreadUtils;

public class GuidePageListener implements IKJs2JavaHandler {

	private static final String FUNCTION_HOME = "home";

	private MainController mMainController;
	private WebTab mTab = null;

	public GuidePageListener(MainController controller, WebTab tab) {
		this.mMainController = controller;
		this.mTab = tab;
	}

	@Override
	public String handleJs2Java(Object sender, String functionName) {
		// Only the name home triggers anything, and the handler returns null for every name.
		if (!TextUtils.isEmpty(functionName) && functionName.equals(FUNCTION_HOME)) {
			home();
		}
		return null;
	}

	@JavascriptInterface
	public void home() {
		// The order matters: the home view is ensured, then a tab is opened for an empty
		// UrlEntity, then mTab is shown again.
		ThreadUtils.postOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mMainController != null && mTab != null) {
					mMainController.ensureHomeView();
					mMainController.openTabWithEntry(new UrlEntity(""), 0, 0);
					mMainController.openTab(mTab);
				}
			}
		});
	}

}
