/*
 * Works on the Robolectric clipboard service, setting clips directly or through DeviceUtils, and
 * checks DeviceUtils' marking, pending check, reading and clearing. hasPendingCopy is expected to
 * be false for a clip from elsewhere and true once notifyClipboardChanged has marked it with
 * OWN_COPY_MIME.
 */
package com.drarivik.browser.utils;

import android.app.Application;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

/**
 * The clipboard rules of the URL-visit helper: a clip the browser made or handled is marked and
 * not offered back; reading keeps the text.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DeviceUtilsTest {
    private Context context;
    private ClipboardManager cm;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    @Test
    public void aCopyFromAnotherAppIsPendingUntilTheBrowserMarksIt() {
        // A plain-text clip set straight on the manager, the way another app's copy would arrive.
        cm.setPrimaryClip(ClipData.newPlainText("x", "http://www.example.com/page"));
        assertFalse(DeviceUtils.hasPendingCopy(context, DeviceUtils.OWN_COPY_MIME));
        assertEquals("http://www.example.com/page", DeviceUtils.getClipboardText(context));

        // After marking, the text must read the same and the description must still list
        // text/plain.
        DeviceUtils.notifyClipboardChanged(context);
        assertTrue(DeviceUtils.hasPendingCopy(context, DeviceUtils.OWN_COPY_MIME));
        assertEquals("http://www.example.com/page", DeviceUtils.getClipboardText(context));
        assertTrue(cm.getPrimaryClipDescription().hasMimeType("text/plain"));
    }

    @Test
    public void markingTwiceLeavesTheClipAsItIs() {
        DeviceUtils.copyToClipboard(context, "text");
        // Runs handleClipChange with a null second argument and the marker type; on a second run
        // the clip's MIME type count must stay the same.
        DeviceUtils.handleClipChange(context, null, DeviceUtils.OWN_COPY_MIME);
        ClipData once = cm.getPrimaryClip();
        DeviceUtils.handleClipChange(context, null, DeviceUtils.OWN_COPY_MIME);
        assertEquals(once.getDescription().getMimeTypeCount(), cm.getPrimaryClipDescription().getMimeTypeCount());
    }

    @Test
    public void clearingEmptiesTheClipboard() {
        // After clearing, the clipboard must count as empty and its text must read as "".
        DeviceUtils.copyToClipboard(context, "http://a.example");
        assertFalse(DeviceUtils.isClipboardEmpty(context));
        DeviceUtils.clearClipboard(context);
        assertTrue(DeviceUtils.isClipboardEmpty(context));
        assertEquals("", DeviceUtils.getClipboardText(context));
    }
}
