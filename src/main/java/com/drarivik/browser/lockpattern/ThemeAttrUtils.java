/*
 * Looks up a theme attribute in the context's theme and returns the resource id it points to, or a
 * fallback, which is 0 for resolveAttr.
 */
package com.drarivik.browser.lockpattern;

import android.content.Context;
import android.util.TypedValue;

public class ThemeAttrUtils {

	private final static String className = ThemeAttrUtils.class.getName();

	private ThemeAttrUtils() {

	}

	public static int resolveAttr(Context context, int attr) {
		return resolveAttrOr(context, attr, 0);
	}

	public static int resolveAttrOr(Context context, int attr, int fallback) {
		TypedValue typedvalueattr = new TypedValue();
		try {
			// Passing true follows references to the final resource; any exception, such as one
			// from a null context, falls through to the fallback.
			if (context.getTheme().resolveAttribute(attr, typedvalueattr, true)) {
				return typedvalueattr.resourceId;
			}
		} catch (Exception e) {
            
		}
		return fallback;
	}

}
