/*
 * Empty package-private interface implemented by FileCacheManager and MemoryCache.
 */
package com.drarivik.browser.home.cache;

interface IKCacheManager
{
}
