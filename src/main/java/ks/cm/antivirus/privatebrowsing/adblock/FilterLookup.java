/*
 * Static bridge to the filter store and the default matcher. findFilter reduces both URLs to their
 * hosts and treats the request as third party unless both hosts are present and equal. It then
 * passes the full request URL, with the top-level host, to the matcher.
 */
package ks.cm.antivirus.privatebrowsing.adblock;

import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;

import ks.cm.antivirus.privatebrowsing.adblocker.filter.Filter;
import ks.cm.antivirus.privatebrowsing.adblocker.matcher.MatcherRegistry;
import ks.cm.antivirus.privatebrowsing.adblocker.cache.FilterStore;

public class FilterLookup {
    public static ArrayList<String> getUrlChain(String document) {
        return FilterStore.getInstance().findMatching(document, true);
    }
    
    public static Filter findFilter(String originalUrl, String resourceType, String topLevelUri) {
        String url = TextUtils.isEmpty(originalUrl) ? null : Uri.parse(originalUrl).getHost();
        String topLevelUrl = TextUtils.isEmpty(topLevelUri) ? null : Uri.parse(topLevelUri).getHost();
        boolean thirdParty = isThirdParty(url, topLevelUrl);

        return MatcherRegistry.getDefault().getMatcher()
                .match(originalUrl, resourceType, topLevelUrl, thirdParty, null);
    }
    
    private static boolean isThirdParty(String a, String b) {
        // Example: hosts a.com and a.com are first party; a.com and b.com, or a missing host on
        // either side, are third party.
        return TextUtils.isEmpty(a) || TextUtils.isEmpty(b) || !a.equals(b);
    }
}
