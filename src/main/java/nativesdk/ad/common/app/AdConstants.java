/*
 * Shared SDK constants: the length of a day in milliseconds, a debug flag read once from Logger
 * when the class loads, a mutable initialized flag, and an array of preference key strings.
 */
package nativesdk.ad.common.app;

import nativesdk.ad.common.common.support.Logger;

public class AdConstants {
	public static final class TimeConstants{
		/**
		 * 24*60*60*1000 = 86,400,000 is computed in int arithmetic, which fits, and is then
		 * widened to long; the field is not final, so it can be reassigned.
		 */
		public static long ONE_DAY_MILLIS = 24 * 60 * 60 * 1000; // milliseconds in one day
	}
	
	/**
	 * debug开关
	 */
	public static final boolean debugEnabled = Logger.isDebugEnabled();

	public static boolean initialized = false;

	/**
	 * The key strings name appearance settings such as colors, text sizes, bar heights and
	 * drawables.
	 */
	public static final String[] PREFERENCE_KEYS = {
		"market_style_preference", 
		"wall_background_color",
        "title_background_color", 
        "title_text_color",
        "title_text_size",
        "title_bar_height",
        "title_back_drawable",
        "table_background_color",
        "table_text_color",
        "table_text_size",
        "table_bar_height",
        "table_indicator_color",
        "dk_button_background_color",
        "dk_button_text_color",
        "install_text_background_drawable",
        "install_text_color",
        "status_color",
        "navigation_color",
        "ad_title_text_color",
        "ad_description_text_color",
        "ad_click_cover_layer_trans_background",
        "category_text_color",
        "category_text_size",
        "category_of_recommend",
        "category_of_popular",
        "category_of_like"
	};
}
