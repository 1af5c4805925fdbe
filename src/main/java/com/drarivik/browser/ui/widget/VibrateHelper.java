/*
 * Vibrates for the given milliseconds only when the device has a vibrator and haptic feedback is
 * enabled in settings; the system Vibrator is fetched on first use and kept in a static field.
 */
package com.drarivik.browser.ui.widget;

import android.content.Context;
import android.os.Vibrator;

import com.drarivik.browser.model.impl.PrefSettingsModel;

public class VibrateHelper {
	private static Vibrator vibrator = null;
	
	private static void initVibrator(Context ctx) {
		vibrator = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
	}
	
	public static void vibrate(Context ctx, long milliseconds) {
		if(vibrator == null) {
			initVibrator(ctx);
		}
		if(vibrator.hasVibrator()) {
			if(PrefSettingsModel.getInstance().isHapticFeedbackEnabled()) {
				vibrator.vibrate(milliseconds);
			}
		}
	}
}
