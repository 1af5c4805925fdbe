/*
 * Opens one SQLite database, browser.db at version 1, through a single process-wide helper that
 * creates the bookmarks, search history, trending search and quick access tables together. The
 * provider maps bookmark URIs, either the whole table or one row by an appended id, onto the
 * bookmarks table for query, insert, delete and update. Each delete and update, and each
 * successful insert, notifies observers of the URI it was given. Other classes reach the same
 * database through the static getDatabase.
 */
package com.drarivik.browser.android.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.drarivik.browser.BrowserEngine;
import com.drarivik.browser.data_manage.provider.trending_searches.HotWordDatabase;
import com.drarivik.browser.home.SearchHistoryTable;

/**
 * Serves the bookmarks table (BookmarksContract) and holds the browser database, which also has
 * the search history, trending search and quick access tables that their classes read directly
 * through getDatabase.
 */
public class BrowserProvider extends ContentProvider {

    /**
     * Match codes: BOOKMARKS for ".../bookmarks", BOOKMARK_ID for ".../bookmarks/<number>"; any
     * other URI gives NO_MATCH, which every method but getType rejects.
     */
    private static final int BOOKMARKS = 1;
    private static final int BOOKMARK_ID = 2;

    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        uriMatcher.addURI(BookmarksContract.AUTHORITY, BookmarksContract.TABLE_NAME, BOOKMARKS);
        uriMatcher.addURI(BookmarksContract.AUTHORITY, BookmarksContract.TABLE_NAME + "/#", BOOKMARK_ID);
    }

    /**
     * Shared by the provider and getDatabase; created under getDbHelper's lock.
     */
    private static DatabaseHelper helper;

    public static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            // Since onUpgrade does nothing, a change to the tables in onCreate reaches only
            // databases created afresh.
            super(context, "browser.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(BookmarksContract.CREATE_TABLE_SQL);
            db.execSQL(SearchHistoryTable.CREATE_TABLE_SQL);
            db.execSQL(HotWordDatabase.createTableSql);
            db.execSQL("CREATE TABLE quick_access (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "title TEXT, url TEXT, position INTEGER, screen_id INTEGER, device_id TEXT, "
                    + "shortcut BLOB, type INTEGER, clicks INTEGER, removed INTEGER, moved INTEGER, "
                    + "edited INTEGER, background INTEGER, text_color INTEGER, invalid INTEGER, "
                    + "deleteable INTEGER);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    /**
     * One helper for the process, built with the application context.
     */
    public static synchronized DatabaseHelper getDbHelper(Context context) {
        if (helper == null) {
            // The application context keeps the process-wide helper from holding on to a
            // shorter-lived context.
            helper = new DatabaseHelper(context.getApplicationContext());
        }
        return helper;
    }

    /**
     * The writable database, or null when it cannot be opened.
     */
    public static SQLiteDatabase getDatabase() {
        try {
            // Any exception while opening is printed and turned into null, so callers must check
            // the result.
            return getDbHelper(BrowserEngine.getAppContext()).getWritableDatabase();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public boolean onCreate() {
        // The database is opened lazily, on the first query or write.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // SQLiteQueryBuilder puts the selection in brackets, which lets callers close them and
        // append a "group by" clause.
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(BookmarksContract.TABLE_NAME);
        switch (uriMatcher.match(uri)) {
            case BOOKMARKS:
                break;
            case BOOKMARK_ID:
                // For ".../bookmarks/7" this adds "_id = 7", which the builder joins to the
                // caller's selection with AND.
                builder.appendWhere("_id = " + ContentUris.parseId(uri));
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        SQLiteDatabase db = getDbHelper(getContext()).getReadableDatabase();
        Cursor cursor = builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        // Lets the cursor learn of the notifyChange calls that insert, delete and update send for
        // this URI.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case BOOKMARKS:
                return "vnd.android.cursor.dir/bookmark";
            case BOOKMARK_ID:
                return "vnd.android.cursor.item/bookmark";
            default:
                return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Rows are inserted only through the whole-table URI; an id URI throws.
        if (uriMatcher.match(uri) != BOOKMARKS) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        SQLiteDatabase db = getDbHelper(getContext()).getWritableDatabase();
        long id = db.insert(BookmarksContract.TABLE_NAME, null, values);
        // SQLiteDatabase.insert returns -1 on failure; null is then returned and no change is
        // notified.
        if (id < 0) {
            return null;
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(BookmarksContract.CONTENT_URI, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = getDbHelper(getContext()).getWritableDatabase();
        int count = db.delete(BookmarksContract.TABLE_NAME, whereFor(uri, selection), selectionArgs);
        // Observers are notified even when no row was deleted.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = getDbHelper(getContext()).getWritableDatabase();
        int count = db.update(BookmarksContract.TABLE_NAME, values, whereFor(uri, selection), selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    private static String whereFor(Uri uri, String selection) {
        switch (uriMatcher.match(uri)) {
            case BOOKMARKS:
                return selection;
            case BOOKMARK_ID:
                String idClause = "_id = " + ContentUris.parseId(uri);
                // ".../bookmarks/5" with "bookmark = 1" gives "_id = 5 AND (bookmark = 1)"; the
                // brackets keep an OR in the selection from widening the id test.
                return selection == null || selection.length() == 0 ? idClause
                        : idClause + " AND (" + selection + ")";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }
}
