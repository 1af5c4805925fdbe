/*
 * Favicon store: open it at a path, close it, clear all icons, and retain or release icons per
 * page URL; IconListener is empty.
 */
package com.drarivik.browser.core.apis;

public interface IKWebIconDatabase {
	public static interface IconListener {

	}
	
	public void open(String path);

	public void close();

	public void removeAllIcons();

	public void retainIconForPageUrl(String url);

	public void releaseIconForPageUrl(String url) ;

}
