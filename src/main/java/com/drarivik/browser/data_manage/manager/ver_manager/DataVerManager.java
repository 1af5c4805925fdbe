/*
 * Keeps the in-use version of each data module as one row per module name in the data_version
 * table, through the VersionDb backend. setVersion writes as an upsert: it tries an update and
 * inserts only when no row was changed. Each successful write for a module listed in
 * IUpdateHandler.MODULES is passed to the listener, which gets the module's index in that list.
 */
package com.drarivik.browser.data_manage.manager.ver_manager;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.drarivik.browser.data_manage.manager.IDataVerChange;
import com.drarivik.browser.data_manage.manager.db_manager.BaseDbBackend;
import com.drarivik.browser.data_manage.manager.db_manager.IDataDbBackend;
import com.drarivik.browser.data_manage.manager.update.IUpdateHandler;

import java.util.Arrays;

/**
 * The version of each data module in use, in the data_version table of data.db. Every version
 * written is reported to the listener.
 */
public class DataVerManager {

    private final IDataVerChange listener;
    private final VersionDb db = new VersionDb();

    public DataVerManager(IDataVerChange listener) {
        this.listener = listener;
    }

    /**
     * module is the primary key, so each module holds at most one version.
     */
    static class VersionDb extends BaseDbBackend<Object> {
        static final String TABLE = "data_version";

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (module TEXT PRIMARY KEY, version TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Upgrade and downgrade only create the table when it is missing; existing rows are
            // kept.
            onCreate(db);
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            onCreate(db);
        }

        String query(String module) {
            Cursor c = getReadableDatabase().query(TABLE, new String[]{"version"}, "module=?",
                    new String[]{module}, null, null, null);
            try {
                // Null when the module has no row yet.
                return c.moveToFirst() ? c.getString(0) : null;
            } finally {
                c.close();
            }
        }

        long update(String module, String version) {
            ContentValues values = new ContentValues();
            values.put("version", version);
            return getWritableDatabase().update(TABLE, values, "module=?", new String[]{module});
        }

        long insert(String module, String version) {
            ContentValues values = new ContentValues();
            values.put("module", module);
            values.put("version", version);
            // SQLiteDatabase.insert returns -1 on failure, which includes a module that already
            // has a row.
            return getWritableDatabase().insert(TABLE, null, values);
        }
    }

    public IDataDbBackend getDbBackend() {
        return db;
    }

    public String getVersion(String module) {
        return db.query(module);
    }

    /**
     * Returns the number of rows changed: 0 when the module has no version yet.
     */
    public long updateVersion(String module, String version) {
        long n = db.update(module, version);
        if (n > 0) {
            notifyChange(module, version);
        }
        return n;
    }

    public void insertVersion(String module, String version) {
        if (db.insert(module, version) != -1) {
            notifyChange(module, version);
        }
    }

    public void setVersion(String module, String version) {
        // For a new module, the update changes 0 rows, so the insert follows and reports once. A
        // second call updates 1 row, reports, and skips the insert.
        if (updateVersion(module, version) == 0) {
            insertVersion(module, version);
        }
    }

    private void notifyChange(String module, String version) {
        // A module name that is not in MODULES gives index -1 and is not reported. The new version
        // is passed as both arguments.
        int index = Arrays.asList(IUpdateHandler.MODULES).indexOf(module);
        if (listener != null && index >= 0) {
            listener.onVersionChange(index, version, version);
        }
    }
}
