/*
 * Decides which permission types a URL is granted, using its domain and a set of literal URL
 * prefixes. A static table maps each domain to one matcher. The static initializer fills that
 * table through register, which turns every prefix into an anchored regular expression and merges
 * the masks of identical prefixes. matchUrl finds the matcher for the URL's domain and has applyTo
 * OR the mask of every matching pattern into a new UrlRecord.
 */
package antivirus.privatebrowsing.persist;

import android.support.v4.util.ArrayMap;

import com.drarivik.debug.DebugLog;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Pattern;

import ks.cm.antivirus.privatebrowsing.UrlNormalizer;

public class DomainPermissionMatcher {
    /**
     * Keyed by what UrlNormalizer.getDomain returns. It must be declared above the static block,
     * because static initializers run in source order and register writes into this map.
     */
    private static ArrayMap<String, DomainPermissionMatcher> matchers = new ArrayMap<>(5);
    private String domain;
    private ArrayMap<String, PermissionPattern> patterns = new ArrayMap<>();

    DomainPermissionMatcher(final String domain) {
        super();
        this.domain = domain;
    }

    static {
        // Five prefixes, all granted GPS. Pattern.quote makes characters such as the ? in the
        // search prefix match literally.
        register(new String[] {
                "http://www.bing.com/maps/",
                "https://www.google.com.tw/maps/",
                "https://search.yahoo.com/search/?p=maps",
                "http://www.weather.gov/forecastmaps",
                "https://weather.yahoo.com/",
                }, PermissionType.GPS);
    }

    public static UrlRecord matchUrl(String url) {
        // Returns null when no matcher exists for the domain. Otherwise it returns a record with
        // allowed 1, no title or icon and mask 0, and applyTo adds masks to it. A registered
        // domain with no matching prefix therefore still yields a record, with mask 0.
        UrlRecord result = null;
        String domain = UrlNormalizer.getDomain(url);
        DomainPermissionMatcher permissionMatcher = matchers.get(domain);
        if (permissionMatcher != null) {
            result = new UrlRecord(url, null, 1, null);
            permissionMatcher.applyTo(result);
        }
        return result;
    }


    private static void register(final String[] patterns, final PermissionType type) {
        for (String pattern : patterns) {
            final String domain = UrlNormalizer.getDomain(pattern);
            DomainPermissionMatcher matcher = matchers.get(domain);
            if (matcher == null) {
                matcher = new DomainPermissionMatcher(domain);
                matchers.put(domain, matcher);
            }
            // Registered URLs are literal prefixes, not regular expressions
            pattern = "^" + Pattern.quote(pattern) + ".*?$";
            matcher.addPattern(new PermissionPattern(pattern, type));
        }
    }

    private boolean matchesDomain(final String url) {
        boolean ret = true;
        try {
            URL u = new URL(url);
            // The stored domain is compared with java.net.URL's host by exact string equality. A
            // malformed URL counts as no match, so applyTo adds nothing.
            ret = domain.equals(u.getHost());
        } catch (MalformedURLException e) {
            ret = false;
            if (DebugLog.enabled) {
                DebugLog.log("CMSPermissionMatcher", "fail to check domain:" + url);
            }
        }

        return ret;
    }

    void addPattern(PermissionPattern pattern) {
        String id = pattern.pattern;
        PermissionPattern existingPattern = patterns.get(id);
        // Identical prefixes share one entry keyed by the regex text, and their masks are ORed, so
        // a URL registered under two types grants both.
        if (existingPattern != null) {
            existingPattern.addMask(pattern.mask);
        } else {
            patterns.put(id, pattern);
        }
    }


    public boolean applyTo(UrlRecord urlRecord) {
        String url = urlRecord.getUrl();
        boolean matched = false;
        if (matchesDomain(url)) {
            // Every pattern is tested, not just the first hit, so overlapping prefixes all
            // contribute their masks.
            for (PermissionPattern pattern : patterns.values()) {
                if (pattern.matches(url)) {
                    urlRecord.mergeTypeMask(pattern.mask);
                    matched = true;
                }
            }
        }
        return matched;
    }

    @Override
    public String toString() {

        StringBuilder sb = new StringBuilder();

        sb.append("domain:").append(domain).append("[");
        boolean first = true;
        for (PermissionPattern pattern : patterns.values()) {
            if (!first) {
                sb.append(", ");
            }else{
                first = false;
            }
            sb.append(pattern);
        }
        sb.append("]");

        return sb.toString();
    }

}
