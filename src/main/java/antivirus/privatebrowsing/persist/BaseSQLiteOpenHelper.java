/*
 * Wraps SQLiteOpenHelper so that opening a database recovers from corruption instead of throwing.
 * Both accessors lock on the helper. When the platform reports a corrupt file, they delete it and
 * open a fresh writable database, which SQLiteOpenHelper then builds again through the subclass's
 * onCreate. Other open failures end in a null result or, on the read path, a writable retry, so
 * callers must check for null.
 */
package antivirus.privatebrowsing.persist;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.drarivik.debug.DebugLog;

abstract public class BaseSQLiteOpenHelper extends SQLiteOpenHelper {

/**
 * Kept so the corruption path can call deleteDatabase, which is a Context method.
 */
Context context;
    protected BaseSQLiteOpenHelper(final Context context, final String name, final SQLiteDatabase.CursorFactory factory, final int version) {
        super(context, name, factory, version);
        this.context = context;
    }

    @Override
    final public SQLiteDatabase getReadableDatabase() {
        SQLiteDatabase result = null;
        final String dbName = getDatabaseName();
        // Locking on this serializes with the other accessor, so one thread's delete-and-reopen
        // cannot interleave with another thread's open.
        synchronized (this) {
            try {
                result = super.getReadableDatabase();
            } catch (SQLiteDatabaseCorruptException e) {
                if (DebugLog.enabled) {
                    DebugLog.log("BaseSQLiteOpenHelper", "DB " + dbName + " is corrupted, reopen it");

                }
                final Context context = this.context;
                try {
                    // Removes the corrupt file so the next open finds no database and creates a
                    // new, empty one; every stored row is lost.
                    context.deleteDatabase(dbName);
                    result = super.getWritableDatabase();
                } catch (RuntimeException e1) {
                    if (DebugLog.enabled) {
                        DebugLog.log("BaseSQLiteOpenHelper", "Fail to open DB " + dbName + e1);
                    }
                }
            } catch (SQLiteException e) {
                // Any other SQLite failure on the read path is retried as a writable open; an
                // exception thrown by this retry is not caught and reaches the caller.
                result = super.getWritableDatabase();
            }
        }
        return result;
    }

    @Override
    final public SQLiteDatabase getWritableDatabase() {
        SQLiteDatabase result = null;
        final String dbName = getDatabaseName();
        synchronized (this) {
            try {
                result = super.getWritableDatabase();
            } catch (SQLiteDatabaseCorruptException e) {
                if (DebugLog.enabled) {
                    DebugLog.log("BaseSQLiteOpenHelper", "DB " + dbName + " is corrupted, reopen it");

                }
                final Context context = this.context;
                try {
                    context.deleteDatabase(dbName);
                    result = super.getWritableDatabase();
                } catch (RuntimeException e1) {
                    if (DebugLog.enabled) {
                        DebugLog.log("BaseSQLiteOpenHelper", "Fail to open DB " + dbName + e1);
                    }
                }
            } catch (SQLiteException e) {
                // Unlike the read path, there is no retry here: the error is only logged and null
                // is returned.
                if (DebugLog.enabled) {
                    DebugLog.log("BaseSQLiteOpenHelper", "Fail to open DB " + dbName + e);
                }
            }
        }
        return result;
    }

}
