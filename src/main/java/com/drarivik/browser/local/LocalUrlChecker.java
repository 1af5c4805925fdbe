/*
 * Tests whether a URL string starts with the local scheme prefix.
 */
package com.drarivik.browser.local;

public class LocalUrlChecker {
	private static final String LOCAL_URL_PREFIX = "local://";
	
	public static boolean isLocalUrl(String url) {
		// Null returns false; the prefix match is case-sensitive.
		return url != null ? url.startsWith(LOCAL_URL_PREFIX) : false;
	}
}
