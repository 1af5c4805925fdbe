/*
 * Drives the app-lock gate end to end with a running browser. A passcode is stored and enabled
 * before the browser starts, and a screen-off broadcast locks it. Opening the bookmark/history
 * layout through ToolkitActivityTest.open must then start the password prompt for a result. The
 * page's window alpha shows whether it is hidden (0) or shown (1). The result delivered back to
 * the page decides whether it stays open and unlocks, or finishes.
 */
package com.drarivik.toolkit;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.armorfly.premium.R;
import com.drarivik.browser.LockController;
import com.drarivik.browser.RunningBrowser;
import com.drarivik.browser.TestKApplication;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.browser.password.AppLockCheckPasswordHostActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.concurrent.TimeUnit;

import static com.drarivik.toolkit.ToolkitActivityTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The lock gate: with the app lock on and the browser locked, a protected page (bookmarks and
 * history) hides itself and asks for the password; the right password shows it and unlocks, a
 * cancelled prompt closes the page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestKApplication.class)
public class ToolkitContentViewTest {

    @Test
    public void lockedPageAsksForThePasswordAndShowsOnlyAfterIt() {
        PrefSettingsModel.getInstance().savePasscode("1234");
        PrefSettingsModel.getInstance().saveApplockUsePasscode(true);
        RunningBrowser browser = RunningBrowser.start();
        // The lock service is fetched once and read in both rounds, so every isLocked check sees
        // the same instance's state.
        LockController lock = browser.main.getService(18);
        // the screen going off locks the browser again
        browser.activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // The broadcast is handled on the main looper; idling it for 50 ms lets the receiver run
        // before isLocked is read.
        shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
        assertTrue(lock.isLocked());

        ToolkitActivity activity = open(R.layout.bookmark_history_view);
        ShadowActivity shadow = shadowOf(activity);
        // Only the for-result queue is checked, because the page is expected to start the prompt
        // for a result rather than with a plain start.
        ShadowActivity.IntentForResult prompt = shadow.getNextStartedActivityForResult();
        assertNotNull(prompt);
        assertEquals(AppLockCheckPasswordHostActivity.class.getName(), prompt.intent.getComponent().getClassName());
        // Alpha 0 means the page's window is hidden while the prompt is up; the zero delta demands
        // the exact value.
        assertEquals(0f, activity.getWindow().getAttributes().alpha, 0f);

        // Handing RESULT_OK back as the prompt's answer is how this test passes the password
        // check; nothing is typed.
        shadow.receiveResult(prompt.intent, Activity.RESULT_OK, null);
        assertEquals(1f, activity.getWindow().getAttributes().alpha, 0f);
        assertFalse(lock.isLocked());
        // A correct answer leaves the page open, unlike the cancelled round below.
        assertFalse(activity.isFinishing());

        // locked again: cancelling the prompt closes the page
        browser.activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // The same 50 ms idle lets the second screen-off lock the browser before the next page
        // opens.
        shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
        ToolkitActivity second = open(R.layout.bookmark_history_view);
        ShadowActivity.IntentForResult again = shadowOf(second).getNextStartedActivityForResult();
        assertNotNull(again);
        // RESULT_CANCELED with no data is what a dismissed prompt returns, and the page finishing
        // is the only check for this round.
        shadowOf(second).receiveResult(again.intent, Activity.RESULT_CANCELED, null);
        assertTrue(second.isFinishing());
    }
}
