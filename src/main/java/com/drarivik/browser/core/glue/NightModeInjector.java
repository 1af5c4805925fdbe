package com.drarivik.browser.core.glue;

import android.text.TextUtils;

import com.drarivik.browser.data_manage.DataManager;
import com.drarivik.browser.data_manage.provider.night_mode.NightModeProvider;

/**
 * Injects the night-mode script that the data manager keeps (data type 13) into web pages.
 * register() reads the script again after each data update; setNightMode runs it in a page when
 * night mode is on.
 */
public class NightModeInjector {

	private static NightModeInjector instance;

	private volatile String script;

	private NightModeInjector() {
	}

	public static synchronized NightModeInjector getInstance() {
		if (instance == null) {
			instance = new NightModeInjector();
		}
		return instance;
	}

	/**
	 * Reads the stored script on the data manager's thread; nothing changes while no script file
	 * exists.
	 */
	public void register() {
		NightModeProvider provider = DataManager.getInstance().getNightModeProvider();
		if (provider == null) {
			return;
		}
		provider.queryNightMode(new NightModeProvider.QueryCallback() {
			@Override
			public void onResult(String content) {
				if (!TextUtils.isEmpty(content)) {
					script = content;
				}
			}
		});
	}

	/**
	 * current is true for the tab on screen, whose script runs at once; other tabs get it posted
	 * to the UI thread.
	 */
	public void setNightMode(KWebView view, boolean enable, boolean current) {
		String js = script;
		if (view == null || !enable || TextUtils.isEmpty(js)) {
			return;
		}
		view.executeJs(js, current);
	}
}
