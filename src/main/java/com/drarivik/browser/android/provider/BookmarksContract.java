package com.drarivik.browser.android.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

/**
 * The bookmarks table of BrowserProvider. Bookmarks, bookmark folders and visited pages share
 * it: "bookmark" is 1 for bookmarks and folders, "visits" counts visits, and rows of other
 * folders point at their folder through "folder_id" (0 is the root). "postion" orders the rows
 * of a folder.
 */
public class BookmarksContract {

    public static final String AUTHORITY = "com.drarivik.browser.browserprovider";

    public static final String TABLE_NAME = "bookmarks";

    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);

    public static final Uri BOOKMARKS_URI = CONTENT_URI;

    /**
     * ContentBookmark reads _id, title, url, favicon and type by the indexes 0, 1, 2, 8 and 18.
     */
    public static final String[] PROJECTION = new String[] {
            "_id", "title", "url", "visits", "date", "created", "description", "bookmark",
            "favicon", "thumbnail", "touch_icon", "user_entered", "folder_id", "postion",
            "account_name", "account_type", "dirty", "modified", "type"
    };

    public static final String CREATE_TABLE_SQL = "CREATE TABLE " + TABLE_NAME + " ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "title TEXT, "
            + "url TEXT, "
            + "visits INTEGER NOT NULL DEFAULT 0, "
            + "date INTEGER NOT NULL DEFAULT 0, "
            + "created INTEGER NOT NULL DEFAULT 0, "
            + "description TEXT, "
            + "bookmark INTEGER NOT NULL DEFAULT 0, "
            + "favicon BLOB, "
            + "thumbnail BLOB, "
            + "touch_icon BLOB, "
            + "user_entered INTEGER NOT NULL DEFAULT 0, "
            + "folder_id INTEGER NOT NULL DEFAULT 0, "
            + "postion INTEGER NOT NULL DEFAULT 0, "
            + "account_name TEXT, "
            + "account_type TEXT, "
            + "dirty INTEGER NOT NULL DEFAULT 0, "
            + "modified INTEGER NOT NULL DEFAULT 0, "
            + "type INTEGER NOT NULL DEFAULT 0);";

    public static final class BookmarkConstants {
        public static final int TYPE_BOOKMARK = 1;
        public static final int TYPE_FOLDER = 2;
        /**
         * Gap between neighbouring positions when a folder is numbered afresh.
         */
        public static final int POSITION_STEP = 1024;
        /**
         * Position of the first row of an empty folder; later rows are put one step before it.
         */
        public static final int POSITION_RANGE = 1 << 20;
    }

    /**
     * Deletes bookmarks and folders; bookmarked pages that were also visited stay as history.
     */
    public static void clearBookmarks(ContentResolver cr) {
        cr.delete(CONTENT_URI, "bookmark = 1 AND visits = 0", null);
        ContentValues values = new ContentValues();
        values.put("bookmark", 0);
        values.put("folder_id", 0);
        cr.update(CONTENT_URI, values, "bookmark = 1", null);
    }

    /**
     * Deletes visited pages; bookmarks stay, with their visits and dates reset.
     */
    public static void clearHistory(ContentResolver cr) {
        cr.delete(CONTENT_URI, "bookmark = 0", null);
        ContentValues values = new ContentValues();
        values.put("visits", 0);
        values.put("date", 0);
        values.put("user_entered", 0);
        cr.update(CONTENT_URI, values, null, null);
    }
}
