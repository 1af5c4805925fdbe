/*
 * Stores search queries in the search_history SQLite table, reached through
 * BrowserProvider.getDatabase() or through a database passed in. saveOrUpdate keeps titles unique:
 * it looks up an existing row with findIdByTitle and refreshes that row's timestamp, or inserts a
 * new row. queryTitles reads titles newest first, so searching a term again moves it to the top.
 * The delete helpers remove one title or every row and log any failure.
 */
package com.drarivik.browser.home;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.drarivik.browser.android.provider.BrowserProvider;
import com.drarivik.browser.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class SearchHistoryTable
{

    /**
     * Column order matters: the cursors read _id at index 0 and title at index 1.
     */
    public static final String COLUMNS[] = {
        "_id", "title", "time_stamp"
    };
    /**
     * Filled by the static block with CREATE TABLE search_history (_id INTEGER PRIMARY KEY
     * AUTOINCREMENT, title TEXT, time_stamp TIMESTAMP);.
     */
    public static final String CREATE_TABLE_SQL;

    public SearchHistoryTable()
    {
    }

    /**
     * Returns the _id of the first row whose title matches exactly, or -1 when the title is empty,
     * the database is null or no row matches; the finally block closes any cursor that was opened.
     */
    public static int findIdByTitle(SQLiteDatabase sqlitedatabase, String s)
    {
        if (TextUtils.isEmpty(s) || sqlitedatabase == null)
            return -1;
        Cursor cursor = null;
        try
        {
            cursor = sqlitedatabase.query("search_history", COLUMNS, "title=?", new String [] {s}, null, null, null);
            if (cursor.getCount() > 0)
            {
                // Moves the cursor from before the first row onto it; without this step getInt
                // would have no current row to read.
                cursor.moveToNext();
                return cursor.getInt(0);
            }
        }
        finally
        {
            if (cursor != null)
                cursor.close();
        }
        return -1;
    }

    /**
     * Returns null rather than an empty list when the database is missing or the table has no
     * rows; rows with empty titles are skipped.
     */
    public static List<String> queryTitles(String s)
    {
        Cursor cursor;
        SQLiteDatabase sqlitedatabase;
        ArrayList<String> arraylist;
        cursor = null;
        arraylist = null;
        sqlitedatabase = BrowserProvider.getDatabase();
        if (sqlitedatabase == null)
            return null;
        try
        {
            // s is passed as the SQL LIMIT, so "10" yields at most the ten newest titles and null
            // applies no limit.
            cursor = sqlitedatabase.query("search_history", COLUMNS, null, null, null, null, "time_stamp desc", s);
            if (cursor.getCount() > 0)
            {
                arraylist = new ArrayList<String>();
                while (cursor.moveToNext())
                {
                    String title = cursor.getString(1);
                    if (!TextUtils.isEmpty(title))
                        arraylist.add(title);
                }
            }
        }
        catch (Exception exception)
        {
            // 出错时返回已读取的部分
        }
        finally
        {
            if (cursor != null)
                cursor.close();
        }
        return arraylist;
    }

    // 插入进去
    public static void insertEntry(SQLiteDatabase sqlitedatabase, String s)
    {
        if (!TextUtils.isEmpty(s) && sqlitedatabase != null)
        {
            ContentValues contentvalues = new ContentValues();
            contentvalues.put("title", s);
            // The millisecond timestamp is what queryTitles sorts on, newest first.
            contentvalues.put("time_stamp", Long.valueOf(System.currentTimeMillis()));
            sqlitedatabase.insert("search_history", null, contentvalues);
        }
    }

    public static void saveOrUpdate(String s)
    {
        if (TextUtils.isEmpty(s))
            return;
        SQLiteDatabase sqlitedatabase = BrowserProvider.getDatabase();
        if (sqlitedatabase == null)
            return;
        int i = findIdByTitle(sqlitedatabase, s);//检查是否已经被添加过  根据标题搜索数据的了
        if (i != -1)
            updateEntry(sqlitedatabase, i, s); //添加过 就更新
        else
            insertEntry(sqlitedatabase, s);
    }

    public static void updateEntry(SQLiteDatabase sqlitedatabase, int i, String s)
    {
        if (TextUtils.isEmpty(s) || sqlitedatabase == null)
            return;
        try
        {
            // The row is matched by its numeric _id, so the title is rewritten with the same value
            // while the timestamp moves forward; any exception is swallowed.
            String whereClause = (new StringBuilder("_id=")).append(i).toString();
            ContentValues contentvalues = new ContentValues();
            contentvalues.put("title", s);
            contentvalues.put("time_stamp", Long.valueOf(System.currentTimeMillis()));
            sqlitedatabase.update("search_history", contentvalues, whereClause, null);
        }
        catch (Exception exception)
        {
        }
    }



    public static void deleteByTitle(String s)
    {
        try
        {
            SQLiteDatabase sqlitedatabase = BrowserProvider.getDatabase();
            if (sqlitedatabase != null)
                sqlitedatabase.delete("search_history", "title=?", new String[]{s});
        }
        catch (Exception exception)
        {
            Logger.error("SearchHistoryTable", (new StringBuilder("deleteAllHistory fail ")).append(exception).toString());
        }
    }


    public static void deleteAll()
    {
        try
        {
            SQLiteDatabase sqlitedatabase = BrowserProvider.getDatabase();
            if (sqlitedatabase != null)
                sqlitedatabase.delete("search_history", null, null);
        }
        catch (Exception exception)
        {
            Logger.error("SearchHistoryTable", (new StringBuilder("deleteAllHistory fail ")).append(exception).toString());
        }
    }

    static
    {
        CREATE_TABLE_SQL = String.format("CREATE TABLE %s (%s %s, %s %s, %s %s);", new Object[] {
            "search_history", "_id", "INTEGER PRIMARY KEY AUTOINCREMENT", "title", "TEXT", "time_stamp", "TIMESTAMP"
        });
    }
}
