/*
 * One history entry exposing its URL, original URL, title and favicon bitmap.
 */
package com.drarivik.browser.core.apis;

import android.graphics.Bitmap;

public interface IKWebHistoryItem {
	public String getUrl();
	
	public String getOriginalUrl();
	
	public String getTitle();
	
	public Bitmap getFavicon();
}
