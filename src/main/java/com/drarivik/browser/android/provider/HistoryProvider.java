package com.drarivik.browser.android.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

/**
 * Records page visits in the bookmarks table of BrowserProvider.
 */
public class HistoryProvider {

    /**
     * real is false when the user typed the address: the row is then marked user_entered and its
     * visit count is left alone. A real visit adds one to every row of the url. The first visit of
     * a url inserts a history row titled with the url.
     */
    public static void updateVisitedHistory(ContentResolver cr, String url, boolean real) {
        if (cr == null || TextUtils.isEmpty(url)) {
            return;
        }
        long now = System.currentTimeMillis();
        Cursor cursor = cr.query(BookmarksContract.CONTENT_URI, new String[] { "_id", "visits" },
                "url = ?", new String[] { url }, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    ContentValues values = new ContentValues();
                    if (real) {
                        values.put("visits", cursor.getInt(1) + 1);
                    } else {
                        values.put("user_entered", 1);
                    }
                    values.put("date", now);
                    cr.update(BookmarksContract.CONTENT_URI, values, "_id = ?",
                            new String[] { Long.toString(cursor.getLong(0)) });
                } while (cursor.moveToNext());
            } else {
                ContentValues values = new ContentValues();
                values.put("url", url);
                values.put("title", url);
                values.put("visits", real ? 1 : 0);
                values.put("user_entered", real ? 0 : 1);
                values.put("bookmark", 0);
                values.put("date", now);
                values.put("created", now);
                cr.insert(BookmarksContract.CONTENT_URI, values);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
