/*
 * Full-screen video player screen that hosts a MediaVideoPlayer and drives it through the activity
 * lifecycle. It plays the data URL of an ACTION_VIEW intent, calling finish when no URL is
 * available. It keeps the file URL and playback position across pauses and recreation. Each resume
 * marks the video as played in the PrivateAlbumContract videos provider, and each pause stores the
 * played position there, both matched on the _data column. Lifecycle and user events go to
 * PlaybackReport with numeric event codes and the video source.
 */
package com.drarivik.mediaplayer;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

import com.armorfly.premium.R;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.browser.privatealbum.provider.PrivateAlbumContract;

public class VideoPlayerActivity extends Activity
{
	/**
	 * Comes from the intent or saved state, and is also the key for provider updates and playback
	 * reports.
	 */
	private String fileUrl = null;
	/**
	 * Playback position read from the player on pause and on state save, used to seek on resumes
	 * that do not start playback.
	 */
	private int position = 0;
	/**
	 * Set in onCreate for an ACTION_VIEW launch and cleared in onPause, so only the first resume
	 * after creation calls playVideo.
	 */
	private boolean isExternalIntent = false;
	private MediaVideoPlayer player;
	/**
	 * Wall-clock millis of the latest onResume, the start point for reported play durations.
	 */
	private long lastResumeTime = 0;
	
	/**
	 * Default source value, replaced by the intent's EXTRA_VIDEO_SOURCE extra for an ACTION_VIEW
	 * launch.
	 */
	private int videoSource = 5;

	/**
	 * On KitKat and later, hides the status and navigation bars in sticky immersive mode with a
	 * stable full-screen layout; older versions keep the bars.
	 */
	private void hideSystemUi()
	{
		View decorView = getWindow().getDecorView();
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			decorView
					.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}
		
	}

	/**
	 * Skips the request when this orientation is already the requested one.
	 */
	private void setOrientation(int orientation)
	{
		if(getRequestedOrientation() != orientation)
		{
			setRequestedOrientation(orientation);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Lets the player recompute its screen size and info dialog margins for the new
		// configuration.
		if(player != null)
		{
			player.readScreenSize();
			player.updateInfoDialogMargin();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Must come before setContentView, as the framework requires for window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		View decorView = getWindow().getDecorView();
		// Hides the bars again whenever the system reports the full-screen flag cleared, for
		// example after a swipe reveals them.
		decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener()
		{
			@Override
			public void onSystemUiVisibilityChange(int visibility)
			{
				if((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0)
				{
					hideSystemUi();
				}
			}
		});
		hideSystemUi();

		setContentView(R.layout.mp_video_player_activity);

		// Saved state is read first, so an ACTION_VIEW intent below replaces the restored URL.
		restoreState(savedInstanceState);

		// check if it's external intent

		Intent intent = getIntent();
		if(intent != null)
		{
			if(Intent.ACTION_VIEW.equals(intent.getAction()))
			{
				// Keeps the data string as given, so percent escapes and plus signs stay intact.
				fileUrl = intent.getDataString();
				isExternalIntent = true;
				videoSource = intent.getIntExtra("EXTRA_VIDEO_SOURCE", 5);
			}
		}

		if(null == fileUrl)
		{
			finish();
		}

		player = (MediaVideoPlayer)findViewById(R.id.media_player);
		player.setMediaPlayerInterface(new MediaVideoPlayer.MediaPlayerInterface()
		{
			@Override
			public void onBack()
			{
				// Reports seconds since the last resume, then resets the start time: resuming at
				// 10,000 ms and going back at 75,500 ms reports 65.
				long currentReume = System.currentTimeMillis();
				int actualPlayDuration = (int)((currentReume - lastResumeTime) / 1000);
				lastResumeTime = currentReume;
				PlaybackReport.reportPlayback(VideoPlayerActivity.this, 2, actualPlayDuration, fileUrl, videoSource);
				finish();
			}

			@Override
			public void onRotate()
			{
				// Toggles between portrait and landscape; any requested value other than portrait
				// switches to portrait.
				if(getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
					setOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				else
					setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				PlaybackReport.reportPlayback(VideoPlayerActivity.this, 8, 0, fileUrl, videoSource);
			}
		});

		// Playback starts in landscape regardless of how the device is held.
		setOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		player.setActivity(this);
		player.setVideoSource(videoSource);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// KeyEvent.KEYCODE_VOLUME_DOWN or KeyEvent.KEYCODE_VOLUME_UP
		if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)
		{
			// Only reports the key press; returning super's result keeps the normal volume
			// handling.
			PlaybackReport.reportPlayback(this, 15, 0, fileUrl, videoSource);
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause()
	{
		// The position is read after pausing so onResume can seek back to it.
		player.pause(false);
		position = player.getCurrentPosition();
		// Cleared so the next resume seeks to the stored position instead of calling playVideo
		// again.
		isExternalIntent = false;

		//pause play stat
		long currentPause = System.currentTimeMillis();
		// Pauses under 200 ms after a resume are not reported; the cast applies before the
		// division, so 4,500 ms reports 4 seconds.
		long actualPlayDuration = currentPause - lastResumeTime;
		if(actualPlayDuration >= 200)
		{
			PlaybackReport.reportPlayback(this, 16, (int)actualPlayDuration / 1000, fileUrl, videoSource);
		}
		//save playedtime information
		ContentResolver resolver = getContentResolver();
		// Stores the paused position in the provider row whose _data equals fileUrl.
		ContentValues data = new ContentValues();
		data.put("video_played_time", position);
		resolver.update(PrivateAlbumContract.Videos.contentUri, data, "_data=?", new String[]{fileUrl});

		super.onPause();
	}

	private void restoreState(Bundle savedInstanceState)
	{
		if(savedInstanceState != null)
		{
			fileUrl = savedInstanceState.getString("FILE_URL");
			position = savedInstanceState.getInt("CURRENT_POSITION");
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		// Reading here as well covers state restored after onStart, before onResume seeks to
		// position.
		restoreState(savedInstanceState);

		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		lastResumeTime = System.currentTimeMillis();
		// The first resume after an ACTION_VIEW launch starts the file; later resumes seek to the
		// stored position and refresh the controls.
		if(isExternalIntent)
		{
			player.playVideo(fileUrl);
			PlaybackReport.reportPlayback(this, 1, 0, fileUrl, videoSource);
		}
		else
		{
			player.seekTo(position);
			player.refreshControls();
		}

		//remove the stored setting for this video and set played flag to 1
		String videoName = Uri.parse(fileUrl).getLastPathSegment();
		// The preference key is the URL's last path segment, for example "clip.mp4" for
		// ".../videos/clip.mp4".
		PrefSettingsModel.getInstance().removePref(videoName);
		ContentResolver resolver = getContentResolver();
		// Marks the matching provider row as played on every resume.
		ContentValues data = new ContentValues();
		data.put("is_video_played", Integer.valueOf(1));
		String where[] = {fileUrl};
		resolver.update(PrivateAlbumContract.Videos.contentUri, data, "_data=?", where);

		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState)
	{
		savedInstanceState.putString("FILE_URL", fileUrl);
		// Stores the player's live position, which onCreate or onRestoreInstanceState read back
		// through restoreState.
		savedInstanceState.putInt("CURRENT_POSITION", player.getCurrentPosition());

		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);

		// Regaining focus, for example after a dialog closes, hides the system bars again.
		if(hasFocus)
		{
			hideSystemUi();
		}
	}
}
