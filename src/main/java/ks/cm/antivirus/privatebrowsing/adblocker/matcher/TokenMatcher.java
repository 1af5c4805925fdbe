package ks.cm.antivirus.privatebrowsing.adblocker.matcher;

import android.support.v4.util.ArrayMap;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import com.drarivik.debug.DebugLog;

import ks.cm.antivirus.privatebrowsing.adblocker.filter.Filter;
import ks.cm.antivirus.privatebrowsing.adblocker.filter.FilterPatterns;

/***************************************************************
 * TokenMatcher
 ***************************************************************
 * Find the first match in bucket
 ***************************************************************
 */
public class TokenMatcher implements IMatcher {


	private static final String TAG = TokenMatcher.class.getSimpleName();
	
	// maps tokens to the filters that contain the associated token
    private final ArrayMap<String, List<Filter>> tokenIndex = new ArrayMap<String, List<Filter>>(32 * 1024);
    // filter texts that are skipped when adding
    private final ArrayMap<String, String> seenRules = new ArrayMap<String, String>(32 * 1024);
    
    /**
     * Returns the first filter in the token's bucket that matches the request.
     *
     * @param token
     * @param nurl
     * @param domain
     * @param url
     * @param thirdPatry
     * @param key
     * @return the matching filter, or null if none matches
     */
    public Filter findInBucket(String token, String nurl, String domain, String url, Boolean thirdPatry, String key) {
    	List<Filter> bucket = tokenIndex.get(token);
    	if (bucket != null) {
    		for (Filter filter : bucket) {
    			if (filter.matches(nurl, domain, url, thirdPatry, key)) {
    				return filter;
    			}
    		}
    	}
    	return null;
    }
    
    public TokenMatcher (){
    	long start = System.currentTimeMillis();
    	
    	if (DebugLog.enabled) {
    		DebugLog.log(TAG, "Compile patterns spent: " + (System.currentTimeMillis() - start) + " ms");
    	}
    }
	/*
	 * (non-Javadoc)
	 * @see ks.cm.antivirus.privatebrowsing.adblocker.matcher.IMatcher#clear()
	 */
	@Override
	public void clear() {
		tokenIndex.clear();
		seenRules.clear();
	}

	/*
	 * (non-Javadoc)
	 * @see ks.cm.antivirus.privatebrowsing.adblocker.matcher.IMatcher#add(ks.cm.antivirus.privatebrowsing.adblocker.filter.Filter)
	 */
	@Override
	public void add(Filter filter) {
        if (filter != null && !seenRules.containsKey(filter.getText())) {
            String token = chooseToken(filter);
            List<Filter> list = tokenIndex.get(token);
            if (list == null) {
                list = new ArrayList<Filter>(4);
            }

            list.add(filter);
            seenRules.put(filter.getText(), token);

            tokenIndex.put(token, list);
        }
	}

	/**
	 * Choose a keyword from the given filter to use in the matcher lookup table. The token
	 * with the fewest filters already in its bucket is chosen, the longer one on ties.
	 *
	 * @param filter input filter
	 * @return the substring of the filter text that is a token, or the empty string if no appropriate
	 * token found
	 */
	public String chooseToken(Filter filter) {
		String token = "";
		String pattern = filter.getText();

		if (FilterPatterns.SKIP_PATTERN.matcher(pattern).matches()) {
			return token;
		}

		// cut the filter text at the options match
		Matcher options = FilterPatterns.OPTIONS_PATTERN.matcher(pattern);
		if (options.find()) {
			pattern = pattern.substring(0, options.start());
		}

		if (pattern.length() >= 2 && pattern.substring(0, 2).equals("@@")) {
			pattern = pattern.substring(2);
		}

		// prefer the token that appears least frequently in the token index,
		// and the longer one when the counts are equal
		Matcher tokensMatcher = MatcherRegistry.DELIMITED_TOKEN_PATTERN.matcher(pattern);
		int minCount = Integer.MAX_VALUE;
		int bestLength = 0;

		while (tokensMatcher.find()) {
			String candidate = tokensMatcher.group().substring(1);

			int candidateCount = 0;
			if (tokenIndex.containsKey(candidate)) {
				candidateCount = tokenIndex.get(candidate).size();
			}
			if (candidateCount < minCount ||
					(candidateCount == minCount && candidate.length() > bestLength)) {
				token = candidate;
				bestLength = candidate.length();
				minCount = candidateCount;
			}
		}

		return token;
	}

	/*
	 * (non-Javadoc)
	 * @see ks.cm.antivirus.privatebrowsing.adblocker.matcher.IMatcher#match(java.lang.String, java.lang.String, java.lang.String, java.lang.Boolean, java.lang.String)
	 */
	@Override
	public Filter match(String nurl, String domain, String url, Boolean thirdPatry, String sitekey) {
		String lowerNurl = nurl.toLowerCase();
		
		Matcher matcher = MatcherRegistry.TOKEN_PATTERN.matcher(lowerNurl);
		
		while (matcher.find()) {
			String token = matcher.group();
			
			if (!tokenIndex.containsKey(token)) {
				continue;
			}

			Filter matchedFilter = findInBucket(token, nurl, domain, url, thirdPatry, sitekey);
			if (matchedFilter != null) {
				return matchedFilter;
			}
		}
		
		return null;
	}
}
