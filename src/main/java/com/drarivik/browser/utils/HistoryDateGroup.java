/*
 * Maps each history day group to its title string; a null group makes the switch throw
 * NullPointerException.
 */
package com.drarivik.browser.utils;

import android.content.Context;

import com.armorfly.premium.R;

/**
 * The day groups of the history list.
 */
public class HistoryDateGroup {
    public enum Group {
        Today, Yesterday, LongBefore
    }

    public static String getTitle(Context context, Group group) {
        switch (group) {
            case Today:
                return context.getString(R.string.history_group_today);
            case Yesterday:
                return context.getString(R.string.history_group_yesterday);
            // LongBefore, and any group other than the first two, falls here.
            default:
                return context.getString(R.string.history_group_earlier);
        }
    }
}
