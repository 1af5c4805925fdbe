/*
 * Lazily created, process-wide wrapper that forwards each icon-database call unchanged to the
 * platform WebIconDatabase fetched once at construction.
 */
package com.drarivik.browser.core.kandroidwebview;

import android.webkit.WebIconDatabase;

import com.drarivik.browser.core.apis.IKWebIconDatabase;

class WebIconDatabaseWrapper implements IKWebIconDatabase {
	private final Object lock1 = new Object();
	private final Object lock2 = new Object();
	private WebIconDatabase iconDatabase;
	private static WebIconDatabaseWrapper instance=null;

	WebIconDatabaseWrapper() {
		iconDatabase = WebIconDatabase.getInstance();
	}

	/**
	 * Synchronized so concurrent first calls create only one shared wrapper; the package-private
	 * constructor still allows direct construction from within this package.
	 */
	public static synchronized WebIconDatabaseWrapper getInstance() {
		if(instance==null)
			instance=new WebIconDatabaseWrapper();
		return instance;
	}

	@Override
	public void open(String path) {
		iconDatabase.open(path);
	}

	@Override
	public void retainIconForPageUrl(String pageUrl) {
		iconDatabase.retainIconForPageUrl(pageUrl);
	}

	@Override
	public void close() {
		iconDatabase.close();
	}

	@Override
	public void releaseIconForPageUrl(String pageUrl) {
		iconDatabase.releaseIconForPageUrl(pageUrl);
	}

	@Override
	public void removeAllIcons() {
		iconDatabase.removeAllIcons();
	}

}
