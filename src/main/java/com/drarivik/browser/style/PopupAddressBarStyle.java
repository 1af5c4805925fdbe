/*
 * Maps a popup address bar style code and a resource slot number to an Android R.color or
 * R.drawable id, so callers can look up the asset for each part of the bar without branching
 * themselves. getResource is the single public entry point; it picks one per-style table, and that
 * table picks the id. The two night tables for codes 258 and 259 override only slots 13 to 24 and
 * hand every other slot to the day unsafe and warning tables, so changing slots 0 to 12 in those
 * day tables also changes the night look. No state is held, each lookup is a plain switch, and
 * unknown codes or slots end in a RuntimeException.
 */
package com.drarivik.browser.style;

import com.armorfly.premium.R;

public class PopupAddressBarStyle{
    /**
     * Style codes 0 to 3 pick the normal, private, unsafe and warning tables; 256, 258 and 259 are
     * 0, 2 and 3 plus 256 and pick the matching night tables. Code 257 and any other value fall
     * out of the switch and throw. Example: getResource(259, 4) goes to getNightWarningResource,
     * which has no case 4 and falls back to getWarningResource, giving address_mask_warning.
     */
    public static int getResource(int style, int resId) {
        switch(style) {
        case 0: 
            return getNormalResource(resId);
        case 1:
            return getPrivateResource(resId);
        case 2:
            return getUnsafeResource(resId);
        case 3:
            return getWarningResource(resId);
        case 256:
            return getNightResource(resId);
        case 258:
            return getNightUnsafeResource(resId);
        case 259:
            return getNightWarningResource(resId);
        }
        // Reached only when no style case returned; the slot is not checked here, because each
        // table checks its own.
        throw new RuntimeException("PopupAddressBarStyle getResource");
    }
    
    /**
     * Slots used by these tables are 0 and 4 to 24; slots 1 to 3 have no entry in any popup table
     * and throw. Compared with the normal table, this one returns different ids for slots 7, 8, 9,
     * 10, 11 and 20 to 24.
     */
    static int getPrivateResource(int res) {
        switch(res) {
        case 0:
            return R.color.list_item_text_color_new;
        case 4:
            return R.drawable.address_mask_private;
        case 5:
            return R.drawable.address_background_private;
        case 6:
            return R.drawable.address_input_bar_bg_private;
        // Slots 7, 9 and 24 share white here, while the normal and night tables group 7, 9 and 23
        // instead and give 24 its own colour.
        case 7:
        case 9:
        case 24:
            return R.color.white;
        case 8:
            return R.drawable.kui_address_bar_delete_btn_private;
        case 10:
            return R.drawable.default_search_engine_arrow;
        case 11:
            return R.drawable.address_background_underline_private;
        case 12:
            return R.drawable.kui_address_helper_tab_widget_selected_private;
        case 13:
            return R.color.address_input_helper_bg;
        case 14:
            return R.color.address_input_helper_text_color;
        case 15:
            return R.drawable.contextmenu_item_selector;
        case 16:
            return R.drawable.bookmark_default_icon_dark;
        case 17:
            return R.drawable.kui_address_bar_list_item_search_icon_new;
        case 18:
            return R.drawable.kui_address_bar_list_item_history_icon_dark;
        case 19:
            return R.drawable.kui_address_bar_list_item_bookmark_icon_dark;
        case 20:
            return R.drawable.hot_video_divider;
        case 21:
            return R.drawable.flow_item_bg_selector;
        case 22:
            return R.drawable.bubble_tip;
        case 23:
            return R.color.address_bar_text_color_black_bg;
        default:
            throw new RuntimeException("PopupAddressBarStyle getPrivateResource");
        }
    }

