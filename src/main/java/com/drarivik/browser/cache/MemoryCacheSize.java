/*
 * Cache budget is one eighth of the per-app memory class, in megabytes, computed once and reused;
 * a memory class of 64 gives 8.
 */
package com.drarivik.browser.cache;

import android.app.ActivityManager;
import android.content.Context;

/**
 * 计算内存缓存的大小
 * 
 */
public class MemoryCacheSize {
	/**
	 * -1 marks "not yet computed"; the value is never recomputed after the first call.
	 */
	private static int cachedSize = -1;

	public static int getCacheSize( Context context ) {
		if( cachedSize == -1 ) {
			cachedSize = ((ActivityManager) context.getSystemService( Context.ACTIVITY_SERVICE ))
					.getMemoryClass() / 8 ;
		}
		return cachedSize;
	}
}
