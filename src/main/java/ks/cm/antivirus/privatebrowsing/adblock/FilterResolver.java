/*
 * Resolves the filter for a request by walking a referer chain ordered oldest first, as
 * RefererChain returns it. findFilter checks each chain entry as a DOCUMENT against its
 * predecessor and returns the first exception filter; otherwise it looks up the URL with the last
 * entry as referer. findWhitelistFilter walks the chain backward from the document and returns
 * only exception filters. The two allow checks use it with DOCUMENT and ELEMHIDE, and every lookup
 * ends in FilterLookup.findFilter.
 */
package ks.cm.antivirus.privatebrowsing.adblock;

import java.util.ArrayList;
import java.util.List;

import ks.cm.antivirus.privatebrowsing.adblocker.filter.ExceptionFilter;
import ks.cm.antivirus.privatebrowsing.adblocker.filter.Filter;

/**
 * 沿referer链查找url对应的filter
 */
public final class FilterResolver {
    
    public List<String> getUrlChain(String document) {
        return FilterLookup.getUrlChain(document);
    }

    public Filter findFilterForReferer(final String urlString, final String resourceType,
            final String referer) {
        final List<String> list = new ArrayList<String>();
        // A null referer gives an empty chain, which findFilter handles as a lookup with an empty
        // top-level URL.
        if (referer != null) {
            list.add(referer);
        }
        return findFilter(urlString, resourceType, list);
    }
    
    public Filter findFilter(final String urlString, final String resourceType,
            final List<String> urlChain) {
        Filter filter = null;
        
        if (!urlChain.isEmpty()) {
            // Look for whitelisting rule for the entire chain
            String referer = urlChain.get(0);
            // The first entry is checked against itself. Example with chain [a, b, c]: checks a
            // under a, b under a, c under b, then the request URL under c.
            for (final String ref : urlChain) {
                filter = lookupFilter(ref, "DOCUMENT", referer);
                // Non-exception filters found for chain documents are discarded; only a
                // whitelisting match stops the walk early.
                if (filter != null && filter instanceof ExceptionFilter) {
                    return filter;
                }
                referer = ref;
            }
            // If we make it to here, there's no rule, referer
            return lookupFilter(urlString, resourceType, referer);
        } else {
            // If chain is empty for reference.
            return lookupFilter(urlString, resourceType, "");
        }
    }
    
    public boolean isDocumentAllowed(final String document, final List<String> urlChain) {
        Filter filter = findWhitelistFilter(document, "DOCUMENT", urlChain);
        if (filter != null) {
            return true;
        }
        return false;
    }
    
    public Filter findWhitelistFilter(final String url, final String resourceType,
            final String referer) {
        final Filter filter = findFilterForReferer(url, resourceType, referer);
        // A blocking match is returned as null, so callers see only whitelisting.
        if (filter != null && filter instanceof ExceptionFilter) {
            return filter;
        }
        
        return null;
    }
    
    /**
     * Returns the first exception filter found. The first check pairs document with the last
     * chain entry as referer.
     */
    public Filter findWhitelistFilter(final String document, final String resourceType,
            final List<String> urlChain) {
        if (!urlChain.isEmpty()) {
            // Each further step checks the previous chain entry against the one before it
            String url = document;
            // Example with chain [a, b, c]: checks the document under c, then c under b, then b
            // under a; a itself is never checked as a URL.
            for (int i = urlChain.size() - 1; i >= 0; i--) {
                final String ref = urlChain.get(i);
                final Filter filter = findWhitelistFilter(url, resourceType, ref);
                if (filter != null) {
                    return filter;
                }
                url = ref;
            }
            return null;// Make it clear nothing to do
        } else {
            return findWhitelistFilter(document, resourceType, "");
        }
    }
    
    public boolean isElemHideAllowed(final String document, final List<String> urlChain) {
        return findWhitelistFilter(document, "ELEMHIDE", urlChain) != null;
    }
    
    public Filter lookupFilter(String u, String t, String l) {
        return FilterLookup.findFilter(u, t, l);
    }
}
