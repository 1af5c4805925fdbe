package com.drarivik.browser.view.impl;

import android.os.Bundle;

/**
 * A page that can be shown, dismissed and restored from a saved Bundle.
 */
public interface SmartInputPage {

	public void show();

	public void restoreState(Bundle data);

	public void dismiss();

	/**
	 * Notified of another page's state changes.
	 */
	static interface OnPageStateChangedListener {
		/**
		 * The page has been shown.
		 */
		public void onPageShow();

		/**
		 * The page's url has changed.
		 * 
		 * @param url
		 */
		public void onPageUrlChanged(String url);

		/**
		 * The page has been hidden.
		 */
		public void onPageHide();
	}

	/**
	 * Notified when the search engine changes.
	 */
	static interface OnEngineSearchChangeListener {
		/**
		 * The old engine is given by name and the new one by index.
		 */
		public void onSearchEngineChanged(String oldEngineName, int newEngineIndex);
	}
}
