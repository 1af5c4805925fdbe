/*
 * One navigation entry held in public fields: title, url, icon data, display flags, ranking counts
 * and an untyped extraData. Defaults are visible true, level 1 and position 0, with the other
 * flags false. The four type checks compare type against fixed strings, so type must be non-null
 * before any of them is called.
 */
package com.drarivik.browser.home.data;

import android.graphics.Bitmap;

import java.io.Serializable;

public class HomeNavItem implements Serializable {

    public int sortOrder;
    public int position = 0;
    public String title;
    public String type;
    public String url;
    public Bitmap icon;
    public String iconUrl;
    public boolean visible = true;
    public boolean selected = false;
    public boolean checked = false;
    public boolean pinned = false;
    public int level = 1;
    public int hits;
    public String source;
    public long timestamp;
    public int count;
    public Object extraData;
    public boolean isRecommended;

    public HomeNavItem() {
    }

    private static final long serialVersionUID = 2511290925194358549L;

    public boolean isAddType() {
        return type.equals("add");
    }

    public boolean isBookmarkType() {
        return type.equals("bookmarks");
    }

    public boolean isHistoryType() {
        return type.equals("history");
    }

    public boolean isGpType() {
        return type.equals("gp");
    }
}
