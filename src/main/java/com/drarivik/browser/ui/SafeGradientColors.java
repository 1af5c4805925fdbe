/*
 * Reads two gradient colours from the application resources, falling back to a hard-coded colour
 * literal whenever the lookup throws.
 */
package com.drarivik.browser.ui;

import android.graphics.Color;

import com.armorfly.premium.R;
import com.drarivik.browser.KApplication;

import java.util.concurrent.ConcurrentHashMap;

public class SafeGradientColors {

	private static ConcurrentHashMap<Integer, Integer> colorCacheByInt = new ConcurrentHashMap<Integer, Integer>(2);
	private static ConcurrentHashMap<String, Integer> colorCacheByName = new ConcurrentHashMap<String, Integer>(9 * 2);

	/**
	 * Any exception from the resource lookup, including one from KApplication.getInstance(), is
	 * caught, so callers always get a colour value.
	 */
	public static int getSafeGradientCenterColor(){
		int color;
		try {
			color = KApplication.getInstance().getResources()
                    .getColor(R.color.intl_backgroud_color_safe_grad_center);
		} catch (Exception e) {
			color = Color.parseColor("#00c3ff");
		}
		return color;
	}
	
	/**
	 * Same pattern as the center colour, with its own resource and its own literal fallback.
	 */
	public static int getSafeGradientEdgeColor(){
		int color;
		try {
			color = KApplication.getInstance().getResources()
                    .getColor(R.color.intl_backgroud_color_safe_grad_edge);
		} catch (Exception e) {
			color = Color.parseColor("#2a74d6");
		}
		return color;
	}
	
}
