/*
 * Creates and upgrades the SQLite schema for images, folders, videos and video thumbnails, with
 * the database name and version given by the caller.
 */
package com.drarivik.browser.privatealbum.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class PrivateAlbumDatabaseHelper extends SQLiteOpenHelper {
    public PrivateAlbumDatabaseHelper(Context context, String databaseName, int version) {
        super(context, databaseName, null, version);
    }

    /**
     * Builds and runs one statement such as "ALTER TABLE videos ADD COLUMN video_played_time
     * INTEGER NOT NULL DEFAULT 0"; the names are joined without quoting.
     */
    private void addColumn(SQLiteDatabase database, String tableName, String columnName, String dataType) {
        final StringBuilder addColumnSql = new StringBuilder(50);
        addColumnSql.append("ALTER TABLE ").append(tableName);
        addColumnSql.append(" ADD COLUMN ").append(columnName).append(' ').append(dataType);
        database.execSQL(addColumnSql.toString());
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS images ( _id INTEGER PRIMARY KEY AUTOINCREMENT, _data VARCHAR, orientation VARCHAR, " +
                "folder_id INTEGER);");

        db.execSQL("CREATE TABLE IF NOT EXISTS folders ( _id INTEGER PRIMARY KEY AUTOINCREMENT, name VARCHAR);");

        db.execSQL("CREATE TABLE IF NOT EXISTS videos ( _id INTEGER PRIMARY KEY AUTOINCREMENT, _data VARCHAR, " +
                "duration VARCHAR, folder_id VARCHAR, orientation VARCHAR, thumb_url VARCHAR, is_video_played INTEGER, video_played_time INTEGER);");

        db.execSQL("CREATE TABLE IF NOT EXISTS videoThumbnails ( _id INTEGER PRIMARY KEY AUTOINCREMENT, _data VARCHAR);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // SQLite accepts an added NOT NULL column only with a default, so rows already in an older
        // database get is_video_played 1 and video_played_time 0.
        if (oldVersion < 3) {
            addColumn(db, "videos", "is_video_played", "INTEGER NOT NULL DEFAULT 1");
            addColumn(db, "videos", "video_played_time", "INTEGER NOT NULL DEFAULT 0");
        }
        // Every statement in onCreate uses IF NOT EXISTS, so this only adds tables missing from
        // the old database and leaves existing tables and rows alone.
        onCreate(db);
    }
}
