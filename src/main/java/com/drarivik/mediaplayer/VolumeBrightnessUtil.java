/*
 * Static helpers that read and set the music stream volume through AudioManager and read and set
 * the current window's brightness. The brightness methods cast the context to Activity, so they
 * need an Activity context.
 */
package com.drarivik.mediaplayer;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.provider.Settings;
import android.view.WindowManager;

public class VolumeBrightnessUtil
{
	public static int getMaxVolume(Context ctx)
	{
		AudioManager audioManager = (AudioManager)ctx.getSystemService(Context.AUDIO_SERVICE);
		return audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	}

	public static void setBrightness(Context context, float b)
	{
		WindowManager.LayoutParams lp = ((Activity)context).getWindow().getAttributes();
		lp.screenBrightness = b;
		((Activity)context).getWindow().setAttributes(lp);
	}

	public static void setVolume(Context ctx, int volume)
	{
		AudioManager audioManager = (AudioManager)ctx.getSystemService(Context.AUDIO_SERVICE);
		try
		{
			// Flags of 0 change the level without showing the system volume UI; any exception is
			// ignored and the volume stays unchanged.
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
		}
		catch(Exception e)
		{
		}
	}

	public static int getVolume(Context ctx)
	{
		AudioManager audioManager = (AudioManager)ctx.getSystemService(Context.AUDIO_SERVICE);
		return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
	}

	public static float getBrightness(Context context)
	{
		WindowManager.LayoutParams lp = ((Activity)context).getWindow().getAttributes();
		float b = lp.screenBrightness;
		// A value of -1 means the window has no override, so the system setting, stored as 0..255,
		// is scaled to 0..1: 128 gives about 0.502. A missing setting gives 0.
		if(lp.screenBrightness == -1.0f)
		{
			try
			{
				b = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS) / 255f;
			}
			catch(Settings.SettingNotFoundException e)
			{
				e.printStackTrace();
				b = 0;
			}
		}
		return b;
	}
}
