/*
 * Stores and reads per-URL permission records in the white list table, doing the work on a
 * background thread and delivering results on the main thread. The public async methods submit
 * tasks to the single-thread executor held in Holder, so those tasks run one at a time in
 * submission order. Each task calls a private query or upsert helper and posts the outcome through
 * mainHandler to the caller's callback. A merged record for the Google host is cached in
 * cachedGoogleRecord: loadGoogleRecord fills it on demand, and rescanGoogleWhiteList clears and
 * rebuilds it after a Google URL is written.
 */
package antivirus.privatebrowsing.persist;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.drarivik.debug.DebugLog;

import antivirus.privatebrowsing.persist.PermUrlWhiteListDb.WhiteListColumn;
import antivirus.privatebrowsing.persist.UrlRecord.UrlRecordCursor;

import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

@SuppressWarnings("PMD.TooManyMethods")
public class PermissionUrlRecord {
    private static final String TAG = "PermissionRequestingUrlRecord";
    /**
     * Must match the white list table name created by PermUrlWhiteListDb.
     */
    private static final String WHITE_LIST_TABLE = "user_perm_url_white_list";
    /**
     * Compared against parsed host prefixes, and bound between the scheme and '%' in the LIKE
     * patterns of loadGoogleRecord.
     */
    private static final String GOOGLE_HOST = "www.google.com";

    /**
     * types and callback must be set before the runnable runs; as an inner class it uses this
     * instance's queryAllByTypes and mainHandler, and it posts the list, possibly empty, to the
     * main thread.
     */
    class QueryAllRunnable implements Runnable {
        PermissionType.PermissionSet types;
        OperationResultCallback<ArrayList<UrlRecord>> callback;

        @Override
        public void run() {
            final ArrayList<UrlRecord> result = queryAllByTypes(types);
            OperationResultCallback.ResultRunnable<ArrayList<UrlRecord>> callbackRunnable =
                    new OperationResultCallback.ResultRunnable<ArrayList<UrlRecord>>(result, callback);
            mainHandler.post(callbackRunnable);
        }
    }

    /**
     * Bound to the main looper, so callbacks posted through it run on the UI thread whichever
     * worker produced the result.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());
    private SQLiteOpenHelper dbHelper = PermUrlWhiteListDb.getInstance();
    /**
     * Read and written only under this object's monitor, in synchronized loadGoogleRecord and in
     * the synchronized block of rescanGoogleWhiteList; null means not loaded.
     */
    private UrlRecord cachedGoogleRecord;

