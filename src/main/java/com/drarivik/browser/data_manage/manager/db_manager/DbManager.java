/*
 * Maps database names to backends. register builds one SQLiteOpenHelper per call, records it in a
 * static helper-to-backend map and passes the helper straight to the backend's onOpen. When
 * Android later opens the database and must create, upgrade or downgrade it, the helper forwards
 * that event through the static dispatch methods to its mapped backend.
 */
package com.drarivik.browser.data_manage.manager.db_manager;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;
import java.util.Map;

public class DbManager {

    private static DbManager instance = null;
    /**
     * Captured from the first getInstance call only; contexts passed to later calls are ignored.
     */
    private static Context context = null;
    /**
     * Keyed by helper instance; register always creates a new helper, so registering the same name
     * twice yields two separate entries.
     */
    private static Map<DbOpenHelper, IDataDbBackend> backends = new HashMap<DbOpenHelper, IDataDbBackend>();

    public static DbManager getInstance(Context c) {
        if (instance == null) {
            instance = new DbManager();
            context = c;
        }
        return instance;
    }

    /**
     * Overrides only create, upgrade and downgrade, and passes itself as the lookup key; onOpen is
     * not overridden, so dispatchOpen runs only from register.
     */
    class DbOpenHelper extends SQLiteOpenHelper {

        public DbOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            DbManager.dispatchCreate(this, db);
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            DbManager.dispatchDowngrade(this, db, oldVersion, newVersion);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            DbManager.dispatchUpgrade(this, db, oldVersion, newVersion);
        }
    }

    protected static void dispatchOpen(SQLiteOpenHelper dbHelper) {
        if (backends.containsKey(dbHelper)) {
            backends.get(dbHelper).onOpen(dbHelper);
        }
    }

    protected static void dispatchCreate(DbOpenHelper dbOpenHelper, SQLiteDatabase db) {
        if (backends.containsKey(dbOpenHelper)) {
            backends.get(dbOpenHelper).onCreate(db);
        }
    }

    protected static void dispatchUpgrade(DbOpenHelper dbOpenHelper, SQLiteDatabase db, int oldVersion, int newVersion) {
        if (backends.containsKey(dbOpenHelper)) {
            backends.get(dbOpenHelper).onUpgrade(db, oldVersion, newVersion);
        }
    }

    protected static void dispatchDowngrade(DbOpenHelper dbOpenHelper, SQLiteDatabase db, int oldVersion, int newVersion) {
        if (backends.containsKey(dbOpenHelper)) {
            backends.get(dbOpenHelper).onDowngrade(db, oldVersion, newVersion);
        }
    }

    /**
     * Creating the helper does not open the database. The backend gets onOpen at once, while
     * onCreate or onUpgrade fire later, on the first getReadableDatabase or getWritableDatabase
     * call. SQLiteOpenHelper rejects a dbVersion below 1.
     */
    public void register(String dbName, IDataDbBackend backend, int dbVersion) {
        DbOpenHelper dbHelper = new DbOpenHelper(context, dbName, null, dbVersion);
        backends.put(dbHelper, backend);
        DbManager.dispatchOpen(dbHelper);
    }

}
