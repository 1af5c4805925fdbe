/*
 * Checks the one shared RedirectGuard through the calls a page load makes. prepareForLoad starts a
 * load, and onPageStarted records each URL the load starts. shouldBlock should answer true only
 * for a URL started twice in that load, or for any URL once a long chain of starts has built up.
 * onPageFinished or another prepareForLoad forgets what was recorded.
 */
package com.drarivik.browser.redirect;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A page that keeps sending the browser back to where it was is stopped. */
public class RedirectGuardTest {

    @Test
    public void aUrlStartedTwiceInOneLoadIsALoop() {
        // getInstance hands every test the same guard, so each test calls prepareForLoad first to
        // drop whatever the test before it recorded.
        RedirectGuard guard = RedirectGuard.getInstance();
        guard.prepareForLoad(null);
        guard.onPageStarted(null, "http://a.example/");
        guard.onPageStarted(null, "http://b.example/");
        // At this point a and b have each started once, which is not yet a loop.
        assertFalse(guard.shouldBlock("http://a.example/"));
        guard.onPageStarted(null, "http://a.example/");
        assertTrue(guard.shouldBlock("http://a.example/"));
        // Only the repeated URL is blocked; b, started once, still passes.
        assertFalse(guard.shouldBlock("http://b.example/"));
    }

    @Test
    public void aFinishedPageOrANewNavigationStartsAfresh() {
        RedirectGuard guard = RedirectGuard.getInstance();
        guard.prepareForLoad(null);
        guard.onPageStarted(null, "http://a.example/");
        guard.onPageStarted(null, "http://a.example/");
        guard.onPageFinished(null);
        assertFalse(guard.shouldBlock("http://a.example/"));
        guard.onPageStarted(null, "http://a.example/");
        guard.onPageStarted(null, "http://a.example/");
        guard.prepareForLoad(null);
        assertFalse(guard.shouldBlock("http://a.example/"));
    }

    @Test
    public void aLongChainOfDifferentUrlsIsStoppedToo() {
        RedirectGuard guard = RedirectGuard.getInstance();
        guard.prepareForLoad(null);
        // i runs from 0 to 10 inclusive, which is eleven starts of eleven different hosts. The URL
        // asked about next was never started, so the block comes from the chain's length alone.
        for (int i = 0; i <= 10; i++) {
            guard.onPageStarted(null, "http://hop" + i + ".example/");
        }
        assertTrue(guard.shouldBlock("http://next.example/"));
    }
}
