/*
 * Builds BrowserActivity with the agreement already accepted, takes its LockController from the
 * main controller, and follows the lock through three states: locked at start, open after
 * unlockIfAllowed(true), and locked again after a screen-off broadcast.
 */
package com.drarivik.browser;

import android.content.Intent;

import com.drarivik.browser.env.BrowserPrefs;
import com.drarivik.browser.screen.BrowserActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The browser starts locked, an accepted password unlocks it, and turning the screen off locks it
 * again.
 */
@RunWith(RobolectricTestRunner.class)
public class LockControllerTest {

    @Test
    public void screenOffLocksAgain() {
        BrowserPrefs.setAgreementAccepted();
        BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        LockController lock = activity.getMainController().getService(18);
        assertTrue(lock.isLocked());

        lock.unlockIfAllowed(true);
        assertFalse(lock.isLocked());

        // The broadcast is handled through the main looper, so one second of it is idled before
        // the lock state is read.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(lock.isLocked());
    }
}
