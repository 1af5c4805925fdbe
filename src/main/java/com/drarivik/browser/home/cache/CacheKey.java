/*
 * Holds one private key string, initially null, with no accessors.
 */
package com.drarivik.browser.home.cache;

public class CacheKey
{

    private String key;

    public CacheKey()
    {
         key = null;
    }
}
