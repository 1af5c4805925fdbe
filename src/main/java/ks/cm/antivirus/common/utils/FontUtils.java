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

	/**
	 * Roboto families by style number: 0 regular, 1 light, 2 medium, 3 condensed, 4 thin.
	 */
	private static final String[] FAMILIES = { "sans-serif", "sans-serif-light", "sans-serif-medium",
			"sans-serif-condensed", "sans-serif-thin" };

	/**
	 * The family for fontStyle in the Typeface style textStyle (NORMAL, BOLD ...).
	 */
	public static Typeface getStyledTypeface(int fontStyle, int textStyle) {
		String family = fontStyle >= 0 && fontStyle < FAMILIES.length ? FAMILIES[fontStyle] : FAMILIES[0];
		return Typeface.create(family, textStyle);
	}

	public static Typeface getTypeface(int fontType, int textStyle) {
		return getStyledTypeface(fontType, textStyle);
	}

	public static Typeface getTypeface(int fontType) {
		return getStyledTypeface(fontType, Typeface.NORMAL);
	}

	/**
	 * A font file in assets/fonts.
	 */
	public static Typeface getTypefaceByName(Context context, String name) {
		return loadTypeface(context, name);
	}
}
