/*
 * Entry point for request checks. It records each request's referer in a RefererChain, classifies
 * the request into an ad-block resource type, and asks AdBlockMatcher whether to block it given
 * the referer's chain. getRefererChain records a page URL the same way and returns
 * AdBlockMatcher's cosmetic list for that page.
 */
package ks.cm.antivirus.privatebrowsing.adblock;

import android.text.TextUtils;

import java.util.List;
import java.util.regex.Pattern;

public class ResourceBlockChecker {
    private static final Pattern jsPattern = Pattern.compile("\\.js$", Pattern.CASE_INSENSITIVE);
    private static final Pattern cssPattern = Pattern.compile("\\.css$", Pattern.CASE_INSENSITIVE);
    private static final Pattern imagePattern =
            Pattern.compile("\\.(?:gif|png|jpe?g|bmp|ico)$", Pattern.CASE_INSENSITIVE);
    private static final Pattern fontPattern =
            Pattern.compile("\\.(?:ttf|woff)$", Pattern.CASE_INSENSITIVE);
    private static final Pattern htmlPattern = Pattern.compile("\\.html?$", Pattern.CASE_INSENSITIVE);
    private final AdBlockMatcher matcher = new AdBlockMatcher();
    private final RefererChain chain = new RefererChain();
    
    public List<String> getRefererChain(String url, String referer) {
        if (referer != null) {
            chain.put(url, referer);
        }
        // The chain starts from the referer, so the page URL itself is not in it; a null referer
        // yields an empty list.
        final List<String> chainList = chain.getChain(referer);
        return matcher.getCosmeticFilters(url, chainList);
    }
    
    public boolean shouldBlock(String url, String queryId, String referer, String contentType) {
        String requestUrl = url;
        // Example: a.js with queryId v=1 becomes a.js?v=1 for recording and matching, while the
        // suffix guesses below still use url without the query.
        if (!TextUtils.isEmpty(queryId)) {
            requestUrl = url + "?" + queryId;
        }
        // A referer equal to the request would make getChain repeat the same URL up to 10 times,
        // so it is not recorded.
        if (referer != null && !referer.equals(requestUrl)) {
            chain.put(requestUrl, referer);
        }
        // We might not be able to get the content type eagerly, resort to a guess for now
        String resourceType = null;
        if (contentType != null) {
            if (contentType.contains("text/css")) {
                resourceType = "STYLESHEET";
            } else if (contentType.contains("image/*")) {
                resourceType = "IMAGE";
            } else if (contentType.contains("text/html")) {
                resourceType = "SUBDOCUMENT";
            }
        }
        
        // Suffix checks run in this order, and the $ anchor ties the extension to the very end, so
        // A.JS counts as SCRIPT while a.js.map does not.
        if (resourceType == null) {
            if (jsPattern.matcher(url).find()) {
                resourceType = "SCRIPT";
            } else if (cssPattern.matcher(url).find()) {
                resourceType = "STYLESHEET";
            } else if (imagePattern.matcher(url).find()) {
                resourceType = "IMAGE";
            } else if (fontPattern.matcher(url).find()) {
                resourceType = "FONT";
            } else if (htmlPattern.matcher(url).find()) {
                resourceType = "SUBDOCUMENT";
            }
        }
        
        // We couldn't figure out the resource type using content and url, what remains is "other"
        if (resourceType == null) {
            resourceType = "OTHER";
        }
        
        List<String> list = chain.getChain(referer);
        
        return matcher.matchFilter(requestUrl, resourceType, list);
    }

}
