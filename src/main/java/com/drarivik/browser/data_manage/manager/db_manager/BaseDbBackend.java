/*
 * Shared base for table backends. It keeps the SQLiteOpenHelper handed over in onOpen, hands out
 * readable or writable databases after a handler-thread assertion, builds column lists and reports
 * table errors to the behavior log. Subclasses supply the create, upgrade and downgrade callbacks.
 */
package com.drarivik.browser.data_manage.manager.db_manager;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.drarivik.browser.data_manage.manager.BaseDataHolder;
import com.drarivik.browser.model.impl.manager.UserBehaviorLogManager;

import java.util.HashMap;

public abstract class BaseDbBackend<T> extends BaseDataHolder<T> implements IDataDbBackend{

    /**
     * Column that joinColumns leaves out; it is public and mutable, so a subclass can rename it.
     */
    public String idColumn = "_id";

    protected SQLiteOpenHelper dbHelper;

    /**
     * Joins the columns with commas, skipping any equal to idColumn; {"_id","title","url"} gives
     * "title,url", and null or empty input gives "".
     */
    protected String joinColumns(String[] columns) {

        String result = "";

        if (columns != null && columns.length != 0) {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < columns.length; i++) {
                String col = columns[i];
                if (TextUtils.equals(col, idColumn)) {
                    continue;
                }
                if (sb.length() > 0) {
                    sb.append(",");
                }
                sb.append(col);
            }
            result = sb.toString();
        }
        return result;
    }

    protected SQLiteDatabase getReadableDatabase() {
        // dbHelper is set only in onOpen, so this and getWritableDatabase work only after
        // DbManager.register has dispatched it.
        assertOnHandlerThread();
        return dbHelper.getReadableDatabase();
    }

    @Override
    public void onOpen(SQLiteOpenHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    protected void logError(String table, Exception e) {
        try {
            HashMap<String, String> attrs = new HashMap<String, String>();
            attrs.put("table", table);
            attrs.put("exp", e.toString());
            // A failure while reporting is printed and swallowed, so it does not propagate into
            // the caller's database path.
            UserBehaviorLogManager.reportWithParams("85", "4", attrs);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected SQLiteDatabase getWritableDatabase() {
        assertOnHandlerThread();
        return dbHelper.getWritableDatabase();
    }
}
