/*
 * Maps a search address bar style code and a slot number from 0 to 17 to an Android color or
 * drawable id. getResource accepts only codes 0 and 256 and chooses the normal or the night table;
 * each table covers every slot from 0 to 17 and throws RuntimeException for anything else. The
 * class keeps no state, so lookups can be made in any order.
 */
package com.drarivik.browser.style;

import com.armorfly.premium.R;

public class SearchAddressBarStyle {
    
    public SearchAddressBarStyle() {
    }
    
    /**
     * There are no private, unsafe or warning codes here; passing 1, 2 or 3 throws.
     */
    public static int getResource(int style, int res) {
        switch(style) {
        case 0:
            return getNormalResource(res);
        case 256:
            return getNightResource(res);
        }
        
        throw new RuntimeException("SearchAddressBarStyle getResource");
    }

    /**
     * Night table for code 256. Slots 2 and 14 share one case returning text_dark_color, while the
     * normal table gives them the same colour through two separate cases.
     */
    private static int getNightResource(int res) {
        switch(res) {
        case 0:
            return R.drawable.address_background_underline_private;
        case 1:
            return R.drawable.address_input_bar_bg_private;
        case 2:
        case 14:
            return R.color.text_dark_color;
        case 3:
            return R.drawable.home_search_input_bg;
        case 4:
            return R.color.list_item_text_color_dark;
        case 5:
            return R.color.home_bg_color;
        case 6:
            return R.drawable.most_visit_title_bg_selector;
        case 7:
            return R.drawable.kui_home_most_visit_clear_dark;
        case 8:
            return R.drawable.kui_address_bar_delete_btn_dark;
        case 9:
            return R.drawable.default_search_engine_arrow_dark;
        case 10:
            return R.drawable.kui_address_bar_list_item_seach_icon_dark;
        case 11:
            return R.color.address_input_helper_bg_dark;
        case 12:
            return R.drawable.search_add_dark;
        case 13:
            return R.drawable.bubble_tip_drak;
        case 15:
            return R.drawable.info_flow_home_most_visit_clear_dark;
        case 16:
            return R.color.history_helper_bg_dark;
        case 17:
            return R.color.home_views_div_night_color;
        default:
            throw new RuntimeException("SearchAddressBarStyle getNightResource");
        }
    }
    
    
    /**
     * Slots 1 and 3 share the input background here but differ at night, and slots 5, 11 and 16
     * all return white, whereas the night table gives each of those three slots its own id.
     */
    private static int getNormalResource(int res) {
        switch(res) {
        case 0:
            return R.drawable.home_search_bg;
        case 1:
        case 3:
            return R.drawable.home_search_input_bg;
        case 2:
            return R.color.address_bar_text_color_black_bg;
        case 4:
            return R.color.default_title_indicator_footer_color;
        case 5:
            return R.color.white;
        case 6:
            return R.drawable.most_visit_title_bg_selector;
        case 7:
            return R.drawable.kui_home_most_visit_clear;
        case 8:
            return R.drawable.kui_address_bar_delete_btn;
        case 9:
            return R.drawable.default_search_engine_arrow;
        case 10:
            return R.drawable.kui_address_bar_list_item_seach_icon;
        case 11:
            return R.color.white;
        case 12:
            return R.drawable.search_add;
        case 13:
            return R.drawable.bubble_tip;
        case 14:
            return R.color.address_bar_text_color_black_bg;
        case 15:
            return R.drawable.info_flow_home_most_visit_clear;
        case 16:
            return R.color.white;
        case 17:
            return R.color.home_views_div_color;
        default:
            throw new RuntimeException("SearchAddressBarStyle getNormalResource");
        }
    }
}
