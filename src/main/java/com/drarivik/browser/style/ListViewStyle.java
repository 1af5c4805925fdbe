/*
 * Resolves list-view resource keys for modes 0 and 256 and gives the divider width in pixels.
 * Unlisted keys, including BaseStyle's 0 to 3, go to the BaseStyle table for the same mode. A key
 * that BaseStyle also lacks throws there.
 */
package com.drarivik.browser.style;

import android.content.Context;

import com.armorfly.premium.R;
import com.drarivik.browser.utils.ScreenMetrics;

public class ListViewStyle {
	public static final int ITEM_BACKGROUND = 6;
    public static final int LIST_BACKGROUND = 4;
    public static final int LIST_DIVIDER = 7;
    public static final int SLIDING_ITEM_IMAGE_RIGHT = 9;

	public static int getResource(int mode, int resId) {
		switch (mode) {
		case 0:
			return getNormalResource(resId);
		case 256:
			return getNightResource(resId);
		}
		throw new RuntimeException("ListViewStyle getResource");
	}

	/**
	 * 0.5dp converted through ScreenMetrics.dpToPx, so the pixel width scales with screen density.
	 */
	public static int getDividerWidth(Context context) {
		return ScreenMetrics.dpToPx(0.5f);
	}

	static int getNormalResource(int resId) {
		switch (resId) {
		case LIST_DIVIDER:
			return R.drawable.kui_list_divider_with_padding;
		case LIST_BACKGROUND:
			return R.drawable.address_background;
		// Key 5 has no named constant in this class. It maps to black here and to
		// R.color.home_bg_color in night mode.
		case 5:
			return R.color.black;
		case ITEM_BACKGROUND:
			return R.color.white;
		case SLIDING_ITEM_IMAGE_RIGHT:
			return R.drawable.sliding_item_img_right;
		default:
			return BaseStyle.getNormalResource(resId);
		}

	}

	static int getNightResource(int resId) {
		switch (resId) {
		// LIST_BACKGROUND returns the same drawable that BaseStyle gives for BASE_BACKGROUND_PIC
		// in each mode.
		case LIST_BACKGROUND:
			return R.drawable.address_background_private;
		case 5:
			return R.color.home_bg_color;
		case ITEM_BACKGROUND:
			return R.color.list_item_text_color_dark;
		case LIST_DIVIDER:
			return R.drawable.kui_list_divider_with_padding_dark;
		case SLIDING_ITEM_IMAGE_RIGHT:
			return R.drawable.sliding_item_img_right_dark;
		default:
			return BaseStyle.getNightResource(resId);
		}
	}
}
