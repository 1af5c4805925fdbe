/*
 * Supplies the base background resources for modes 0 and 256. It also serves as the fallback table
 * that HomeViewStyle and ListViewStyle call for any key they do not handle themselves.
 */
package com.drarivik.browser.style;

import com.armorfly.premium.R;

public class BaseStyle {

    public static final int BASE_BACKGROUND_COLOR = 0;
    public static final int BASE_BACKGROUND_COLOR_INVERT = 1;
    public static final int BASE_BACKGROUND_PIC = 2;
    public static final int BASE_STARTING_WINDOW_BACKGROUND = 3;


    public static int getResource(int mode, int resId) {
        switch (mode) {
            case 0:
                return getNormalResource(resId);
            case 256:
                return getNightResource(resId);
        }

        throw new RuntimeException("BaseStyle getResource");
    }

    /**
     * Package-private so the other style tables can delegate here. An unlisted key throws with
     * this method's name, which is the error a caller sees when a key is unknown to both tables.
     */
    static int getNormalResource(int resId) {
        switch (resId) {
            case BASE_BACKGROUND_COLOR:
                return R.color.black;
            case BASE_BACKGROUND_COLOR_INVERT:
                return R.color.white;
            case BASE_BACKGROUND_PIC:
                return R.drawable.address_background;
            case BASE_STARTING_WINDOW_BACKGROUND:
                return R.drawable.starting_window_bg;
        }
        throw new RuntimeException("BaseStyle getNormalResource");
    }

    static int getNightResource(int resId) {
        switch (resId) {
            // Night reverses the normal plain color: BASE_BACKGROUND_COLOR gives white instead of
            // black.
            case BASE_BACKGROUND_COLOR:
                return R.color.white;
            case BASE_BACKGROUND_COLOR_INVERT:
                return R.color.black_eighty_alpha;
            case BASE_BACKGROUND_PIC:
                return R.drawable.address_background_private;
            case BASE_STARTING_WINDOW_BACKGROUND:
                return R.drawable.starting_window_bg_night;
        }
        throw new RuntimeException("BaseStyle getNightResource");
    }
}
