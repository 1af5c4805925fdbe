/*
 * Resolves menu-bar resource keys for modes 0 and 256 through two private tables. Unlike
 * HomeViewStyle and ListViewStyle, it has no BaseStyle fallback, so any unlisted key or mode
 * throws. Two keys depend on live state as well as mode: KMENU_NIGHT reads the main controller of
 * the BrowserActivity instance, and KMENU_INCOGNITO asks MultiWindowController. Repeated calls
 * with the same arguments can therefore return different ids, and a cached result does not reflect
 * later state changes.
 */
package com.drarivik.browser.style;

import com.armorfly.premium.R;
import com.drarivik.browser.MainController;
import com.drarivik.browser.screen.BrowserActivity;
import com.drarivik.browser.tabswitch.MultiWindowController;

public class KMenuStyle { 
	/**
	 * The keys run from 0 to 16 with no gaps, and both tables list every one of them.
	 */
	public static final int KMENU_BACKGROUND = 0;
	public static final int KMENU_MASK = 1;
	public static final int KMENU_ITEM_BACKGROUND = 2;
	public static final int KMENU_TEXT_COLOR = 3;
	public static final int KMENU_ITEM_SEPERATE = 4;
	public static final int KMENU_HISTORY = 5;
	public static final int KMENU_BOOKMAK = 6;
	public static final int KMENU_DOWNLOAD = 7;
	public static final int KMENU_NIGHT = 8;
	public static final int KMENU_SETTINGS = 9;
	public static final int KMENU_QUIT = 10;
    public static final int KMENU_GAME = 11;
    public static final int KMENU_INCOGNITO = 12;
    public static final int KMENU_HISTORY_AND_BOOKMARK = 13;
    public static final int KMENU_PHOTO = 14;
    public static final int KMENU_VIDEO = 15;
    public static final int KMENU_SECURITY_SETTING = 16;

	public static int getResource(int mode, int resId) {
		switch (mode) {
		case 0:
			return getNormalResource(resId);
		case 256:
			return getNightResource(resId);
		}

		throw new RuntimeException("KMenuStyle getResource");
	}

	private static int getNormalResource(int resId) {
		switch (resId) {
		case KMENU_ITEM_BACKGROUND:
			return R.drawable.kui_menubar_item_bg_new;
		case KMENU_BACKGROUND:
			return R.drawable.kui_menubar_bg;
		case KMENU_MASK:
			return R.color.menu_bg_mask;
		case KMENU_TEXT_COLOR:
			return R.color.vault_enable_color;
		case KMENU_ITEM_SEPERATE:
			return R.drawable.kui_menubar_item_seperate;
        // The colored drawable is chosen only when a controller exists and reports both home mode
        // and news mode. A null controller, or either check returning false, gives the gray
        // drawable. enableAdBlock holds only that combined result.
        case KMENU_NIGHT:
            MainController controller = BrowserActivity.getInstance().getMainController();
            boolean enableAdBlock = false;
            if (controller != null && controller.isHomeMode()) {
                if (controller.isNewsMode()) {  
                    enableAdBlock = true;
                }
            }
            return enableAdBlock ? R.drawable.kui_menubar_security_privacy
                    : R.drawable.kui_menubar_security_privacy_gray;
		case KMENU_HISTORY:
			return R.drawable.kui_menubar_history;
		case KMENU_BOOKMAK:
			return R.drawable.kui_menubar_bookmark;
		case KMENU_SETTINGS:
			return R.drawable.kui_menubar_setting;
		case KMENU_DOWNLOAD:
			return R.drawable.kui_menubar_download;
		case KMENU_QUIT:
			return R.drawable.kui_menubar_quit;
		case KMENU_GAME:
			return R.drawable.kui_menubar_game;
		case KMENU_INCOGNITO:
		    // The result follows MultiWindowController.isIncognito() at call time, so the icon has
		    // to be fetched again after the incognito state changes before the other drawable
		    // appears.
		    return MultiWindowController.isIncognito() ? R.drawable.kui_menubar_incognito_on : R.drawable.kui_menubar_incognito_off;
		case KMENU_HISTORY_AND_BOOKMARK:
		    return R.drawable.kui_menubar_bookmark_history;
		case KMENU_PHOTO:
		    return R.drawable.kui_menubar_photo;
        case KMENU_VIDEO:
            return R.drawable.kui_menubar_video;    
		case KMENU_SECURITY_SETTING:
            return R.drawable.kui_menubar_security_setting;
		}

		throw new RuntimeException("KMenuStyle getNormalResource");
	}

	private static int getNightResource(int resId) {
		switch (resId) {
		case KMENU_ITEM_BACKGROUND:
			return R.drawable.kui_menubar_item_bg_dark;
		case KMENU_BACKGROUND:
			return R.drawable.kui_menubar_bg_dark;
		case KMENU_MASK:
			// The mask color is the same in both modes.
			return R.color.menu_bg_mask;
		case KMENU_TEXT_COLOR:
			return R.color.menu_text_color_dark;
		case KMENU_ITEM_SEPERATE:
			return R.drawable.kui_menubar_item_seperate_dark;
		case KMENU_HISTORY:
			return R.drawable.kui_menubar_history_dark;
        // Uses the same three conditions as the normal table, choosing between the green and gray
        // _dark drawables.
        case KMENU_NIGHT:
          MainController controller = BrowserActivity.getInstance().getMainController();
          boolean enableAdBlock = false; 
          if (controller != null && controller.isHomeMode()) {
              if (controller.isNewsMode()) {
                  enableAdBlock = true;
              }
          }
          return enableAdBlock ? R.drawable.kui_menubar_security_privacy_green_dark
                 :  R.drawable.kui_menubar_security_privacy_gray_dark;
		case KMENU_BOOKMAK:
			return R.drawable.kui_menubar_bookmark_dark;
		case KMENU_SETTINGS:
			return R.drawable.kui_menubar_setting_dark;
		case KMENU_DOWNLOAD:
			return R.drawable.kui_menubar_download_dark;
		case KMENU_QUIT:
			return R.drawable.kui_menubar_quit_dark;
		case KMENU_GAME:
			return R.drawable.kui_menubar_game_dark;
		case KMENU_INCOGNITO:
		    // Only the off state has a _dark drawable; with incognito on, night mode returns the
		    // normal-mode kui_menubar_incognito_on.
		    return MultiWindowController.isIncognito() ? R.drawable.kui_menubar_incognito_on : R.drawable.kui_menubar_incognito_off_dark;
		// These four keys return the same drawables as the normal table and have no night variant.
		case KMENU_HISTORY_AND_BOOKMARK:
		    return R.drawable.kui_menubar_bookmark_history;
	    case KMENU_PHOTO:
	        return R.drawable.kui_menubar_photo;
	    case KMENU_VIDEO:
	        return R.drawable.kui_menubar_video;
		case KMENU_SECURITY_SETTING:
            return R.drawable.kui_menubar_security_setting;
		}
		throw new RuntimeException("KMenuStyle getNightResource");
	}
}