    /**
     * Serves style 2 directly and, through the fallback in getNightUnsafeResource, style 258 for
     * slots 0 to 12 and any unknown slot; an unknown slot therefore throws with this method's
     * message even when the caller asked for 258.
     */
    static int getUnsafeResource(int res) {
        switch(res) {
        case 0:
            return R.color.list_item_text_color_new;
        case 4:
            return R.drawable.address_mask_unsafe;
        case 5:
            return R.drawable.address_security_unsafe_background;
        case 6:
            return R.drawable.address_input_bar_unsafe_bg;
        case 7:
        case 9:
        case 24:
            return R.color.white;
        case 8:
            return R.drawable.kui_address_bar_delete_btn_unsafe;
        case 10:
            return R.drawable.default_search_engine_arrow_private;
        case 11:
            return R.color.address_bar_bg_unsafe;
        case 12:
            return R.drawable.kui_address_helper_tab_widget_selected_unsafe;
        case 13:
            return R.color.address_input_helper_bg;
        case 14:
            return R.color.address_input_helper_text_color;
        case 15:
            return R.drawable.contextmenu_item_selector;
        case 16:
            return R.drawable.bookmark_default_icon_dark;
        case 17:
            return R.drawable.kui_address_bar_list_item_search_icon_new;
        case 18:
            return R.drawable.kui_address_bar_list_item_history_icon_dark;
        case 19:
            return R.drawable.kui_address_bar_list_item_bookmark_icon_dark;
        case 20:
            return R.drawable.hot_video_divider;
        case 21:
            return R.drawable.flow_item_bg_selector;
        case 22:
            return R.drawable.bubble_tip;
        case 23:
            return R.color.address_bar_text_color_black_bg;
        default:
            throw new RuntimeException("PopupAddressBarStyle getUnsafeResource");
        }
    }
    
    /**
     * Overrides only slots 13 to 24 with night ids and passes everything else to
     * getUnsafeResource. Example: slot 24 returns home_bg_color here instead of white, while slot
     * 4 still returns address_mask_unsafe from the day table. Its cases match
     * getNightWarningResource exactly; only the fallback target differs.
     */
    static int getNightUnsafeResource(int res) {
        switch (res) {
        case 13:
            return R.color.address_input_helper_bg_dark;
        case 14:
            return R.color.address_input_helper_text_color_dark;
        case 15:
            return R.drawable.contextmenu_item_selector;
        case 16:
            return R.drawable.bookmark_default_icon_dark;
        case 17:
            return R.drawable.kui_address_bar_list_item_search_icon_new;
        case 18:
            return R.drawable.kui_address_bar_list_item_history_icon_dark;
        case 19:
            return R.drawable.kui_address_bar_list_item_bookmark_icon_dark;
        case 20:
            return R.drawable.hot_video_divider_dark;
        case 21:
            return R.drawable.flow_item_bg_selector_dark;
        case 22:
            return R.drawable.bubble_tip_drak;
        case 23:
            return R.color.text_dark_color;
        case 24:
            return R.color.home_bg_color;
        default:
            return getUnsafeResource(res);
        }
    }

    /**
     * Matches getUnsafeResource except in slots 4, 5, 6 and 11, which use the warning mask,
     * backgrounds and bar colour, and in slots 22 and 23, which here return bubble_tip_drak and
     * text_dark_color. Style 259 also reaches this table through its fallback.
     */
    static int getWarningResource(int res) {
        switch(res) {
        case 0:
            return R.color.list_item_text_color_new;
        case 4:
            return R.drawable.address_mask_warning;
        case 5:
            return R.drawable.address_security_warning_background;
        case 6:
            return R.drawable.address_input_bar_warning_bg;
        case 7:
        case 9:
        case 24:
            return R.color.white;
        case 8:
            return R.drawable.kui_address_bar_delete_btn_unsafe;
        case 10:
            return R.drawable.default_search_engine_arrow_private;
        case 11:
            return R.color.address_bar_bg_warning;
        case 12:
            return R.drawable.kui_address_helper_tab_widget_selected_unsafe;
        case 13:
            return R.color.address_input_helper_bg;
        case 14:
            return R.color.address_input_helper_text_color;
        case 15:
            return R.drawable.contextmenu_item_selector;
        case 16:
            return R.drawable.bookmark_default_icon_dark;
        case 17:
            return R.drawable.kui_address_bar_list_item_search_icon_new;
        case 18:
            return R.drawable.kui_address_bar_list_item_history_icon_dark;
        case 19:
            return R.drawable.kui_address_bar_list_item_bookmark_icon_dark;
        case 20:
            return R.drawable.hot_video_divider;
        case 21:
            return R.drawable.flow_item_bg_selector;
        case 22:
            return R.drawable.bubble_tip_drak;
        case 23:
            return R.color.text_dark_color;
        default:
            throw new RuntimeException("PopupAddressBarStyle getWarningResource");
        }
    }
    
