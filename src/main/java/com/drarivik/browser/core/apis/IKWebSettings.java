/*
 * Per-view settings an engine applies: file and content access, JavaScript, storage paths and
 * switches, encoding, viewport and zoom, fonts, images, caching, plugins and user agent. Most
 * members are setters. Getters exist only for JavaScript state, the database path, the current and
 * default user agent, and the default text encoding name.
 */
package com.drarivik.browser.core.apis;

import android.content.Context;

public interface IKWebSettings {
	public static enum LayoutAlgorithm {

	    /**
	     * SINGLE_COLUMN is marked deprecated, so code naming it compiles with a deprecation
	     * warning.
	     */
	    NORMAL, @Deprecated SINGLE_COLUMN, NARROW_COLUMNS
	}
	public static enum PluginState {

	    ON, ON_DEMAND, OFF     
	}
	       
	public void setAllowFileAccess(boolean allow);

	public void setJavaScriptEnabled(boolean flag);

	public boolean isJavaScriptEnabled();

	public void setDatabasePath(String databasePath);

	public String getDatabasePath();

	public void setGeolocationEnabled(boolean flag);

	public void setAppCachePath(String appCachePath);

	public void setDomStorageEnabled(boolean flag);

	public void setDatabaseEnabled(boolean flag);

	public void setJavaScriptCanOpenWindowsAutomatically(boolean flag);

	/**
	 * Declared beside setDefaultTextEncodingName; only the Name variant has a getter.
	 */
	public void setDefaultTextEncoding(String encoding);

	public void setUseWideViewPort(boolean use);

	public void setLoadWithOverviewMode(boolean overview);

	public void setLayoutAlgorithm(LayoutAlgorithm l);

	public void setUserAgentString(String ua);

	public String getUserAgentString();

	public void setCacheMode(int mode);

	public void setDefaultFontSize(int size);

	public void setLoadsImagesAutomatically(boolean flag);

	public void setBlockNetworkImage(boolean flag);

	public void setMinimumFontSize(int size);

	public void setPluginState(PluginState state) ;

	/**
	 * The only member that takes a Context.
	 */
	public String getDefaultUserAgent(Context appContext);

	/**
	 * ICoreEnv declares setSavePassword and setSupportMultipleWindows as well, engine-wide rather
	 * than on one settings object.
	 */
	public void setSavePassword(boolean savePassword);

	public void setSupportZoom(boolean support);

	public void setBuiltInZoomControls(boolean enabled);

	public void setSaveFormData(boolean saveFormData);

	public void setPageCacheCapacity(int pageCacheCapacity);

	public void setTextZoom(int textZoom);

	public void setDefaultZoom(int defaultTextZoom);

	public void setNeedInitialFocus(boolean need);

	public void setAppCacheEnabled(boolean flag);

	public void setGeolocationDatabasePath(String path);

	public void setAllowFileAccessFromFileURLs(boolean flag);

	public void setSupportMultipleWindows(boolean support);

	public void setDefaultFixedFontSize(int size);

	public void setMinimumLogicalFontSize(int size);

	public void setAllowContentAccess(boolean allow);

	public void setDefaultTextEncodingName(String encoding);

	public String getDefaultTextEncodingName();

	public void setDisplayZoomControls(boolean enabled);

}
