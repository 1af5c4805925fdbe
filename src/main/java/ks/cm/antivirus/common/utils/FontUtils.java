package ks.cm.antivirus.common.utils;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Hashtable;

public class FontUtils {

	/**
	 * Roboto font family.
	 */
	public @interface RobotoFamily {
	}

	private static Hashtable<String, Typeface> typefaceCache = new Hashtable<String, Typeface>();

	/**
	 * Load {@link Typeface} from asset and store them in a cache.
	 * 
	 * @param context
	 *            Context.
	 * @param typefaceName
	 *            Font name.
	 * @return Return the specified {@link Typeface}, null if loading from the asset fails.
	 */
	public static Typeface loadTypeface(Context context, String typefaceName) {
		Typeface typeface = null;
		if (typefaceCache != null) {
			typeface = typefaceCache.get(typefaceName);
			if (typeface == null) {
				try {
					typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + typefaceName);
				} catch (Exception e) {
					// A thrown load failure returns null from here, bypassing the Typeface.DEFAULT
					// fallback below.
					return typeface;
				}
				// Only successful loads are cached, so a failed name is retried on every call.
				if (typeface != null) {
					typefaceCache.put(typefaceName, typeface);
				}
			}
		}

		if (typeface == null)
			typeface = Typeface.DEFAULT;

		return typeface;
	}
}
