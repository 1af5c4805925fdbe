/*
 * Checks the static URL tests that decide whether a page gets the guide bridge, and that
 * showGuidePage returns false when its first two arguments are null.
 */
package com.drarivik.browser.home;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Which pages get the "guiding" bridge: the bundled welcome page and the welcome-features pages
 * of the home site, nothing else.
 */
@RunWith(RobolectricTestRunner.class)
public class GuideManagerTest {

    @Test
    public void guidePagesAreTheWelcomePages() {
        assertTrue(GuideManager.isWelcomePage("file:///android_asset/welcome.html"));
        assertTrue(GuideManager.isWelcomeFeaturesUrl("https://home.browser.example/webpage/welcomefeatures?v=2"));
        // Scheme and host match regardless of case, and the query string is ignored. The host must
        // match exactly, though, so the xhome host fails, as do an ftp scheme and another path.
        assertTrue(GuideManager.isWelcomeFeaturesUrl("HTTP://M.Home.Browser.Example/webpage/welcomefeatures"));
        assertFalse(GuideManager.isWelcomeFeaturesUrl("https://xhome.browser.example/webpage/welcomefeatures"));
        assertFalse(GuideManager.isWelcomeFeaturesUrl("ftp://home.browser.example/webpage/welcomefeatures"));
        assertFalse(GuideManager.isWelcomeFeaturesUrl("https://home.browser.example/webpage/other"));
        assertFalse(GuideManager.isWelcomeFeaturesUrl("about:blank"));
        // Even for the welcome page, null first two arguments make showGuidePage return false
        // rather than throw.
        assertFalse(GuideManager.getInstance().showGuidePage(null, null, "file:///android_asset/welcome.html"));
    }
}