    /**
     * Night table for style 259. Because it falls back to getWarningResource, slot 11 yields
     * address_bar_bg_warning and slot 2 throws with the warning table's message.
     */
    static int getNightWarningResource(int res) {
        switch (res) {
        case 13:
            return R.color.address_input_helper_bg_dark;
        case 14:
            return R.color.address_input_helper_text_color_dark;
        case 15:
            return R.drawable.contextmenu_item_selector;
        case 16:
            return R.drawable.bookmark_default_icon_dark;
        case 17:
            return R.drawable.kui_address_bar_list_item_search_icon_new;
        case 18:
            return R.drawable.kui_address_bar_list_item_history_icon_dark;
        case 19:
            return R.drawable.kui_address_bar_list_item_bookmark_icon_dark;
        case 20:
            return R.drawable.hot_video_divider_dark;
        case 21:
            return R.drawable.flow_item_bg_selector_dark;
        case 22:
            return R.drawable.bubble_tip_drak;
        case 23:
            return R.color.text_dark_color;
        case 24:
            return R.color.home_bg_color;
        default:
            return getWarningResource(res);
        }
    }
    
    /**
     * 普通模式
     */
    static int getNormalResource(int res) {
        // Style 0 table. It differs from getNightResource only in slots 13 and 14, which there use
        // the _dark helper colours; every other slot returns the same id in both.
        switch (res) {
        case 0:
            return R.color.list_item_text_color_new;
        case 4:
            return R.drawable.address_mask_private;
        case 5:
            return R.drawable.address_background_private;
        case 6:
            return R.drawable.address_input_bar_bg_private;
        case 7:
        case 9:
        // Slot 23 is grouped with 7 and 9 here, whereas in the private, unsafe and warning tables
        // slot 24 is.
        case 23:
            return R.color.text_dark_color;
        case 8:
            return R.drawable.kui_address_bar_delete_btn_dark;
        case 10:
            return R.drawable.default_search_engine_arrow_dark;
        case 11:
            return R.drawable.address_background_underline_dark;
        case 12:
            return R.drawable.kui_address_helper_tab_widget_selected_private;
        case 13:
            return R.color.address_input_helper_bg;
        case 14:
            return R.color.address_input_helper_text_color;
        case 15:
            return R.drawable.contextmenu_item_selector;
        case 16:
            return R.drawable.bookmark_default_icon_dark;
        case 17:
            return R.drawable.kui_address_bar_list_item_search_icon_new;
        case 18:
            return R.drawable.kui_address_bar_list_item_history_icon_dark;
        case 19:
            return R.drawable.kui_address_bar_list_item_bookmark_icon_dark;
        case 20:
            return R.drawable.hot_video_divider_dark;
        case 21:
            return R.drawable.flow_item_bg_selector_dark;
        case 22:
            return R.drawable.bubble_tip_drak;
        case 24:
            return R.color.home_bg_color;
        default:
            throw new RuntimeException("PopupAddressBarStyle getNormalResource");
        }
    }

    /**
     * Style 256 table. Unlike the night unsafe and night warning tables it has no fallback, so it
     * lists every slot it serves, and an unknown slot throws here.
     */
    static int getNightResource(int res) {
        switch (res) {
        case 0:
            return R.color.list_item_text_color_new;
        case 4:
            return R.drawable.address_mask_private;
        case 5:
            return R.drawable.address_background_private;
        case 6:
            return R.drawable.address_input_bar_bg_private;
        case 7:
        case 9:
        case 23:
            return R.color.text_dark_color;
        case 8:
            return R.drawable.kui_address_bar_delete_btn_dark;
        case 10:
            return R.drawable.default_search_engine_arrow_dark;
        case 11:
            return R.drawable.address_background_underline_dark;
        case 12:
            return R.drawable.kui_address_helper_tab_widget_selected_private;
        case 13:
            return R.color.address_input_helper_bg_dark;
        case 14:
            return R.color.address_input_helper_text_color_dark;
        case 15:
            return R.drawable.contextmenu_item_selector;
        case 16:
            return R.drawable.bookmark_default_icon_dark;
        case 17:
            return R.drawable.kui_address_bar_list_item_search_icon_new;
        case 18:
            return R.drawable.kui_address_bar_list_item_history_icon_dark;
        case 19:
            return R.drawable.kui_address_bar_list_item_bookmark_icon_dark;
        case 20:
            return R.drawable.hot_video_divider_dark;
        case 21:
            return R.drawable.flow_item_bg_selector_dark;
        case 22:
            return R.drawable.bubble_tip_drak;
        case 24:
            return R.color.home_bg_color;
        default:
            throw new RuntimeException("PopupAddressBarStyle getNightResource");
        }
    }
}
