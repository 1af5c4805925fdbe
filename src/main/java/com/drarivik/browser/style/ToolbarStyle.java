/*
 * Resolves a toolbar style code and slot to a color resource id and wraps that lookup in a
 * ColorStateList for callers that hold a Context. Codes 0, 1 and 256 are accepted: 0 uses the
 * default table, while 1 and 256 use the normal table, whose entries are identical to the default
 * table's.
 */
package com.drarivik.browser.style;

import android.content.Context;
import android.content.res.ColorStateList;

import com.armorfly.premium.R;

public class ToolbarStyle {

    public static int getResource(int style, int id) {
        switch(style) {
        case 0:
            return getDefaultResource(id);
        case 1:
        case 256: 
            return getNormalResource(id);
        }
        throw new RuntimeException("ToolbarStyle getResource");
    }
    
    public static ColorStateList getColorStateList(Context context, int style,
            int id) {
        // Any RuntimeException from getResource propagates before the Resources call is made.
        return context.getResources().getColorStateList(
                getResource(style, id));
    }

    private static int getDefaultResource(int id) {
        // Slot 4 and anything above 8 have no case and throw; slots 1, 2, 3, 5 and 8 all share
        // kui_toolbar_selector.
        switch (id) {
        case 0:
            return R.color.kui_toolbar_background;
        case 1:
        case 2:
        case 3:
        case 5:
        case 8:
            return R.color.kui_toolbar_selector;
        case 6:
            return R.color.contextmenu_item_selector2;
        case 7:
            return R.color.white;
        default:
            throw new RuntimeException("ToolbarStyle getNormalResource");
        }
    }

    private static int getNormalResource(int id) {
        switch (id) {
        case 0:
            return R.color.kui_toolbar_background;
        case 1:
        case 2:
        case 3:
        case 5:
        case 8:
            return R.color.kui_toolbar_selector;
        case 6:
            return R.color.contextmenu_item_selector2;
        case 7:
            return R.color.white;
        default:
            throw new RuntimeException("ToolbarStyle getNormalResource");
        }
    }
}