    /**
     * Returns null when the database cannot be opened, no row matches, or the query throws.
     * Because URL is the primary key, at most one row is read.
     */
    private UrlRecord queryByUrl(final String url) {
        UrlRecord result = null;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        if (DebugLog.enabled) {
            DebugLog.log(TAG, "doQuery:" + url + ", db:" + db);
        }
        if (db == null) {
            return null;
        }
        String selection = WhiteListColumn.URL.toString() + " = ?";
        String[] selectionArgs = {url};
        Cursor cursor = null;
        try {
            cursor = db.query(WHITE_LIST_TABLE,
                    null,
                    selection,
                    selectionArgs,
                    null,
                    null,
                    null
            );
            if (DebugLog.enabled) {
                String log = "doQuery:" + url + ", cursor:" + cursor
                        + (cursor != null ? (",size:" + cursor.getCount()) : "");
                DebugLog.log(TAG, log);
            }
            if (cursor == null || cursor.getCount() <= 0) {
                return null;
            }
            // A fresh cursor sits before the first row, so it must be moved onto the row before
            // readRecord.
            cursor.moveToFirst();
            UrlRecordCursor urlRecordCursor = new UrlRecordCursor(cursor);
            result = urlRecordCursor.readRecord();
        } catch (RuntimeException e) {
            if (DebugLog.enabled) {
                DebugLog.log(TAG, "Fail to dbQuery" + e);
            }
        } finally {
            // This close also runs on the early empty-result return above.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Fetches every row and leaves filtering by the requested types to
     * UrlRecordCursor.filterByType; an unopenable database or a failed query yields an empty list,
     * never null.
     */
    private ArrayList<UrlRecord> queryAllByTypes(final PermissionType.PermissionSet types) {
        ArrayList<UrlRecord> result;

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        if (db == null) {
            result = new ArrayList<>(0);
        } else {
            Cursor cursor = null;
            try {
                cursor = db.query(WHITE_LIST_TABLE,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null
                );
            } catch (RuntimeException e) {
                if (DebugLog.enabled) {
                    DebugLog.log(TAG, "Fail to query db for doQueryAll" + e);
                }
            }
            // cursor is still null here if the query threw.
            if (DebugLog.enabled) {
                String log = "doQueryAll, types:" + types + ", cursor:" + cursor
                        + (cursor != null ? (",size:" + cursor.getCount()) : "");
                DebugLog.log(TAG, log);
            }
            if (cursor == null) {
                result = new ArrayList<>(0);
            } else {
                try {
                    UrlRecordCursor urlRecordCursor = new UrlRecordCursor(cursor);
                    result = urlRecordCursor.filterByType(types);
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }
        return result;
    }

    /**
     * Tries an update first and inserts only when no row matched. It returns 1 for an update or a
     * successful insert, and 0 when insert reports failure with -1. Example: a new URL gives
     * updateCount 0, then an insert with id 5, which returns 1.
     */
    private int upsertRecord(SQLiteDatabase db, final UrlRecord record) {
        int result = 1;

        ContentValues values = new ContentValues();
        values.put(WhiteListColumn.URL.toString(), record.getUrl());
        values.put(WhiteListColumn.TYPE.toString(), record.getTypeMask());
        values.put(WhiteListColumn.ALLOWED.toString(), record.getAllowed());
        values.put(WhiteListColumn.TITLE.toString(), record.getTitle());
        String whereClause = WhiteListColumn.URL.toString() + " = ?";
        String[] whereArgs = {record.getUrl()};
        int updateCount = db.update(
                WHITE_LIST_TABLE,
                values,
                whereClause,
                whereArgs
        );
        if (updateCount > 0) {
            if (DebugLog.enabled) {
                DebugLog.log(TAG, "update data:" + record);
            }
        } else {
            long insertID = db.insert(
                    WHITE_LIST_TABLE,
                    null,
                    values
            );
            if (DebugLog.enabled) {
                final String log = "insert:" + record + ", result:" + insertID;
                DebugLog.log(TAG, log);
            }
            if (insertID <= 0) {
                result = 0;
            }
        }
        return result;
    }

    /**
     * The JVM initialises Holder on its first use by getInstance or getExecutor, so the singleton
     * and the executor are created lazily, once, and without explicit locking.
     */
    private static class Holder {
        private static final PermissionUrlRecord instance = new PermissionUrlRecord();
        /**
         * Holds at most 32 waiting tasks; under ThreadPoolExecutor's default rejection policy,
         * submit throws RejectedExecutionException when one task is running and 32 are waiting.
         */
        private static final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<>(32);
        private static final ThreadFactory threadFactory = new ThreadFactory() {
            @Override
            public Thread newThread(@NonNull Runnable runnable) {
                return new Thread(runnable, "PBPermRequestUrl");
            }
        };
        /**
         * Core and maximum sizes of 1 make the tasks run strictly one after another, so a rescan
         * queued by an upsert runs after the tasks already waiting.
         */
        private static final ThreadPoolExecutor executor = new ThreadPoolExecutor(
                1,
                1,
                300,
                TimeUnit.SECONDS,
                workQueue,
                threadFactory
        );

        static {
            // Lets the single thread exit after 300 idle seconds; the next submit starts a new
            // one.
            executor.allowCoreThreadTimeOut(true);
        }
    }

    private PermissionUrlRecord() {
    }

    public static PermissionUrlRecord getInstance() {
        return Holder.instance;
    }

    static ThreadPoolExecutor getExecutor() {
        return Holder.executor;
    }

    // Collects the permission types stored for http(s) URLs of the Google host and caches the result
    private synchronized UrlRecord loadGoogleRecord() {
        UrlRecord result;
        // Only null marks the cache as empty, so a cached record is returned as it is.
        if (cachedGoogleRecord != null) {
            result = cachedGoogleRecord;
        } else {
            result = new UrlRecord(GOOGLE_HOST, null, 0, null);
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            if (db == null) {
                // Returns without caching, so a later call tries the database again.
                return null;
            }
            String query = "SELECT " + WhiteListColumn.TYPE + " FROM " +
                    WHITE_LIST_TABLE + " WHERE " +
                    WhiteListColumn.URL + " LIKE 'http://' || ? || '%' OR " + WhiteListColumn.URL + " LIKE 'https://' || ? || '%'";
            Cursor cursor = null;
            if (DebugLog.enabled) {
                DebugLog.log(TAG, "check google, db:" + db + ", sql:" + query);
            }
            try {
                cursor = db.rawQuery(query, new String[]{GOOGLE_HOST, GOOGLE_HOST});
                if (DebugLog.enabled) {
                    String log = "check google, cursor:" + cursor
                            + (cursor != null ? (",size:" + cursor.getCount()) : "");
                    DebugLog.log(TAG, log);
                }
                if (cursor != null && cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        // Each matching row's TYPE mask is merged into one record, so the cache
                        // reflects permissions across all stored Google URLs.
                        result.mergeTypeMask(cursor.getInt(0));
                    }
                }
            } catch (RuntimeException e) {
                if (DebugLog.enabled) {
                    DebugLog.log(TAG, "Fail to dbQuery" + e);
                }
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
            if (DebugLog.enabled) {
                DebugLog.log(TAG, "check google, result:" + result);
            }
            // Cached even if the query threw partway through, keeping whatever was merged before
            // the failure.
            cachedGoogleRecord = result;
        }
        return result;
    }

    public void queryAsync(final String url,
                           final OperationResultCallback<UrlRecord> callback) {
        // Runs on the shared worker; the callback receives null on the main thread when no record
        // exists.
        Holder.executor.submit(new Runnable() {
            @Override
            public void run() {
                Uri.parse(url).getHost();
                // Fills the Google cache before the lookup; its return value is not used here.
                loadGoogleRecord();
                UrlRecord result = queryByUrl(url);
                OperationResultCallback.ResultRunnable<UrlRecord> callbackRunnable =
                        new OperationResultCallback.ResultRunnable<>(result, callback);
                mainHandler.post(callbackRunnable);
            }
        });
    }

    public void insertOrUpdateAsync(final UrlRecord record,
                                    final OperationResultCallback<Integer> callback) {
        Holder.executor.submit(new Runnable() {
            @Override
            public void run() {
                if (DebugLog.enabled) {
                    DebugLog.log(TAG, "doInsertOrUpdate:" + String.valueOf(record));
                }
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                int result = 0;
                if (db != null) {
                    result = upsertRecord(db, record);
                }
                // Runs even when the upsert returned 0. getHost can be null for URLs without an
                // authority, hence the check, and startsWith also matches hosts that only begin
                // with the Google host string.
                String host = Uri.parse(record.getUrl()).getHost();
                if (host != null && host.startsWith(GOOGLE_HOST)) {
                    // From the worker thread this only queues another task, so the cache is
                    // rebuilt after this task ends and the callback below may reach the main
                    // thread first.
                    rescanGoogleWhiteList();
                }
                OperationResultCallback.ResultRunnable<Integer> callbackRunnable =
                        new OperationResultCallback.ResultRunnable<>(result, callback);
                mainHandler.post(callbackRunnable);
            }
        });
    }

    public void rescanGoogleWhiteList() {
        if (DebugLog.enabled) {
            DebugLog.log(TAG, "scanIfGoogleInTheWhiteList");
        }
        Holder.executor.submit(new Runnable() {
            @Override
            public void run() {
                // Uses the same monitor as synchronized loadGoogleRecord, so clearing and
                // reloading happen as one step that no other load can interleave with.
                synchronized (PermissionUrlRecord.this) {
                    cachedGoogleRecord = null;
                    loadGoogleRecord();
                }
            }
        });
    }
}
