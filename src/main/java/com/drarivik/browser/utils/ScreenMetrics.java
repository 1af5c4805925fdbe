/*
 * Measures and converts screen dimensions. getDisplayMetrics caches the application's
 * DisplayMetrics, taken from BrowserEngine, on first success. dpToPx, the display size getters and
 * the scale factors read that cache, while getScreenWidth, getScreenHeight, getStatusBarHeight and
 * getSystemBrightness query the given Context or Activity directly. The scale factors compare the
 * screen to a 720 by 1280 layout at density 2, and each is computed once and then kept.
 */
package com.drarivik.browser.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Window;
import android.view.WindowManager;

import com.drarivik.browser.BrowserEngine;

public class ScreenMetrics {

	private static DisplayMetrics cachedMetrics = null;
	private static Resources cachedResources = null;

	public static Float widthScale = null;
	public static Float heightScale = null;

	// units 6-10 are custom: inverse density, inverse scaled density and scaled-to-screen sizes
	private static float convertDimension(int unit, float value,
			DisplayMetrics metrics) {
		// Returns 0 for null metrics or an unlisted unit. Unit 8 scales by height and unit 10 by
		// width before converting from dp; unit 9 scales by height only.
		if (metrics != null) {
			switch (unit) {
				case TypedValue.COMPLEX_UNIT_DIP :
				case TypedValue.COMPLEX_UNIT_SP :
					return TypedValue.applyDimension(unit, value, metrics);
				case 6 :
					return value / metrics.density;
				case 7 :
					return value / metrics.scaledDensity;
				case 8 :
					float result = value * getHeightScale();
					return TypedValue.applyDimension(
							TypedValue.COMPLEX_UNIT_DIP, result, metrics);
				case 9 :
					return value * getHeightScale();
				case 10 :
					float result2 = value * getWidthScale();
					return TypedValue.applyDimension(
							TypedValue.COMPLEX_UNIT_DIP, result2, metrics);
			}
		}
		return 0;
	}

	public static int dpToPx(float dp) {
		// The cast truncates: 10.5 dp at density 1.5 is 15.75, giving 15 px; without metrics the
		// result is 0.
		return (int) convertDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				getDisplayMetrics());
	}

	public static int getStatusBarHeight(Activity activity) {
		Rect rect = new Rect();
		Window window = activity.getWindow();
				window.getDecorView()
				.getWindowVisibleDisplayFrame(rect);
		return rect.top;
		
	}

	@SuppressWarnings("deprecation")
    public static int getScreenWidth(Context context) {
		WindowManager windowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics displayMetrics = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(displayMetrics);

		return displayMetrics.widthPixels;
	}

	@SuppressWarnings("deprecation")
	public static int getScreenHeight(Context context) {
		WindowManager windowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics displayMetrics = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(displayMetrics);

		return displayMetrics.heightPixels;
	}

	public static DisplayMetrics getDisplayMetrics() {
		if (cachedMetrics != null) {
			return cachedMetrics;
		} else {
            BrowserEngine.getInstance();
            Context context = BrowserEngine.getAppContext();
            if (context != null) {
                Resources resources = context.getResources();
				if (resources != null) {
					// Caches only once a context with resources exists; until then callers get
					// null and fall back, e.g. to density 1.5 or a size of 0.
					cachedMetrics = resources.getDisplayMetrics();
                    if (cachedMetrics != null) {
						return cachedMetrics;
					}
				}
			}
		}
		return null;
	}

	public static float getDensity() {
		return getDisplayMetrics() != null
				? getDisplayMetrics().density
				: 1.5f;
	}

	public static float getWidthScale() {
		if (widthScale == null) {
			// A 1080-pixel width at density 3 gives 2160 / 2160 = 1.0; without metrics the width
			// is 0, and a scale of 0 is cached.
			widthScale = (2 * getDisplayWidth()) / (720.0f * getDensity());
		}
		return widthScale.floatValue();
	}

	public static float getHeightScale() {
		if (heightScale == null) {
			heightScale = (2 * getDisplayHeight()) / (1280.0f * getDensity());
		}
		return heightScale.floatValue();
	}

	public static int getDisplayWidth() {
		DisplayMetrics metrics = getDisplayMetrics();
		return metrics == null ? 0 : metrics.widthPixels;
	}

	public static int getDisplayHeight() {
		DisplayMetrics metrics = getDisplayMetrics();
		return metrics == null ? 0 : metrics.heightPixels;
	}

	public static int getCachedWidth() {
		// Defaults to 1280 by 720 when nothing is cached, whereas getDisplayWidth and
		// getDisplayHeight return 0.
		return !hasCachedMetrics() ? 1280 : cachedMetrics.widthPixels;
	}

	public static int getCachedHeight() {
		return !hasCachedMetrics() ? 720 : cachedMetrics.heightPixels;
	}

	public static boolean hasCachedMetrics() {
		return cachedMetrics != null;
	}

	/** The system brightness setting, 0 to 255 (255 when it cannot be read). */
	public static int getSystemBrightness(Context context) {
		return Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 255);
	}
}
