/*
 * A two-level cache for one fixed key. Reads try the shared memory cache first and then the shared
 * file cache. Writes go to the file cache and then to memory, and removal clears both levels.
 */
package com.drarivik.browser.home.view;

import com.drarivik.browser.home.cache.FileCacheManager;
import com.drarivik.browser.home.cache.MemoryCache;

import java.io.Serializable;

public class InformationFlowCache {

	private MemoryCache	mKMemCacheManager;

	private FileCacheManager mFileCacheManager;

	private String mKey;

	public InformationFlowCache(String key)
	{
		this.mKey = key;
		this.mKMemCacheManager = MemoryCache.getInstance();
		this.mFileCacheManager = FileCacheManager.getInstance();
	}

	/**
	 * Returns null when neither level holds the key. Because the cast is unchecked, a stored value
	 * of a different type fails only where the caller assigns the result.
	 */
	@SuppressWarnings("unchecked")
	public <T extends Serializable> T get() {
		T ret = null;
		if (mKMemCacheManager.contains(mKey))
		{
			ret = (T) mKMemCacheManager.get(mKey);
		}
		else {
			if (mFileCacheManager.contains(mKey)) {
				ret = (T)mFileCacheManager.get(mKey);

			}
		}
		return ret;
	}

	public <T extends Serializable> void put(T obj) {
		if (mFileCacheManager != null && obj != null)
		mFileCacheManager.put(mKey, obj);

		if (mKMemCacheManager != null && obj != null)
		mKMemCacheManager.put(mKey, obj);

		return;
	}

	public void remove()
	{
		if( mKMemCacheManager.contains(mKey))
			mKMemCacheManager.remove(mKey);

		if( mFileCacheManager.contains(mKey))
			mFileCacheManager.remove(mKey);
	}

}
