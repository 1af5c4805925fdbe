/*
 * Opens VideoPlayerActivity on a registered 60-second video with the wizard count already stored,
 * lets it play for a second, then pauses it, so that only gestures change the position. swipe
 * builds a whole touch sequence and feeds it through the activity's dispatchTouchEvent. Each test
 * reads the player's size and places the finger at fractions of it. The tests then check the
 * playback position, stream volume, window brightness or control-bar visibility.
 */
package com.drarivik.mediaplayer;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.armorfly.premium.R;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.browser.privatealbum.provider.PrivateAlbumProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The player's swipes: across the screen to seek, up and down at the right edge for the volume and
 * at the left edge for the brightness, none of them while the screen is locked.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaVideoPlayerTest {
    private static final String VIDEO = "/sdcard/Movies/walk.mp4";
    /**
     * 60 s in milliseconds; the seek expectations below are fractions of it.
     */
    private static final int DURATION = 60000;
    private VideoPlayerActivity activity;
    private MediaVideoPlayer player;

    @Before
    public void setUp() {
        // The album provider is registered under its authority before the activity is built, so
        // that calls to that authority resolve.
        Robolectric.setupContentProvider(PrivateAlbumProvider.class, "com.drarivik.browser.privatealbumprovider");
        // Registers a 60 s duration with no preparation delay for the video path in Robolectric's
        // media player.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(VIDEO), new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        PrefSettingsModel.getInstance().saveVideoPlayerWizardCount(3);
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(VIDEO), "video/mp4")
                .setClass(RuntimeEnvironment.getApplication(), VideoPlayerActivity.class);
        activity = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
        // Prepared, playing, and the controls' slide-in done.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        player = (MediaVideoPlayer) activity.findViewById(R.id.media_player);
        // Paused from the control bar, so positions stay put between swipes.
        activity.findViewById(R.id.media_controller_play).performClick();
    }

    /** A finger put down at (x, y), moved by (dx, dy) in steps, and lifted. */
    private void swipe(float x, float y, float dx, float dy) {
        // All events share the down time. Moves come every 20 ms in ten equal steps and reach
        // (x+dx, y+dy) at step 10, and the up event falls at 220 ms on that same point.
        long down = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 10; step++) {
            activity.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 20, MotionEvent.ACTION_MOVE,
                    x + dx * step / 10, y + dy * step / 10, 0));
        }
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 220, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        // The 100 ms idle lets anything the gesture posted to the main looper run before the
        // caller checks the result.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    @Test
    public void swipeAcrossSeeksInProportionToTheWidth() {
        int width = player.getWidth();
        int height = player.getHeight();
        int start = player.getCurrentPosition();

        // Two thirds of the width is the whole video, so a third of it is half.
        swipe(width * 0.3f, height * 0.5f, width / 3f, 0);
        int pos = player.getCurrentPosition();
        // With DURATION at 60000, a third of the width maps to 30000 ms, and the check allows 500
        // ms either way.
        assertTrue("at " + pos, Math.abs(pos - (start + DURATION / 2)) < 500);

        // Moving back by 80% of the width is more than the two thirds that span the whole video.
        // From about 30000 ms that is a move of roughly 72000 ms back, so the position is expected
        // to stop at 0 rather than go negative.
        swipe(width * 0.9f, height * 0.5f, -width * 0.8f, 0);
        assertEquals(0, player.getCurrentPosition());
    }

    @Test
    public void swipeUpAtTheRightEdgeRaisesTheVolumeAndAtTheLeftTheBrightness() {
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Volume starts at 0, so the swipe's half-range step lands exactly on max/2.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        int width = player.getWidth();
        int height = player.getHeight();

        // Half the height is the whole range.
        swipe(width * 0.9f, height * 0.7f, 0, -height / 4f);
        // Integer division: for a maximum of 15 the expected level is 7.
        assertEquals(max / 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mp_info_dialog).getVisibility());

        android.view.WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        // Brightness starts at 0.2, so the same quarter-height swipe, which covers half of the 0
        // to 1 range, should end near 0.7, within 0.02.
        lp.screenBrightness = 0.2f;
        activity.getWindow().setAttributes(lp);
        swipe(width * 0.1f, height * 0.7f, 0, -height / 4f);
        assertEquals(0.7f, activity.getWindow().getAttributes().screenBrightness, 0.02f);
    }

    @Test
    public void lockedScreenIgnoresSwipesUntilUnlocked() {
        int width = player.getWidth();
        int height = player.getHeight();
        int start = player.getCurrentPosition();
        View lock = activity.findViewById(R.id.mp_lock);

        lock.performClick();
        // 500 ms of idle lets work posted by the lock tap run before the swipe.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        swipe(width * 0.3f, height * 0.5f, width / 3f, 0);
        // The same third-of-width swipe that seeks 30 s in the first test leaves the position
        // unchanged while the screen is locked.
        assertEquals(start, player.getCurrentPosition());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.mp_media_controller_bar).getVisibility());

        // There is no idle after the second tap: the next swipe already counts.
        lock.performClick();
        swipe(width * 0.3f, height * 0.5f, width / 3f, 0);
        // Unlocked, the swipe has to move the position by more than 20000 ms, a third of DURATION.
        assertTrue(player.getCurrentPosition() > start + DURATION / 3);
    }
}
