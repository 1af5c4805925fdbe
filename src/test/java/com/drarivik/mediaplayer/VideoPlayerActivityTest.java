/*
 * Every test except the first-play guide test goes through play. play stores a wizard count of 3,
 * builds and sets up the activity from a VIEW intent, and idles the main looper once. advance then
 * moves the looper clock forward so that playback time passes. setUp registers the album provider
 * and a 60 s media entry for the default path, and installs a create listener that collects every
 * MediaPlayer built during the test. Tests can therefore check the platform player separately from
 * the MediaVideoPlayer view that player finds. Tests add their own media info, or a data-source
 * exception, for any other path before playing it.
 */
package com.drarivik.mediaplayer;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.armorfly.premium.R;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.browser.privatealbum.provider.PrivateAlbumContract;
import com.drarivik.browser.privatealbum.provider.PrivateAlbumProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The built-in video player as an outside app or the download dialog's Play opens it: a VIEW
 * intent of a video. Android's media player is Robolectric's, which plays a 60 s video in step
 * with the clock.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {
    private static final String VIDEO = "/sdcard/Movies/holiday.mp4";
    /**
     * Filled by the create listener; JUnit makes a new test instance for each test, so its size
     * counts the players made in that test alone.
     */
    private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(PrivateAlbumProvider.class, "com.drarivik.browser.privatealbumprovider");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(VIDEO), new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Runs for each MediaPlayer constructed, which is how the tests reach the platform player
        // behind the view.
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                players.add(player);
            }
        });
    }

    /**
     * Targets VideoPlayerActivity explicitly; the first test instead builds a class-less intent to
     * check the manifest filter.
     */
    private static Intent viewIntent(String path) {
        return new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(path), "video/mp4")
                .setClass(RuntimeEnvironment.getApplication(), VideoPlayerActivity.class);
    }

    /** Starts the player with the gesture guide already used up, and lets it prepare. */
    private ActivityController<VideoPlayerActivity> play(String path) {
        PrefSettingsModel.getInstance().saveVideoPlayerWizardCount(3);
        ActivityController<VideoPlayerActivity> controller =
                Robolectric.buildActivity(VideoPlayerActivity.class, viewIntent(path)).setup();
        // Called with no argument, idleMainLooper runs only the tasks already due and does not
        // move the clock.
        ShadowLooper.idleMainLooper();
        return controller;
    }

    private static MediaVideoPlayer player(VideoPlayerActivity activity) {
        return (MediaVideoPlayer) activity.findViewById(R.id.media_player);
    }

    private static void advance(int ms) {
        // Moves the main looper's clock forward by ms and runs every task that falls due.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    @Test
    public void viewIntentOfAVideoOpensThePlayerAndPlaysIt() {
        Intent outside = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("file://" + VIDEO), "video/mp4");
        boolean found = false;
        // queryIntentActivities resolves against the manifest Robolectric has loaded; found
        // becomes true if any match is the player activity.
        for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(outside, 0)) {
            found |= VideoPlayerActivity.class.getName().equals(info.activityInfo.name);
        }
        assertTrue("the manifest filter takes video VIEW intents", found);

        VideoPlayerActivity activity = play(VIDEO).get();
        advance(2000);

        assertFalse(activity.isFinishing());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertTrue(player(activity).isPlaying());
        // Exactly one platform player is expected for a single play.
        assertEquals(1, players.size());
        assertTrue(players.get(0).isPlaying());
        // After 2000 ms of looper time the position must be at least 2000.
        assertTrue(player(activity).getCurrentPosition() >= 2000);
    }

    @Test
    public void playButtonPausesAndResumesThePlayer() {
        VideoPlayerActivity activity = play(VIDEO).get();
        advance(1000);
        View playButton = activity.findViewById(R.id.mp_play_button);

        playButton.performClick();
        // pausedAt is read right after the click, before any time passes, so the three-second
        // advance must leave it unchanged.
        int pausedAt = player(activity).getCurrentPosition();
        advance(3000);
        assertFalse(player(activity).isPlaying());
        assertFalse(players.get(0).isPlaying());
        assertEquals(pausedAt, player(activity).getCurrentPosition());
        assertEquals(View.VISIBLE, playButton.getVisibility());

        playButton.performClick();
        advance(1000);
        assertTrue(players.get(0).isPlaying());
        // One more second of play puts the position at least 1000 ms past pausedAt.
        assertTrue(player(activity).getCurrentPosition() >= pausedAt + 1000);
    }

    @Test
    public void leavingThePlayerKeepsThePositionInTheAlbum() {
        // A row for the same _data path, marked unplayed at time 0, gives the player's pause a
        // record to update.
        ContentValues video = new ContentValues();
        video.put("_data", VIDEO);
        video.put("is_video_played", 0);
        video.put("video_played_time", 0);
        RuntimeEnvironment.getApplication().getContentResolver().insert(PrivateAlbumContract.Videos.contentUri, video);

        ActivityController<VideoPlayerActivity> controller = play(VIDEO);
        advance(5000);
        // Only pause, not destroy, so the same controller can resume below.
        controller.pause();

        Cursor row = RuntimeEnvironment.getApplication().getContentResolver().query(PrivateAlbumContract.Videos.contentUri,
                new String[]{"video_played_time", "is_video_played"}, "_data=?", new String[]{VIDEO}, null);
        assertNotNull(row);
        assertTrue(row.moveToFirst());
        // Columns follow the projection: the played time first, the played flag second.
        int saved = row.getInt(0);
        assertEquals(1, row.getInt(1));
        row.close();
        assertTrue(saved >= 5000 && saved < 6000);

        // Back in the player, it goes on from there.
        controller.resume();
        // Runs what resume posted without moving the clock, so the position should equal the saved
        // value exactly.
        ShadowLooper.idleMainLooper();
        assertEquals(saved, player(controller.get()).getCurrentPosition());
    }

    @Test
    public void aTwoHourVideoShowsItsLengthWithHours() {
        String film = "/sdcard/Movies/film.mp4";
        // 2 * 3600000 ms is two hours, which the total-time label must show as 2:00:00.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(film), new ShadowMediaPlayer.MediaInfo(2 * 3600000, 0));

        VideoPlayerActivity activity = play(film).get();
        advance(1000);

        TextView total = (TextView) activity.findViewById(R.id.media_controller_total_time);
        assertEquals("2:00:00", total.getText().toString());
    }

    @Test
    public void rotateButtonTurnsTheScreen() {
        VideoPlayerActivity activity = play(VIDEO).get();

        // Each tap flips the requested orientation, from landscape to portrait and back again.
        activity.findViewById(R.id.media_controller_switch).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        activity.findViewById(R.id.media_controller_switch).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
    }

    @Test
    public void aVideoThatCannotBeOpenedShowsTheErrorDialog() {
        String broken = "/sdcard/Movies/broken.mp4";
        // Makes setDataSource throw this IOException for the broken path.
        ShadowMediaPlayer.addException(DataSource.toDataSource(broken), new IOException("unsupported"));

        VideoPlayerActivity activity = play(broken).get();
        advance(500);

        assertFalse(player(activity).isPlaying());
        // getLatestDialog gives the most recently shown dialog, or null if there is none.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
    }

    @Test
    public void gestureGuideShowsOnAFirstPlayUntilTapped() {
        // A count of 0, unlike the 3 that play stores, makes the guide due, so the activity is
        // built here directly.
        PrefSettingsModel.getInstance().saveVideoPlayerWizardCount(0);
        VideoPlayerActivity activity =
                Robolectric.buildActivity(VideoPlayerActivity.class, viewIntent(VIDEO)).setup().get();
        ShadowLooper.idleMainLooper();
        View wizard = activity.findViewById(R.id.mp_wizard);
        assertEquals(View.VISIBLE, wizard.getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.mp_media_controller_bar).getVisibility());

        wizard.performClick();
        // One second of looper time lets the tap's posted work hide the guide and bring the
        // control bar back.
        advance(1000);
        assertEquals(View.GONE, wizard.getVisibility());
        assertFalse(PrefSettingsModel.getInstance().isVideoPlayerNeedWizard());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mp_media_controller_bar).getVisibility());
    }
}
