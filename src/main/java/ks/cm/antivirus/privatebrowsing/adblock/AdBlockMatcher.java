/*
 * Decides whether a request is blocked by asking FilterResolver for the filter that matches a URL,
 * its resource type and its referer chain. A non-exception filter means block, and that match is
 * reported with the MD5 of the filter text and the first chain entry. An exception filter, or no
 * filter, means allow. It also answers whether a document or element hiding is whitelisted, and
 * returns cosmetic entries only when neither whitelist applies.
 */
package ks.cm.antivirus.privatebrowsing.adblock;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import com.drarivik.browser.stats.AdBlockMatchStats;
import com.drarivik.debug.DebugLog;

import ks.cm.antivirus.pkgutil.Md5Util;
import ks.cm.antivirus.privatebrowsing.adblocker.filter.ExceptionFilter;
import ks.cm.antivirus.privatebrowsing.adblocker.filter.Filter;

public final class AdBlockMatcher {
    private static final String tag = AdBlockMatcher.class.getSimpleName();
    public static ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    private final FilterResolver filterResolver = new FilterResolver();
    
    public boolean matchFilter(final String urlString, final String resourceType,
            final List<String> urlChain) {
        final Filter filter = filterResolver.findFilter(urlString, resourceType, urlChain);
        if (filter == null) {
            return false;
        }
        
        // Without a referer chain, filters containing "||" are not applied
        if (urlChain.isEmpty() && filter.getText().contains("||")) {
            return false;
        }
        
        // ExceptionFilter marks a whitelist match, so only other filter kinds lead to blocking.
        boolean shouldBlock = filter instanceof ExceptionFilter == false;
        if (shouldBlock) {
            String md5 = Md5Util.hashString(filter.getText());
            String referer = "";
            if (urlChain != null && !urlChain.isEmpty()) {
                // In chains from RefererChain, index 0 holds the oldest ancestor and the last
                // entry holds the direct referer.
                referer = urlChain.get(0);
            }
            DebugLog.log(tag, "adblock matched filter= " + filter + " MD5=" + md5 + " referer=" + referer +" url= " + urlString);
            
            // Report the matched filter
            AdBlockMatchStats.reportAdBlockMatchedRule(md5, urlString, referer);
        }
        
        return shouldBlock;
    }
    
    public boolean isDocumentAllowed(final String document, final List<String> urlChain) {
        return filterResolver.isDocumentAllowed(document, urlChain);
    }
    
    public boolean isElemHideAllowed(final String document, final List<String> urlChain) {
        return filterResolver.isElemHideAllowed(document, urlChain);
    }
    
    public List<String> getCosmeticFilters(final String document, final List<String> urlChain) {
        // Returns the FilterStore matches for the document only when it is whitelisted neither as
        // DOCUMENT nor as ELEMHIDE; otherwise it returns a new empty list.
        if (!isDocumentAllowed(document, urlChain) && !isElemHideAllowed(document, urlChain)) {
            return filterResolver.getUrlChain(document);
        } else {
            return new ArrayList<String>();
        }
    }
    
}
