/*
 * Loads a small hand-written rule set into the local matcher and filter store, then asks
 * ResourceBlockChecker about URLs and hosts. Request rules go into the matcher through
 * RequestFilter.parse. Element-hiding rules go into FilterStore through CosmeticFilter.create.
 * Both stores are shared instances, so the setup clears them before adding rules. The checker is
 * built last, after the rules are in.
 */
package ks.cm.antivirus.privatebrowsing.adblock;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import ks.cm.antivirus.privatebrowsing.adblocker.AdBlockUtils.RuleType;
import ks.cm.antivirus.privatebrowsing.adblocker.cache.FilterStore;
import ks.cm.antivirus.privatebrowsing.adblocker.filter.CosmeticFilter;
import ks.cm.antivirus.privatebrowsing.adblocker.filter.RequestFilter;
import ks.cm.antivirus.privatebrowsing.adblocker.matcher.IMatcher;
import ks.cm.antivirus.privatebrowsing.adblocker.matcher.MatcherRegistry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The Adblock Plus rules behind request blocking and element hiding.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourceBlockCheckerTest {
    /**
     * The page URL used as the document for most checks; its host differs from every ad host,
     * which makes those requests third-party.
     */
    private static final String PAGE = "http://news.test/";
    private ResourceBlockChecker checker;

    @Before
    public void loadRules() {
        // Both registries are set to the local rule type before their defaults are fetched, so the
        // matcher and the store come from the same source.
        MatcherRegistry.setDefaultType(RuleType.TYPE_LOCAL);
        FilterStore.setDefaultType(RuleType.TYPE_LOCAL);
        IMatcher matcher = MatcherRegistry.getDefault().getMatcher();
        matcher.clear();
        FilterStore store = FilterStore.getInstance();
        store.clear();
        for (String rule : new String[]{"||ads.example.com^", "@@||ads.example.com/allowed/",
                "||doubleclick.net^$third-party", "/banner/ads/*", "||ad.io^"}) {
            matcher.add(RequestFilter.parse(rule));
        }
        // The arguments are the rule text, its domain, an exception marker (null for a hiding
        // rule, "@" for an exception), two nulls and the selector.
        store.add(CosmeticFilter.create("example.com##.ad-banner", "example.com", null, null, null, ".ad-banner"));
        store.add(CosmeticFilter.create("example.org##.ad-banner", "example.org", null, null, null, ".ad-banner"));
        // This exception cancels the example.org hiding rule, so that site ends up with no
        // selectors.
        store.add(CosmeticFilter.create("example.org#@#.ad-banner", "example.org", "@", null, null, ".ad-banner"));
        checker = new ResourceBlockChecker();
    }

    @Test
    public void domainRuleBlocksAndExceptionRuleAllows() {
        // The || anchor with ^ matches the host and any path on it.
        assertTrue(checker.shouldBlock("http://ads.example.com/banner.js", null, PAGE, null));
        // The @@ exception rule for the /allowed/ path wins over the blocking rule on the same
        // host.
        assertFalse(checker.shouldBlock("http://ads.example.com/allowed/x.js", null, PAGE, null));
        // A request to the page's own host matches no rule.
        assertFalse(checker.shouldBlock("http://news.test/app.js", null, PAGE, null));
    }

    @Test
    public void thirdPartyOptionNeedsAnotherSite() {
        // The subdomain still matches the anchored host, and the page sits on news.test, so the
        // third-party option holds and the request is blocked.
        assertTrue(checker.shouldBlock("http://ad.doubleclick.net/x.gif", null, PAGE, null));
        // With the page on the request's own host, the request is first-party and the rule doesn't
        // apply.
        assertFalse(checker.shouldBlock("http://ad.doubleclick.net/x.gif", null, "http://ad.doubleclick.net/", null));
    }

    @Test
    public void domainOptionLimitsTheRuleToThatSite() {
        // The $domain option ties this rule to pages on news.test.
        MatcherRegistry.getDefault().getMatcher().add(RequestFilter.parse("/track.gif$domain=news.test"));
        assertTrue(checker.shouldBlock("http://cdn.test/track.gif", null, PAGE, null));
        assertFalse(checker.shouldBlock("http://cdn.test/track.gif", null, "http://other.test/", null));
        // A sitekey rule holds only on pages that carry that key.
        MatcherRegistry.getDefault().getMatcher().add(RequestFilter.parse("/beacon.gif$sitekey=abc"));
        // PAGE carries no sitekey, so the sitekey rule doesn't block.
        assertFalse(checker.shouldBlock("http://cdn.test/beacon.gif", null, PAGE, null));
    }

    @Test
    public void pathRuleMatchesInsideTheUrlAndRuleWithoutTokenIsUsed() {
        // A rule that starts with / matches anywhere in the URL, and * covers the file name.
        assertTrue(checker.shouldBlock("http://cdn.test/banner/ads/1.png", null, PAGE, null));
        assertTrue(checker.shouldBlock("http://ad.io/x.js", null, PAGE, null));
    }

    @Test
    public void elementHidingFollowsDomainsAndExceptions() {
        assertEquals(Collections.singletonList(".ad-banner"),
                checker.getRefererChain("www.example.com", "http://www.example.com/"));
        // null, not an empty list, comes back when an exception leaves a site no selectors.
        assertNull(checker.getRefererChain("example.org", "http://example.org/"));
        // A host with no hiding rules at all also gives null.
        assertNull(checker.getRefererChain("other.test", "http://other.test/"));
    }
}
