/*
 * Stores hot-search cards in the SQLite table hot_search, one row per HomeCard, with the icon kept
 * as a bitmap blob. replaceAll swaps the whole table inside one transaction. queryAll reads every
 * row back and keeps the list as the base class's cached value, so later calls skip the database.
 * Both methods assert that they run on the handler thread, and each opens and closes its own
 * database handle.
 */
package com.drarivik.browser.data_manage.provider.hot_search;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.BaseColumns;

import com.drarivik.browser.data_manage.manager.db_manager.BaseDbBackend;
import com.drarivik.browser.home.data.HomeCard;
import com.drarivik.browser.utils.Logger;

import java.util.ArrayList;
import java.util.List;

class HotSearchBackend extends BaseDbBackend<List<HomeCard>> {

    private String tableName = "hot_search";
    private String idColumn2 = BaseColumns._ID;
    private String svrIdColumn = "id_svr";

    private String titleColumn = "title";
    private String colorColumn = "color";
    private String urlColumn = "url";
    private String iconUrlColumn = "icon_url";
    private String iconColumn = "icon";

    /**
     * Returns the row id from the last insert, 0 for an empty list, or -1 if anything throws.
     */
    public long replaceAll(List<HomeCard> items){
        assertOnHandlerThread();
        // Called before writing because queryAll returns the cached list whenever isLoaded()
        // holds.
        resetLoaded();

        long ret = 0;
        SQLiteDatabase database = null;
        try {
            database = getWritableDatabase();
            database.beginTransaction();
            // The delete and the inserts share one transaction: if any step throws,
            // setTransactionSuccessful is skipped and endTransaction rolls back, leaving the old
            // rows in place.
            database.delete(tableName, null, null);
            for(int i = 0; i < items.size(); ++i){
                HomeCard item = items.get(i);
                ContentValues values = toContentValues(item);
                ret = database.insert(tableName, null, values);
            }
            database.setTransactionSuccessful();
        } catch (Exception e){
            e.printStackTrace();
            Logger.error("HotSearchBackendHandler", e.toString());
            ret = -1;
            logError(tableName, e);
        } finally {
            if (database != null) {
                database.endTransaction();
                database.close();
            }
        }
        return ret;
    }

    /**
     * Maps card fields to columns in the same way fromCursor reads them back: link to title,
     * subtitle to url, kind to color, summary to icon_url and name to id_svr.
     */
    private ContentValues toContentValues(HomeCard item){
        ContentValues values = new ContentValues();
        values.put(titleColumn, item.getLink());
        values.put(urlColumn, item.getSubtitle());
        values.put(colorColumn, item.getKind());
        values.put(iconUrlColumn, item.getSummary());
        values.put(svrIdColumn, item.getName());
        // The icon blob is written only when the card has a summary; otherwise the column keeps
        // its NULL default.
        if(item.getSummary() != null) {
            byte[] bytes = bitmapToBytes(item.getIcon());
            values.put(iconColumn, bytes);
        }
        return values;
    }

    private HomeCard fromCursor(Cursor cursor){
        HomeCard item = new HomeCard();
        item.setLink(cursor.getString(cursor.getColumnIndex(titleColumn)));
        item.setSubtitle(cursor.getString(cursor.getColumnIndex(urlColumn)));
        item.setKind(cursor.getInt(cursor.getColumnIndex(colorColumn)));
        item.setSummary(cursor.getString(cursor.getColumnIndex(iconUrlColumn)));
        item.setName(cursor.getString(cursor.getColumnIndex(svrIdColumn)));
        // A NULL blob, or a decode that runs out of memory, leaves the card with a null icon.
        byte[] bytes = cursor.getBlob(cursor.getColumnIndex(iconColumn));
        Bitmap bitmap = null;
        if(bytes != null) {
            try {
                bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            } catch (OutOfMemoryError ex) {

            }
        }
        item.setIcon(bitmap);
        return  item;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Logger.info("HotSearchBackendHandler", "Create db!");

        // SQLite assigns _id; id_svr holds the card name as text.
        db.execSQL("CREATE TABLE if not exists " + tableName +
                " ( " + idColumn2 + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                titleColumn + " TEXT, " +
                urlColumn + " TEXT, " +
                svrIdColumn + " TEXT, " +
                colorColumn + " INTEGER, " +
                iconUrlColumn + " TEXT, " +
                iconColumn + " BLOB DEFAULT NULL " + ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Logger.info("HotSearchBackendHandler", "onUpgrade , old ver : " + oldVersion + ", new ver : "
                + newVersion);
        // Because the create statement uses if not exists, an existing table is kept as it is on
        // upgrade or downgrade.
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Logger.warn("HotSearchBackendHandler", "onDowngrade , clean db, old ver : " + oldVersion
                + ", new ver : " + newVersion);
        onCreate(db);
    }

    public List<HomeCard> queryAll(){
        List<HomeCard> result = null;
        assertOnHandlerThread();
        // Once a non-empty read has been cached, the cached list is returned without touching the
        // database.
        if(isLoaded()){
            result = getValue();
            return result;
        }

        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = getReadableDatabase();
            cursor = db.rawQuery("select * from " + tableName, null);
            if(cursor == null){
                return result;
            }
            result = new ArrayList<>();
            while (cursor.moveToNext()){
                HomeCard item = fromCursor(cursor);
                result.add(item);
            }

            // An empty table is not cached, so each call re-reads it until rows exist.
            if(!result.isEmpty()){
                setValue(result);
            }
        }catch (Exception e){
            e.printStackTrace();
            Logger.error("HotSearchBackendHandler", e.toString());
            logError(tableName, e);
        }finally {
            if(cursor != null){
                cursor.close();
            }
            if(db != null){
                db.close();
            }
        }
        return result;
    }
}
