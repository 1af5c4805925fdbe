/*
 * Answers, for a menu item identified by its string resource id, whether this checker accepts it.
 * A fixed set of items returns true, and every other id, listed or not, returns false.
 */
package com.drarivik.browser.ui;

import com.armorfly.premium.R;

public class SlidingMenuPrimaryChecker implements SlidingMenuSpec {
	
	@Override
	public boolean onMenuItemSelected(int menuId) {
		boolean retVal = false;
		switch(menuId){
		
		// These are the only ids that return true; the cases below that set false are kept in
		// separate groups but behave exactly like the default.
		case R.string.sliding_menu_setting:
		case R.string.sliding_menu_feedback:
		case R.string.setting_about_our_facebook:
		case R.string.full_screen:
		case R.string.exit_full_screen:
		case R.string.adblock_title_text:
		case R.string.night_mode:
		case R.string.switch_to_incognito:
		case R.string.exit_incognito:
		case R.string.share:
		case R.string.sliding_menu_quit:
			retVal = true;
			break;
			
		case R.string.sliding_menu_adjust_text_size:
			retVal = false;
			break;
			
		case R.string.translate_page:
			retVal = false;
			break;
		
		case R.string.sliding_menu_add_navigator:
		case R.string.sliding_menu_remove_navigator:
			retVal = false;
			break;
			
		case R.string.send_to_desk:
			retVal = false;
			break;
			
		case R.string.remove_in_fav:
		case R.string.add_in_fav:
			retVal = false;
			break;

		case R.string.find_in_page:
			retVal = false;
			break;
			
			
		case R.string.switch_desktop_site:
		case R.string.switch_mobile_site:
			retVal = false;
			break;
			
			
		// Unknown ids also return false; the assert only fires when Java assertions are enabled at
		// run time.
		default:
			assert false;
			retVal = false;
		}
		
		return retVal;
	}

}
