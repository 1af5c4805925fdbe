/*
 * Each test starts the browser through RunningBrowser and calls the activity's download handler
 * directly, passing a URL, user agent, disposition value, MIME type and size. The prompt test
 * registers free space for the album storage folder and runs frames so the popup is laid out. It
 * then checks the buttons, confirms, and drains the queue of started services to find the request.
 * The name test relies on the Content-Disposition value alone. The video test clears the dialog's
 * static isShowing flag before checking that the handler set it.
 */
package com.drarivik.download_refactor.handler;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.armorfly.premium.R;
import com.drarivik.browser.TestKApplication;
import com.drarivik.browser.privatealbum.utils.AlbumStorage;
import com.drarivik.browser.screen.BrowserActivity;
import com.drarivik.download_refactor.Request;
import com.drarivik.download_refactor.dialog.DownloadDialogs;
import com.drarivik.toolkit.DownloadPopup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowStatFs;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A download the web view starts: files get the prompt, whose buttons show whole and whose confirm
 * hands the request to the download service; video gets the download-or-play dialog.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestKApplication.class)
public class DownloadHandlerTest {

    @Test
    public void promptConfirmSendsTheRequestToTheDownloadService() {
        com.drarivik.browser.RunningBrowser browser = com.drarivik.browser.RunningBrowser.start();
        BrowserActivity activity = browser.activity;
        // the download folder has room for the file
        ShadowStatFs.registerStats(AlbumStorage.getStorageDir(), 100000, 100000, 100000);
        DownloadHandler handler = activity.getMainController().getDownloadHandler();
        String url = "http://127.0.0.1:9/files/report.zip";
        handler.startDownload(activity, url, "TestAgent", null, "application/zip", 2048, "http://127.0.0.1:9/", false);

        DownloadPopup popup = (DownloadPopup) activity.findViewById(R.id.download_popup);
        assertEquals(View.VISIBLE, popup.getVisibility());
        // The rectangle checks below depend on the popup having been laid out after it appeared.
        browser.frames();
        // Both buttons show whole within the prompt's frame.
        for (int id : new int[]{R.id.cancel_button, R.id.confirm_button}) {
            Rect shown = new Rect();
            View button = popup.findViewById(id);
            assertTrue(button.getGlobalVisibleRect(shown));
            // A button clipped by the popup's frame would have a visible rectangle shorter than
            // its own height, and getGlobalVisibleRect returns false when no part of it shows.
            assertEquals(button.getHeight(), shown.height());
        }
        popup.findViewById(R.id.confirm_button).performClick();
        // One second of main-looper time lets work posted by the click run before the started
        // services are read.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);

        ShadowApplication app = shadowOf(activity.getApplication());
        Intent started;
        Request request = null;
        // getNextStartedService removes intents from the queue oldest first. The loop drains them
        // all and keeps the Request from the download_request extra of the last one whose action
        // is START_DOWNLOAD_FILE.
        while ((started = app.getNextStartedService()) != null) {
            if ("START_DOWNLOAD_FILE".equals(started.getAction())) {
                request = started.getParcelableExtra("download_request");
            }
        }
        assertNotNull(request);
    }

    @Test
    public void promptShowsTheNameTheFileIsSavedUnder() {
        BrowserActivity activity = com.drarivik.browser.RunningBrowser.start().activity;
        // The URL path ends in "get" with a query, so the expected summary.pdf can only come from
        // the filename in the Content-Disposition value.
        activity.getMainController().getDownloadHandler().startDownload(activity,
                "http://127.0.0.1:9/files/get?id=7", "TestAgent", "attachment; filename=\"summary.pdf\"",
                "application/pdf", 2048, "http://127.0.0.1:9/", false);

        DownloadPopup popup = (DownloadPopup) activity.findViewById(R.id.download_popup);
        assertEquals("summary.pdf", ((TextView) popup.findViewById(R.id.name_text)).getText().toString());
    }

    @Test
    public void videoOffersDownloadOrPlay() {
        BrowserActivity activity = com.drarivik.browser.RunningBrowser.start().activity;
        // isShowing is a static field, so it is cleared first; otherwise a value left over from
        // before this call would satisfy the assertion.
        DownloadDialogs.MediaDownloadDialog.isShowing = false;
        activity.getMainController().getDownloadHandler().startDownload(activity,
                "http://127.0.0.1:9/clip.mp4", "TestAgent", null, "video/mp4", 4096, "", false);
        // One second of looper time lets the handler's posted work show the dialog.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertTrue(DownloadDialogs.MediaDownloadDialog.isShowing);
    }
}
