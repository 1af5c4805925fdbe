package com.alterel.security.util;

import android.content.Context;
import android.view.View;

/**
 * View lookups and screen measures.
 */
public class ViewUtils {
    /** The descendant of parent with this id, or null (also for a null parent). */
    public static View findViewById(View parent, int id) {
        return parent == null ? null : parent.findViewById(id);
    }

    /** Pixels for a dp value, rounded to the nearest pixel. */
    public static int dip2px(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
