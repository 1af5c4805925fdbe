package com.drarivik.browser.utils;

import android.text.TextUtils;

import com.armorfly.premium.R;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Letter tiles for sites without an icon: the tile's text (the first letter of the title) and its
 * colour. Sites take the colours in turn as they are first shown, so neighbours differ; reset or
 * reload starts the turn again.
 */
public class SiteColorHelper {
    public static final int[] COLORS = {
            R.color.site_color_0, R.color.site_color_1, R.color.site_color_2,
            R.color.site_color_3, R.color.site_color_4, R.color.site_color_5
    };
    public static final int[] colors = COLORS;

    private static SiteColorHelper instance;
    private final Map<String, Integer> assigned = new HashMap<String, Integer>();

    public static synchronized SiteColorHelper getInstance() {
        if (instance == null) {
            instance = new SiteColorHelper();
        }
        return instance;
    }

    /** Index into COLORS for this site, the same each time until reset. */
    public synchronized int getColorIndex(String url, String text) {
        String key = url != null ? url : (text != null ? text : "");
        Integer index = assigned.get(key);
        if (index == null) {
            index = assigned.size() % COLORS.length;
            assigned.put(key, index);
        }
        return index;
    }

    /** The first letter or digit of the title, upper-cased; "" for an empty title. */
    public String getShortTitle(String title) {
        if (TextUtils.isEmpty(title)) {
            return "";
        }
        String t = title.trim();
        for (int i = 0; i < t.length(); ) {
            int cp = t.codePointAt(i);
            if (Character.isLetterOrDigit(cp)) {
                return new String(Character.toChars(cp)).toUpperCase(Locale.getDefault());
            }
            i += Character.charCount(cp);
        }
        return t.length() > 0 ? t.substring(0, 1) : "";
    }

    public String getShortText(String title) {
        return getShortTitle(title);
    }

    public synchronized void reset() {
        assigned.clear();
    }

    public void reload() {
        reset();
    }
}
