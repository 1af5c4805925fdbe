/*
 * Keeps the current trending search list in one SQLite table of the shared BrowserProvider
 * database. queryAll reads rows back in _id order. replaceAll rewrites the table only when the
 * incoming titles differ from the stored ones: it first copies stored links onto incoming entries
 * with matching titles, then deletes every row, inserts the new list and notifies the listener.
 * Most database failures are swallowed, so callers see null, a partial list or no change rather
 * than an exception.
 */
package com.drarivik.browser.data_manage.provider.trending_searches;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;
import android.text.TextUtils;

import com.drarivik.browser.CloudConfig;
import com.drarivik.browser.android.provider.BrowserProvider;
import com.drarivik.browser.utils.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * 数据库相关
 * 
 */

public class HotWordDatabase {
    private static final String TABLE_NAME = "trending_search";
    private static final String _ID = "_id";
    private static final String TITLE = "title";
    private static final String LINK = "link";
    private static final String TYPE = "type";

    /**
     * Column order matters: queryAll and fillLinkFromDb read cells by index (1 title, 2 link, 3
     * type) and rely on the order given in createTableSql.
     */
    public static final String[] columns = {_ID, TITLE,LINK, TYPE};

    public static final String createTableSql = String.format(
            "CREATE TABLE IF NOT EXISTS %s (%s %s, %s %s, %s %s, %s %s);", TABLE_NAME, _ID,
            "INTEGER PRIMARY KEY AUTOINCREMENT", TITLE, "TEXT", LINK, "TEXT", TYPE, "INTEGER");

    /**
     * Returns null when CloudConfig.isAlwaysOff() is true or no database is available. Returns an
     * empty list for an empty table, and a partial list if an exception interrupts the cursor
     * loop. The cursor is closed in every case.
     */
    public static List<HotWord> queryAll(){
        List<HotWord> hotWordList = null;
        Cursor cursor = null;
        try {
            if(!CloudConfig.isAlwaysOff()){
                SQLiteDatabase db = BrowserProvider.getDatabase();
                if (db == null)
                    return null;

                hotWordList = new ArrayList<HotWord>();
                String sql = String.format("select * from %s order by _id", TABLE_NAME);
                cursor = db.rawQuery(sql, null);
                if (cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        HotWord hotword = new HotWord();
                        String title = cursor.getString(1);
                        String link = cursor.getString(2);
                        int type = cursor.getInt(3);
                        hotword.setTitle(title);
                        hotword.setLink(link);
                        hotword.setType(type);
                        hotWordList.add(hotword);
                    }
                }
            }
        } catch (Exception e) {

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return hotWordList;
    }

    /**
     * Returns without touching the table for null or empty input or when there is no database. A
     * failing update is ignored.
     */
    public static void updateTitle(String hotWord){
        if(TextUtils.isEmpty(hotWord))
            return;
        SQLiteDatabase db = BrowserProvider.getDatabase();
        if (db == null)
            return;
        try {
            String where = TITLE + "=?";
            ContentValues values = new ContentValues();
            values.put(TITLE, hotWord);
            db.update(TABLE_NAME, values, where, new String[] { hotWord });
        }catch (Exception e){
        }

    }

    /**
     * Needs a non-null listener whenever the table gets rewritten. Example: stored titles [a, b,
     * c] and incoming [a, b, d] differ at index 2, so the table is rewritten; incoming [a, b, c]
     * in the same order leaves the table and the listener untouched. A null or empty incoming list
     * returns before anything is read.
     */
    public static void replaceAll(List<HotWord> hotwordList, RequestListener listener) {
        SQLiteDatabase db = BrowserProvider.getDatabase();
        if (hotwordList == null || hotwordList.size() <= 0)
            return;
        Logger.log("HotWords", "TrendingSearchTable:insert");
        // Set to true when the two lists differ in size or in any title at the same index; true
        // then triggers the rewrite.
        boolean isTitleEqual = false;
        List<HotWord> dbHotWords = queryAll();
        if(dbHotWords == null || dbHotWords.size() != hotwordList.size()){
            isTitleEqual = true;
        }else{
            for(int i = 0; i < hotwordList.size(); i++){
                HotWord newHotWord = hotwordList.get(i);
                HotWord oldHotWord = dbHotWords.get(i);
                String newTitle = newHotWord.getTitle();
                String oldTitle = oldHotWord.getTitle();
                if(!newTitle.equals(oldTitle)){
                    isTitleEqual = true;
                    break;
                }
            }
        }

        if(isTitleEqual ){
            // Must run before clearAll, because afterwards no stored link could be found. An
            // incoming entry whose title already exists takes the link of the oldest matching row,
            // replacing its parsed link.
            for(HotWord hotWord : hotwordList){
                fillLinkFromDb(hotWord);
            }
            clearAll();
            // With no database, no rows are inserted and onUpdate is not called.
            if (db != null) {
                ContentValues values = null;
                for (HotWord hotword : hotwordList) {
                    values = new ContentValues();
                    values.put(TITLE, hotword.getTitle());
                    values.put(LINK, hotword.getLink());
                    values.put(TYPE, hotword.getType());
                    db.insert(TABLE_NAME, null, values);
                }
                listener.onUpdate();
            }
        }
    }


    /**
     * Leaves the entry unchanged when no row has the same title, the database is missing or the
     * query fails.
     */
    private static void fillLinkFromDb(HotWord hotword){
        SQLiteDatabase db = BrowserProvider.getDatabase();
        if (db == null)
            return;
        Cursor cursor = null;
        try {
            String sql = "select * from " + TABLE_NAME + " where title=? order by _id";
            cursor = db.rawQuery(sql, new String[] { hotword.getTitle() });
            if (cursor.getCount() > 0) {
                if (cursor.moveToNext()) {
                    String title = cursor.getString(2);
                    hotword.setLink(title);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private static void clearAll() {
        SQLiteDatabase db = BrowserProvider.getDatabase();

        if(null != db) {
            try{
                db.execSQL("delete from " + TABLE_NAME );
            } catch (SQLiteFullException e) {
            } catch (Exception e) { }
        }
    }
}
