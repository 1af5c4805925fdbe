/*
 * Playback control strip with a play/pause button, a seek bar, elapsed and total time labels and a
 * source-switch button. Taps and seek gestures go to a MediaControlInterface set by the owner, and
 * each forwarded action is skipped while none is set. During a drag each user move seeks with
 * seeked=false and is remembered. Releasing the bar sends one final seek with seeked=true. The
 * owner pushes progress, times and play state back through the public setters.
 */
package com.drarivik.mediaplayer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.armorfly.premium.R;
import com.drarivik.browser.view.IconFontTextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class MediaControllerBar extends LinearLayout implements View.OnClickListener, SeekBar.OnSeekBarChangeListener
{
	private IconFontTextView playButton;
	private SeekBar progressBar;
	private TextView playTimeView, totalTimeView;
	private IconFontTextView switchButton;

	private View playContainer, switchContainer;

	private MediaControlInterface controlInterface;

	/**
	 * Last user-dragged progress during the current touch, or -1 when the bar has not moved since
	 * the last release.
	 */
	private int seekProgress = -1;
	/**
	 * True between onStartTrackingTouch and onStopTrackingTouch; exposed through isTracking.
	 */
	private boolean tracking = false;
	
	public MediaControllerBar(Context context)
	{
		super(context);
		initView(context);
	}

	public MediaControllerBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initView(context);
	}

	public MediaControllerBar(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		initView(context);
	}

	/**
	 * Formats milliseconds in UTC so the epoch-based Date renders as a plain duration, adding
	 * hours only from one hour up: 65,000 gives "01:05", 3,725,000 gives "1:02:05", and zero or
	 * negative gives "00:00".
	 */
	@SuppressLint("SimpleDateFormat")
	private String formatTime(long mills)
	{
		DateFormat format = new SimpleDateFormat(mills >= 3600000L ? "H:mm:ss" : "mm:ss");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		if (mills > 0)
		{
			return format.format(new Date(mills));
		}
		else
		{
			return "00:00";
		}

	}

	private void initView(Context context)
	{
		inflate(context, R.layout.mp_media_controller, this);

		playButton = (IconFontTextView)findViewById(R.id.media_controller_play);
		progressBar = (SeekBar)findViewById(R.id.media_controller_progress);
		playTimeView = (TextView)findViewById(R.id.media_controller_play_time);
		totalTimeView = (TextView)findViewById(R.id.media_controller_total_time);
		switchButton = (IconFontTextView)findViewById(R.id.media_controller_switch);

		playContainer = findViewById(R.id.media_controller_play_container);
		switchContainer = findViewById(R.id.media_controller_switch_container);

		// The buttons and their larger containers share this listener, so onClick treats each
		// button ID and its container ID the same way.
		playButton.setOnClickListener(this);
		switchButton.setOnClickListener(this);
		playContainer.setOnClickListener(this);
		switchContainer.setOnClickListener(this);

		progressBar.setOnSeekBarChangeListener(this);

		// Starts at zero progress, zero times and the play glyph until the owner supplies real
		// values.
		setProgressBar(0, 0);
		setPlayProgressTime(0, 0);
		setPlayState(false);
	}
	
	/**
	 * The total label shows duration while elapsed time and progress return to zero and the button
	 * shows play.
	 */
	public void resetProgress(int duration)
	{
		setProgressBar(0, 0);
		setPlayProgressTime(0, duration);
		setPlayState(false);
	}
	
	public boolean isTracking()
	{
		return tracking;
	}

	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
		case R.id.media_controller_play_container:
		case R.id.media_controller_play:
			// Reads the current state first, then sets the glyph to the action now available:
			// pause after starting playback, play after pausing.
			if(controlInterface != null)
			{
				if(controlInterface.isPlaying())
				{
					controlInterface.pause();
					playButton.setText(R.string.iconfont_play);
				}
				else
				{
					controlInterface.play();
					playButton.setText(R.string.iconfont_pause);
				}
			}
			break;
		case R.id.media_controller_switch_container:
		case R.id.media_controller_switch:
			if(controlInterface != null)
			{
				controlInterface.switchSource();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		// Changes set in code through setProgressBar are ignored; only touches reach the control
		// interface.
		if(fromUser)
		{
			if(controlInterface != null)
			{
				seekProgress = progress;
				controlInterface.seekTo(progress, false);
			}
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar)
	{
		tracking = true;
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{
		// A touch that never moved the bar leaves seekProgress at -1, so no final seek is sent.
		if(seekProgress != -1 && controlInterface != null)
		{
			controlInterface.seekTo(seekProgress, true);
			// Resetting to -1 stops a later touch without movement from repeating this seek.
			seekProgress = -1;
		}
		tracking = false;
	}

	public void setMediaControlInterface(MediaControlInterface controlInterface)
	{
		this.controlInterface = controlInterface;
	}

	public void setPlayProgressTime(int time, int total)
	{
		playTimeView.setText(formatTime(time));
		totalTimeView.setText(formatTime(total));
	}

	public void setPlayState(boolean play)
	{
		playButton.setText(play ? R.string.iconfont_pause : R.string.iconfont_play);
	}

	/**
	 * Clamps both values into 0..100 before applying them, so 130 becomes 100 and -5 becomes 0.
	 */
	public void setProgressBar(int progress, int secondaryProgress)
	{
		if(progress < 0)
		{
			progress = 0;
		}
		if(progress > 100)
		{
			progress = 100;
		}
		
		if(secondaryProgress < 0)
		{
			secondaryProgress = 0;
		}
		if(secondaryProgress > 100)
		{
			secondaryProgress = 100;
		}
		
		progressBar.setProgress(progress);
		progressBar.setSecondaryProgress(secondaryProgress);
	}

	public interface MediaControlInterface
	{
		boolean isPlaying();

		void play();

		void pause();

		/**
		 * seeked is false for intermediate drag positions and true for the position at release.
		 */
		void seekTo(int progress, boolean seeked);

		void switchSource();
	}
}
