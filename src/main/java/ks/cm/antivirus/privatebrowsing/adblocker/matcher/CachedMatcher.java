package ks.cm.antivirus.privatebrowsing.adblocker.matcher;

import android.support.v4.util.LruCache;

import java.util.regex.Matcher;

import ks.cm.antivirus.privatebrowsing.adblocker.filter.Filter;

/***************************************************************
 * CachedMatcher
 ***************************************************************
 * Matcher with cache
 ***************************************************************
 */
public class CachedMatcher implements IMatcher {
	private final TokenMatcher plainMatcher = new TokenMatcher();
    private final TokenMatcher exceptionMatcher = new TokenMatcher();
	private final LruCache<String, Filter> resultCache = new LruCache<String, Filter>(1000);
	
	/**
	 * Find the matching filter:
	 * try to find an exception filter, if not found then return the first plain filter
	 * 
	 * @param nurl
	 * @param domain
	 * @param url
	 * @param thirdParty
	 * @return the matching filter, or null if none matches
	 */
	public Filter findFilter(String nurl, String domain, String url, Boolean thirdParty, String key) {
		String lowerNurl = nurl.toLowerCase();
		Filter firstMatchedFilter = null;
		
		Matcher matcher = MatcherRegistry.TOKEN_PATTERN.matcher(lowerNurl);
		
		while (matcher.find()) {
			String token = matcher.group();
			
			Filter exceptionFilter = exceptionMatcher.findInBucket(token, nurl, domain, url, thirdParty, key);
			if ( exceptionFilter != null ) {
				firstMatchedFilter = exceptionFilter;
				break;
			} else if ( firstMatchedFilter == null) {
				Filter filter = plainMatcher.findInBucket(token, nurl, domain, url, thirdParty, key);
				if (filter != null) {
					firstMatchedFilter = filter;
				}
			}
		}
		// Filters without a token are kept under "", which no URL token gives, so that bucket
		// is searched too.
		if (firstMatchedFilter == null || firstMatchedFilter.getType() != 2) {
			Filter exceptionFilter = exceptionMatcher.findInBucket("", nurl, domain, url, thirdParty, key);
			if (exceptionFilter != null) {
				firstMatchedFilter = exceptionFilter;
			} else if (firstMatchedFilter == null) {
				firstMatchedFilter = plainMatcher.findInBucket("", nurl, domain, url, thirdParty, key);
			}
		}
		return firstMatchedFilter;
	}

	/*
	 * (non-Javadoc)
	 * @see ks.cm.antivirus.privatebrowsing.adblocker.matcher.IMatcher#clear()
	 */
	@Override
	public void clear() {
		plainMatcher.clear();
		exceptionMatcher.clear();
		resultCache.evictAll();
	}

	/*
	 * (non-Javadoc)
	 * @see ks.cm.antivirus.privatebrowsing.adblocker.matcher.IMatcher#add(ks.cm.antivirus.privatebrowsing.adblocker.filter.Filter)
	 */
	@Override
	public void add(Filter filter) {
		// type 2: exception filter
		if (filter.getType() == 2) {
			exceptionMatcher.add(filter);
		} else {
			plainMatcher.add(filter);
		}			
	}

	/*
	 * (non-Javadoc)
	 * @see ks.cm.antivirus.privatebrowsing.adblocker.matcher.IMatcher#match(java.lang.String, java.lang.String, java.lang.String, java.lang.Boolean, java.lang.String)
	 */
	@Override
	public Filter match(String nurl, String domain, String url, Boolean thirdPatry, String sitekey) {
		String cacheKey = nurl + " " + domain + " " + url + " " + thirdPatry + " " + sitekey;
		Filter result = resultCache.get(cacheKey);
		if (result == null) {
			result = findFilter(nurl, domain, url, thirdPatry, sitekey);
			if (result != null) {
				resultCache.put(cacheKey, result);
			}
		}
		
		return result;
	}
}
