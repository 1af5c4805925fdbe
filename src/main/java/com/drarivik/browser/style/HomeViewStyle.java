/*
 * Resolves home-view resource keys for modes 0 and 256 and delegates any key it does not list to
 * the matching BaseStyle table. Its own keys are 4 to 12, so BaseStyle keys 0 to 3 pass straight
 * through; for example, HomeViewStyle.getResource(0, 0) returns BaseStyle's R.color.black. Any
 * other unlisted value throws from BaseStyle rather than from this class.
 */
package com.drarivik.browser.style;

import com.armorfly.premium.R;

public class HomeViewStyle{

    /**
     * The key values are declared out of numeric order. Together they cover 4 to 12 without
     * overlapping BaseStyle's 0 to 3.
     */
    public static final int VIEW_SPLIT_COLOR = 9;
    public static final int TAB_HOME_BACKGROUND_COLOR = 5;
    public static final int HOME_BACKGROUND_COLOR = 4;
    public static final int MOST_VISIT_GRAY_DEFAULT_ICON = 8;
    public static final int HOME_MOST_VISIT_ITEM_LABEL_TEXT_COLOR = 6;
    public static final int HOME_SHORTCUT_LABEL_TEXT_COLOR = 7;
    public static final int MOST_VISIT_CLEAR = 10;
    public static final int MOST_VISITE_TEXT_COLOR = 11;
    public static final int HOME_SEARCH_ARROW = 12;

    public static int getResource(int mode, int resId) {
        switch (mode) {
            case 0:
                return getNormalResource(resId);
            case 256:
                return getNightResource(resId);
        }

        throw new RuntimeException("HomeViewStyle getResource");
    }


    static int getNormalResource(int resId) {
        switch (resId) {
            case HOME_BACKGROUND_COLOR:
                return R.drawable.app_whole_background;
            case MOST_VISIT_GRAY_DEFAULT_ICON:
                return R.drawable.bookmark_default_icon;
            case HOME_MOST_VISIT_ITEM_LABEL_TEXT_COLOR:
                return R.color.black_four_half_alpha;
            case HOME_SHORTCUT_LABEL_TEXT_COLOR:
                return R.color.most_visited_item_text_color;
            case VIEW_SPLIT_COLOR:
                return R.color.home_views_div_color;
            case MOST_VISIT_CLEAR:
                return R.drawable.kui_home_most_visit_clear;
            case MOST_VISITE_TEXT_COLOR:
                return R.color.text_color_0_4_alpha;
            case HOME_SEARCH_ARROW:
                return R.drawable.home_search_arrow;
            // There is no break: resId is rewritten and control falls into default, so
            // TAB_HOME_BACKGROUND_COLOR resolves to the base background picture. Traced:
            // getResource(0, 5) sets resId to 2 and returns R.drawable.address_background.
            case TAB_HOME_BACKGROUND_COLOR:
                resId = BaseStyle.BASE_BACKGROUND_PIC;
            default:
                return BaseStyle.getNormalResource(resId);
        }
    }

    static int getNightResource(int resId) {
        switch (resId) {
            case HOME_BACKGROUND_COLOR:
                return R.color.home_bg_color;
            // The default icon and the shortcut label color are the same in both modes.
            case MOST_VISIT_GRAY_DEFAULT_ICON:
                return R.drawable.bookmark_default_icon;
            case HOME_MOST_VISIT_ITEM_LABEL_TEXT_COLOR:
                return R.color.drag_grid_text_color;
            case HOME_SHORTCUT_LABEL_TEXT_COLOR:
                return R.color.most_visited_item_text_color;
            case VIEW_SPLIT_COLOR:
                return R.color.list_divider_color_dark;
            case MOST_VISIT_CLEAR:
                return R.drawable.kui_home_most_visit_clear_dark;
            case MOST_VISITE_TEXT_COLOR:
                return R.color.most_visite_text_color;
            case HOME_SEARCH_ARROW:
                return R.drawable.home_search_arrow_dark;
            // This is the same fall-through as in the normal table. In mode 256, key 5 ends at
            // BaseStyle.getNightResource(2), which returns R.drawable.address_background_private.
            case TAB_HOME_BACKGROUND_COLOR:
                resId = BaseStyle.BASE_BACKGROUND_PIC;
            default:

                return BaseStyle.getNightResource(resId);
        }
    }



}
