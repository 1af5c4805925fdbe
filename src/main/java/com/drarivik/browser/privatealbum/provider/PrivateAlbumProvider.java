/*
 * Serves the album tables through a ContentProvider backed by PrivateAlbumDatabaseHelper. The
 * matcher gives odd codes to whole tables and even codes to single rows by id. query accepts both
 * kinds, while insert, update and delete act only on whole-table URIs. Writes notify observers,
 * and query registers its cursor for the request uri so those notices reach it. openFile goes
 * through query to find a row's _data path and opens that file read-only.
 */
package com.drarivik.browser.privatealbum.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.annotation.Nullable;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class PrivateAlbumProvider extends ContentProvider {
    private ContentResolver contentResolver;

    private PrivateAlbumDatabaseHelper dbHelper;

    /**
     * Codes 1/2 are images, 3/4 folders, 5/6 videos and 7/8 videoThumbnails. "#" matches only a
     * numeric last segment, so "videos/12" gives 6 and "videos/abc" gives no match.
     */
    private static UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        URI_MATCHER.addURI("com.drarivik.browser.privatealbumprovider", "images", 1);
        URI_MATCHER.addURI("com.drarivik.browser.privatealbumprovider", "images/#", 2);
        URI_MATCHER.addURI("com.drarivik.browser.privatealbumprovider", "folders", 3);
        URI_MATCHER.addURI("com.drarivik.browser.privatealbumprovider", "folders/#", 4);
        URI_MATCHER.addURI("com.drarivik.browser.privatealbumprovider", "videos", 5);
        URI_MATCHER.addURI("com.drarivik.browser.privatealbumprovider", "videos/#", 6);
        URI_MATCHER.addURI("com.drarivik.browser.privatealbumprovider", "videoThumbnails", 7);
        URI_MATCHER.addURI("com.drarivik.browser.privatealbumprovider", "videoThumbnails/#", 8);
    }

    private File resolveFile(Uri uri) throws FileNotFoundException {
        // MediaStore.MediaColumns.DATA is "_data", the path column of these tables. Going through
        // query means a row uri such as "images/4" is filtered by its id.
        Cursor cursor = query(uri, new String[] {
                MediaStore.MediaColumns.DATA
        }, null, null, null);
        if (cursor == null) throw new FileNotFoundException("Missing cursor for " + uri);
        try {
            // Exactly one row yields a file. No row, several rows, an unreadable first row or a
            // null path each end in FileNotFoundException, and finally closes the cursor on every
            // path.
            switch (cursor.getCount()) {
                case 1:
                    if (cursor.moveToFirst()) {
                        String path = cursor.getString(0);
                        if (path == null) throw new FileNotFoundException("Null path for " + uri);
                        return new File(path);
                    } else {
                        throw new FileNotFoundException("Unable to read entry for " + uri);
                    }
                case 0:
                    throw new FileNotFoundException("No entry for " + uri);
            }
            throw new FileNotFoundException("Multiple items at " + uri);
        } finally {
            cursor.close();
        }
    }

    // Puts the id arguments taken from the uri in front of the caller's selection arguments
    private String[] mergeSelectionArgs(List<String> valuesFromUri, String[] selectionArgs) {
        // Id values go first because SQLiteQueryBuilder puts the appendWhere clause ahead of the
        // caller's selection, so its placeholder is bound first; e.g. ["5"] and ["a"] give ["5",
        // "a"]. With no uri values, the caller's array is returned as is, null included.
        int valuesFromUriCount = valuesFromUri.size();
        if (valuesFromUriCount != 0) {
            int nSelectionArgs = (selectionArgs != null) ? selectionArgs.length : 0;
            String[] newSelectionArgs = new String[valuesFromUriCount + nSelectionArgs];
            for (int i = 0; i < valuesFromUriCount; i++) {
                newSelectionArgs[i] = valuesFromUri.get(i);
            }
            for (int i = 0; i < nSelectionArgs; i++) {
                newSelectionArgs[i + valuesFromUriCount] = selectionArgs[i];
            }
            selectionArgs = newSelectionArgs;
        }
        return selectionArgs;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String tableName = null;

        // A row uri such as "images/4", or an unknown one, deletes nothing and returns 0 without
        // opening the database.
        switch (URI_MATCHER.match(uri)) {
            case 1:
                tableName = "images";
                break;

            case 3:
                tableName = "folders";
                break;

            case 5:
                tableName = "videos";
                break;

            case 7:
                tableName = "videoThumbnails";
                break;
        }

        if (tableName != null) {
            SQLiteDatabase database = dbHelper.getWritableDatabase();
            int resultCount = database.delete(tableName, selection, selectionArgs);
            // Observers are notified even when no row matched.
            contentResolver.notifyChange(uri, null);
            return resultCount;
        }

        return 0;
    }

    @Nullable
    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any uri.
        return null;
    }

    @Nullable
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String tableName = null;
        Uri contentUri = null;

        switch (URI_MATCHER.match(uri)) {
            case 1:
                tableName = "images";
                contentUri = PrivateAlbumContract.Images.contentUri;
                break;

            case 3:
                tableName = "folders";
                contentUri = PrivateAlbumContract.Folders.contentUri;
                break;

            case 5:
                tableName = "videos";
                contentUri = PrivateAlbumContract.Videos.contentUri;
                break;

            case 7:
                tableName = "videoThumbnails";
                contentUri = PrivateAlbumContract.VideoThumbnails.contentUri;
                break;
        }

        if (contentUri != null) {
            SQLiteDatabase database = dbHelper.getWritableDatabase();
            long id = database.insert(tableName, null, values);
            // SQLiteDatabase.insert returns -1 on failure, so only a new id yields a row uri, e.g.
            // id 9 in videos gives ".../videos/9". Failure and unmatched URIs return the request
            // uri unchanged.
            if (id > 0) {
                Uri rowUri = ContentUris.withAppendedId(contentUri, id);
                contentResolver.notifyChange(rowUri, null);
                return rowUri;
            }
        }

        return uri;
    }

    @Override
    public boolean onCreate() {
        contentResolver = getContext().getContentResolver();
        // Version 3 is what sends older databases through onUpgrade's played-column step.
        dbHelper = new PrivateAlbumDatabaseHelper(getContext(), "private_album.db", 3);
        // Always true, since the helper was just constructed.
        return dbHelper != null;
    }

    @Nullable
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The mode argument is ignored and the file is always opened read-only; a missing or
        // ambiguous row surfaces as FileNotFoundException from resolveFile.
        File file = resolveFile(uri);
        int fileMode = ParcelFileDescriptor.MODE_READ_ONLY;
        return ParcelFileDescriptor.open(file, fileMode);
    }

    @Nullable
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;
        List<String> valuesFromUri = new ArrayList<String>();
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        // Only the presence of the "distinct" parameter matters, not its value.
        if (uri.getQueryParameter("distinct") != null) {
            builder.setDistinct(true);
        }
        switch (URI_MATCHER.match(uri)) {
            case 1:
                builder.setTables("images");
                break;

            case 2:
                builder.setTables("images");
                builder.appendWhere("_id=?");
                valuesFromUri.add(uri.getLastPathSegment());
                break;

            case 3:
                builder.setTables("folders");
                break;

            case 4:
                builder.setTables("folders");
                builder.appendWhere("_id=?");
                valuesFromUri.add(uri.getLastPathSegment());
                break;

            case 5:
                builder.setTables("videos");
                break;

            // e.g. ".../videos/5" matches here and becomes WHERE _id=? bound to "5", ANDed with
            // any caller selection.
            case 6:
                builder.setTables("videos");
                builder.appendWhere("_id=?");
                valuesFromUri.add(uri.getLastPathSegment());
                break;

            case 7:
                builder.setTables("videoThumbnails");
                break;

            case 8:
                builder.setTables("videoThumbnails");
                builder.appendWhere("_id=?");
                valuesFromUri.add(uri.getLastPathSegment());
                break;

            default:
                // An unmatched uri gets null instead of a cursor.
                return null;
        }

        try {
            // Errors while running the query are printed and swallowed, leaving the result null.
            cursor = builder.query(dbHelper.getReadableDatabase(),
                    projection, selection, mergeSelectionArgs(valuesFromUri, selectionArgs),
                    null, null, sortOrder);
            if (cursor != null) cursor.setNotificationUri(contentResolver, uri);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String tableName = null;

        // As in delete, only whole-table codes update; every other code leaves tableName null and
        // the call returns 0.
        switch (URI_MATCHER.match(uri)) {
            case 1:
                tableName = "images";
                break;

            case 3:
                tableName = "folders";
                break;

            case 5:
                tableName = "videos";
                break;

            case 7:
                tableName = "videoThumbnails";
                break;

            default:
                break;
        }

        if (tableName != null) {
            SQLiteDatabase database = dbHelper.getWritableDatabase();
            int resultCount = database.update(tableName, values, selection, selectionArgs);
            // Observers are notified even when no row changed.
            contentResolver.notifyChange(uri, null);
            return resultCount;
        }

        return 0;
    }
}
