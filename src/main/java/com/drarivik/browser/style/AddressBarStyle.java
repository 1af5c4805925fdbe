/*
 * Maps a display mode and an address-bar element key to an Android resource id, so callers ask for
 * an element by key and get the drawable or color that suits the mode. getResource is the only
 * public entry: it picks one of five per-mode tables by the mode value and passes the key through
 * unchanged. Each table is a switch over the same eleven keys. The dispatcher and every table
 * throw RuntimeException on a value they do not list, so bad input fails at lookup instead of
 * yielding a wrong id.
 */
package com.drarivik.browser.style;

import com.armorfly.premium.R;

public class AddressBarStyle
{
    /**
     * These element keys are shared by every mode table. No key has the value 2, so resId 2 throws
     * in every mode, like any other unlisted number.
     */
    public static final int ADDRESSBAR_SEPARATE = 0;
    public static final int ADDRESSBAR_MASK = 1;
    public static final int ADDRESSBAR_BACKGROUND_UNDERLINE = 3;
    public static final int ADDRESSBAR_INPUTBAR_BG = 4;
    public static final int ADDRESSBAR_TEXT_COLOR = 5;
    public static final int ADDRESSBAR_SLIDING_MENU_BTN = 6;
    public static final int ADDRESSBAR_STOP_BTN = 7;
    public static final int ADDRESSBAR_REFRESH_BTN = 8;
    public static final int ADDRESSBAR_HOTWORD_TITLE = 9;
    public static final int ADDRESSBAR_HOTWORD_1 = 10;
    public static final int ADDRESSBAR_HOTWORD_2 = 11;


    /**
     * Dispatches mode 0, 1, 2, 3 and 256 to getNormalResource, getPrivateResource,
     * getUnsafeResource, getWarningResource and getNightResource. For example, getResource(256,
     * ADDRESSBAR_STOP_BTN) calls getNightResource(7) and returns
     * R.drawable.kui_address_bar_stop_btn_dark. Any other mode value, such as 257, throws.
     */
    public static int getResource(int mode, int resId) {
        switch (mode) {
            case 0:
                return getNormalResource(resId);
            case 1:
                return getPrivateResource(resId);
            // Mode 2 selects the unsafe table and mode 3 the warning table, the reverse of the
            // order in which those methods are declared below.
            case 2:
                return getUnsafeResource(resId);
            case 3:
                return getWarningResource(resId);
            case 256:
                return getNightResource(resId);
        }

        // Reached only when mode is none of the five values above. An unknown key throws from the
        // chosen table instead, with that table's name in the message.
        throw new RuntimeException("AddressBarStyle getResource");
    }

    /**
     * Mode 0 table. It returns two kinds of id: ADDRESSBAR_TEXT_COLOR and the three hotword keys
     * give R.color ids, and the rest give R.drawable ids. The caller therefore has to resolve each
     * key with the matching resource lookup.
     */
    static int getNormalResource(int resId) {
        switch(resId) {
            case ADDRESSBAR_SEPARATE:
                return R.drawable.address_bar_separate;
            case ADDRESSBAR_MASK:
                return R.drawable.address_mask;
            // The underline is the transparent drawable here and in the unsafe table; the private,
            // warning and night tables give it a dedicated drawable.
            case ADDRESSBAR_BACKGROUND_UNDERLINE:
                return R.drawable.transparent;
            case ADDRESSBAR_INPUTBAR_BG:
                return R.drawable.address_input_bar_bg;
            case ADDRESSBAR_TEXT_COLOR:
                return R.color.address_bar_text_color_white_bg;
            case ADDRESSBAR_SLIDING_MENU_BTN:
                return R.drawable.kui_address_bar_sliding_menu_btn;
            case ADDRESSBAR_STOP_BTN:
                return R.drawable.kui_address_bar_stop_btn;
            case ADDRESSBAR_REFRESH_BTN:
                return R.drawable.kui_address_bar_refresh_btn;
            case ADDRESSBAR_HOTWORD_TITLE:
                return R.color.address_hotword_title;
            case ADDRESSBAR_HOTWORD_1:
                return R.color.address_hotword_1;
            case ADDRESSBAR_HOTWORD_2:
                return R.color.address_hotword_2;

        }

        throw new RuntimeException("AddressBarStyle getNormalResource");
    }

    /**
     * Mode 1 table. It shares the separator, mask, underline and input-bar drawables with the
     * night table. It uses white text and the _unsafe button drawables, which the warning and
     * unsafe tables also use.
     */
    static int getPrivateResource(int resId) {
        switch(resId) {
            case ADDRESSBAR_SEPARATE:
                return R.drawable.address_bar_separate_private;
            case ADDRESSBAR_MASK:
                return R.drawable.address_mask_private;
            case ADDRESSBAR_BACKGROUND_UNDERLINE:
                return R.drawable.address_background_underline_private;
            case ADDRESSBAR_INPUTBAR_BG:
                return R.drawable.address_input_bar_bg_private;
            case ADDRESSBAR_TEXT_COLOR:
                return R.color.white;
            case ADDRESSBAR_SLIDING_MENU_BTN:
                return R.drawable.kui_address_bar_sliding_menu_btn_unsafe;
            case ADDRESSBAR_STOP_BTN:
                return R.drawable.kui_address_bar_stop_btn_unsafe;
            case ADDRESSBAR_REFRESH_BTN:
                return R.drawable.kui_address_bar_refresh_btn_unsafe;
            // The hotword colors are identical in the normal, private, warning and unsafe tables;
            // only the night table switches to _night variants.
            case ADDRESSBAR_HOTWORD_TITLE:
                return R.color.address_hotword_title;
            case ADDRESSBAR_HOTWORD_1:
                return R.color.address_hotword_1;
            case ADDRESSBAR_HOTWORD_2:
                return R.color.address_hotword_2;

        }

        throw new RuntimeException("AddressBarStyle getPrivateResource");
    }

