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
public class DeviceUtils2Test {
    private Context context;
    private ClipboardManager cm;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    @Test
    public void aCopyFromAnotherAppIsPendingUntilTheBrowserMarksIt() {
        cm.setPrimaryClip(ClipData.newPlainText("x", "http://www.example.com/page"));
        assertFalse(DeviceUtils2.hasPendingCopy(context, DeviceUtils2.OWN_COPY_MIME));
        assertEquals("http://www.example.com/page", DeviceUtils2.getClipboardText(context));

        DeviceUtils2.notifyClipboardChanged(context);
        assertTrue(DeviceUtils2.hasPendingCopy(context, DeviceUtils2.OWN_COPY_MIME));
        assertEquals("http://www.example.com/page", DeviceUtils2.getClipboardText(context));
        assertTrue(cm.getPrimaryClipDescription().hasMimeType("text/plain"));
    }

    @Test
    public void markingTwiceLeavesTheClipAsItIs() {
        DeviceUtils2.copyToClipboard(context, "text");
        DeviceUtils2.handleClipChange(context, null, DeviceUtils2.OWN_COPY_MIME);
        ClipData once = cm.getPrimaryClip();
        DeviceUtils2.handleClipChange(context, null, DeviceUtils2.OWN_COPY_MIME);
        assertEquals(once.getDescription().getMimeTypeCount(), cm.getPrimaryClipDescription().getMimeTypeCount());
    }

    @Test
    public void clearingEmptiesTheClipboard() {
        DeviceUtils2.copyToClipboard(context, "http://a.example");
        assertFalse(DeviceUtils2.isClipboardEmpty(context));
        DeviceUtils2.clearClipboard(context);
        assertTrue(DeviceUtils2.isClipboardEmpty(context));
        assertEquals("", DeviceUtils2.getClipboardText(context));
    }
}
