/*
 * Changes the lock pattern, the passcode switch and the incognito flag in PrefSettingsModel and
 * checks the answers of BrowserModeUtil's static queries after each change. setUp resets all three
 * so each test starts with no lock and incognito off.
 */
package com.drarivik.browser.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.drarivik.browser.model.impl.PrefSettingsModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The two modes the screens ask about: an app-lock password (pattern or passcode) makes files
 * private and replaces the "set a lock" offers; private browsing is the incognito setting alone.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BrowserModeUtilTest {
    private PrefSettingsModel prefs;

    @Before
    public void setUp() {
        PrefSettingsModel.init(RuntimeEnvironment.getApplication());
        prefs = PrefSettingsModel.getInstance();
        // An empty pattern must count as no pattern, as the first assertLock(false) confirms.
        prefs.saveLockPattern("");
        prefs.saveApplockUsePasscode(false);
        prefs.saveIncognitoMode(false);
    }

    /**
     * All ten lock queries must equal set; a single answer that differs fails the assertion.
     */
    private static void assertLock(boolean set) {
        boolean[] answers = {BrowserModeUtil.isAppLockEnabled(), BrowserModeUtil.isLockPasswordSet(),
                BrowserModeUtil.hasAppLockPassword(), BrowserModeUtil.isPrivateMode(), BrowserModeUtil.isVaultMode(),
                BrowserModeUtil.isLockDisabled(), BrowserModeUtil.shouldHideLock(), BrowserModeUtil.isCurrentMode(),
                BrowserModeUtil.isModeEnabled(), BrowserModeUtil.isLocked()};
        for (boolean a : answers) {
            assertTrue(a == set);
        }
    }

    @Test
    public void aPatternOrAnEnabledPasscodeSetsTheLock() {
        assertLock(false);
        // A non-empty pattern, "0123", turns all ten answers true.
        prefs.saveLockPattern("0123");
        assertLock(true);
        // Clearing the pattern leaves the passcode settings alone to decide the next checks.
        prefs.saveLockPattern("");
        prefs.savePasscode("1234");
        // A stored passcode counts only while the passcode lock is switched on.
        assertLock(false);
        prefs.saveApplockUsePasscode(true);
        assertLock(true);
    }

    @Test
    public void privateBrowsingFollowsIncognitoAloneNotTheLock() {
        // The lock is set, yet private browsing must stay off and normal mode on.
        prefs.saveLockPattern("0123");
        assertFalse(BrowserModeUtil.isPrivateBrowsingMode());
        assertTrue(BrowserModeUtil.isNormalMode());
        // With incognito on, suggestions and bookmarks are hidden and normal mode is off.
        prefs.saveIncognitoMode(true);
        assertTrue(BrowserModeUtil.isPrivateBrowsingMode());
        assertTrue(BrowserModeUtil.shouldHideSuggestions());
        assertTrue(BrowserModeUtil.hidesBookmarks());
        assertFalse(BrowserModeUtil.isNormalMode());
    }
}