    /**
     * Mode 3 table. It differs from the unsafe table only in the mask, underline and input-bar
     * background, and it keeps the normal separator.
     */
    static int getWarningResource(int resId) {
        switch (resId) {
            case ADDRESSBAR_SEPARATE:
                return R.drawable.address_bar_separate;
            case ADDRESSBAR_MASK:
                return R.drawable.address_mask_warning;
            case ADDRESSBAR_BACKGROUND_UNDERLINE:
                return R.drawable.address_security_warning_background;
            case ADDRESSBAR_INPUTBAR_BG:
                return R.drawable.address_input_bar_warning_bg;
            case ADDRESSBAR_TEXT_COLOR:
                return R.color.white;
            case ADDRESSBAR_SLIDING_MENU_BTN:
                return R.drawable.kui_address_bar_sliding_menu_btn_unsafe;
            case ADDRESSBAR_STOP_BTN:
                return R.drawable.kui_address_bar_stop_btn_unsafe;
            case ADDRESSBAR_REFRESH_BTN:
                return R.drawable.kui_address_bar_refresh_btn_unsafe;
            case ADDRESSBAR_HOTWORD_TITLE:
                return R.color.address_hotword_title;
            case ADDRESSBAR_HOTWORD_1:
                return R.color.address_hotword_1;
            case ADDRESSBAR_HOTWORD_2:
                return R.color.address_hotword_2;

        }

        throw new RuntimeException("AddressBarStyle getWarningResource");
    }

    /**
     * Mode 2 table. It keeps the normal separator and transparent underline, and changes the mask,
     * input-bar background, text color and buttons.
     */
    static int getUnsafeResource(int resId) {
        switch (resId) {
            case ADDRESSBAR_SEPARATE:
                return R.drawable.address_bar_separate;
            case ADDRESSBAR_MASK:
                return R.drawable.address_mask_unsafe;
            case ADDRESSBAR_BACKGROUND_UNDERLINE:
                return R.drawable.transparent;
            case ADDRESSBAR_INPUTBAR_BG:
                return R.drawable.address_input_bar_unsafe_bg;
            case ADDRESSBAR_TEXT_COLOR:
                return R.color.white;
            case ADDRESSBAR_SLIDING_MENU_BTN:
                return R.drawable.kui_address_bar_sliding_menu_btn_unsafe;
            case ADDRESSBAR_STOP_BTN:
                return R.drawable.kui_address_bar_stop_btn_unsafe;
            case ADDRESSBAR_REFRESH_BTN:
                return R.drawable.kui_address_bar_refresh_btn_unsafe;
            case ADDRESSBAR_HOTWORD_TITLE:
                return R.color.address_hotword_title;
            case ADDRESSBAR_HOTWORD_1:
                return R.color.address_hotword_1;
            case ADDRESSBAR_HOTWORD_2:
                return R.color.address_hotword_2;

        }

        throw new RuntimeException("AddressBarStyle getUnsafeResource");
    }

    /**
     * Mode 256 table, the only one whose text color is text_dark_color and whose buttons use the
     * _dark drawables.
     */
    static int getNightResource(int resId) {
       switch (resId) {
            case ADDRESSBAR_SEPARATE:
                return R.drawable.address_bar_separate_private;
            case ADDRESSBAR_MASK:
                return R.drawable.address_mask_private;
            case ADDRESSBAR_BACKGROUND_UNDERLINE:
                return R.drawable.address_background_underline_private;
            case ADDRESSBAR_INPUTBAR_BG:
                return R.drawable.address_input_bar_bg_private;
            case ADDRESSBAR_TEXT_COLOR:
                return R.color.text_dark_color;
            case ADDRESSBAR_SLIDING_MENU_BTN:
                return R.drawable.kui_address_bar_sliding_menu_btn_dark;
            case ADDRESSBAR_STOP_BTN:
                return R.drawable.kui_address_bar_stop_btn_dark;
            case ADDRESSBAR_REFRESH_BTN:
                return R.drawable.kui_address_bar_refresh_btn_dark;
            case ADDRESSBAR_HOTWORD_TITLE:
                return R.color.address_hotword_title_night;
            case ADDRESSBAR_HOTWORD_1:
                return R.color.address_hotword_1_night;
            case ADDRESSBAR_HOTWORD_2:
                return R.color.address_hotword_2_night;

        }

        throw new RuntimeException("AddressBarStyle getNightResource");
    }
}
