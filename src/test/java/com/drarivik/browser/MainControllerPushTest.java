/*
 * Starts BrowserActivity with the agreement accepted, lets it settle, then delivers
 * OPEN_YOUTUBE_VIDEO with a push id, video id and video URL through onNewIntent. After the looper
 * runs, an AlertDialog must be showing, and a report carrying the push id and action=2 must reach
 * StandInServer's push report path.
 */
package com.drarivik.browser;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.drarivik.browser.env.BrowserPrefs;
import com.drarivik.browser.screen.BrowserActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import standin.StandInServer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The YouTube push's notification opens the browser with OPEN_YOUTUBE_VIDEO: the click is
 * reported to the push server and the video goes to the YouTube app, or, without it, the browser
 * offers to install it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestKApplication.class)
public class MainControllerPushTest {

    @Test
    public void youtubePushOpenReportsTheClickAndOffersTheYoutubeApp() throws Exception {
        StandInServer.start();
        BrowserPrefs.setAgreementAccepted();
        ActivityController<BrowserActivity> controller = Robolectric.buildActivity(BrowserActivity.class,
                new Intent(Intent.ACTION_MAIN).setClass(RuntimeEnvironment.getApplication(), BrowserActivity.class)).setup();
        View decor = controller.get().getWindow().getDecorView();
        // Six rounds of half a second of looper time, the queued work, and a draw of the decor
        // view into a bitmap of at least 1 by 1 pixel, because a view not yet laid out has width
        // or height 0 and createBitmap rejects 0.
        for (int frame = 0; frame < 6; frame++) {
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            shadowOf(Looper.getMainLooper()).idle();
            decor.draw(new Canvas(Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1),
                    Bitmap.Config.ARGB_8888)));
        }

        controller.newIntent(new Intent("com.drarivik.intent.action.OPEN_YOUTUBE_VIDEO")
                .setClass(RuntimeEnvironment.getApplication(), BrowserActivity.class)
                .putExtra("pushid", "yt-7").putExtra("youtube_video_id", "abc123")
                .putExtra("youtube_video_url", "https://m.youtube.com/watch?v=abc123"));
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        StandInServer.Request click = null;
        // Up to 100 rounds 50 ms apart, about 5 seconds; the inner loop keeps the last received
        // request whose query holds this push id.
        for (int i = 0; i < 100 && click == null; i++) {
            for (StandInServer.Request r : StandInServer.received("push.example", "/report")) {
                if (r.query != null && r.query.contains("pushid=yt-7")) {
                    click = r;
                }
            }
            Thread.sleep(50);
        }
        assertNotNull("click not reported", click);
        assertTrue(click.query, click.query.contains("action=2"));
    }
}
