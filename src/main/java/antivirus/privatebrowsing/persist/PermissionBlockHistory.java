/*
 * Records URLs at which permissions were blocked into the block_history table and keeps only the
 * newest entries. insertOrUpdate stamps a record with the current time on the calling thread. It
 * then runs a task on the executor that inserts the record, trims the table to 50 rows after a
 * successful insert, and posts the outcome to the callback on the main thread. The database comes
 * from the PermUrlWhiteListDb singleton. The holder class creates the instance and fetches the
 * executor lazily, on first use.
 */
package antivirus.privatebrowsing.persist;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import com.drarivik.debug.DebugLog;

import java.util.Date;
import java.util.concurrent.ThreadPoolExecutor;

import antivirus.privatebrowsing.persist.PermUrlWhiteListDb.BlockHistoryColumn;

public class PermissionBlockHistory {

    private static class InstanceHolder{
        private static final PermissionBlockHistory instance = new PermissionBlockHistory();
        private static final ThreadPoolExecutor executor = PermissionUrlRecord.getExecutor();
    }

    private Handler mainHandler;

    public PermissionBlockHistory() {
        // Bound to the main looper so callbacks run on the UI thread, whichever executor thread
        // did the work.
        mainHandler = new Handler(Looper.getMainLooper());
    }

    public static PermissionBlockHistory getInstance(){
        return InstanceHolder.instance;
    }

    /**
     * Only inserts a new row; nothing here updates an existing one. Returns 1 when insert yields a
     * positive row id and 0 otherwise, since insert reports failure as -1.
     */
    private int doInsertOrUpdate(SQLiteDatabase database, TimedUrlRecord url) {
        int result = 0;
        ContentValues values = new ContentValues();
        values.put(BlockHistoryColumn.URL.toString(), url.getUrl());
        values.put(BlockHistoryColumn.TYPE.toString(), url.getTypeMask());
        values.put(BlockHistoryColumn.TITLE.toString(), url.getTitle());
        values.put(BlockHistoryColumn.TIME_STAMP.toString(), url.getTimeStamp());
        long ret = database.insert("block_history", null, values);
        if (DebugLog.enabled) {
            DebugLog.log("PermissionBlockedUrlRecord", "insert:" + url + ", result:" + ret);
        }
        if (ret > 0) {
            result = 1;
        }
        return result;
    }

    /**
     * Keeps the newest maxCount rows: it reads the timestamp at offset maxCount in newest-first
     * order and deletes every row at or before it. With 51 rows and maxCount 50, LIMIT 50,1 picks
     * the 51st newest, and deleting timestamps <= it leaves 50; rows with the same timestamp are
     * removed with it. With maxCount rows or fewer the query is empty and nothing is deleted.
     */
    private void trimHistory(SQLiteDatabase database, int maxCount) {
        if (maxCount >= 0) {
            final String[] cols = new String[1];
            cols[0] = BlockHistoryColumn.TIME_STAMP.toString();
            String orderBy = BlockHistoryColumn.TIME_STAMP.toString() + " DESC";
            String limit = Integer.toString(maxCount) + ",1";
            long oldestTimeStamp = -1;
            Cursor cursor = null;
            try {
                cursor = database.query("block_history", cols, null, null, null, null, orderBy, limit);

                if (DebugLog.enabled) {
                    DebugLog.log("PermissionBlockedUrlRecord", "doRemoveItemTo:" + limit + ", cursor:" + cursor + (cursor != null ? ",size:" + cursor.getCount() : ""));
                }
                if (cursor != null) {
                    if (cursor != null && cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        oldestTimeStamp = cursor.getLong(0);
                    }
                }
            } catch (RuntimeException e) {
                if (DebugLog.enabled) {
                    DebugLog.log("PermissionBlockedUrlRecord", "Fail to doRemoveItemTo" + e);
                }
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }

            int deleted = 0;
            // -1 means there was no row at that offset or the query failed, so no delete runs.
            if (oldestTimeStamp >= 0) {
                String where = PermUrlWhiteListDb.BlockHistoryColumn.TIME_STAMP.toString() + " <= ?";
                String[] selectionArgs = { Long.toString(oldestTimeStamp) };
                deleted = database.delete("block_history", where, selectionArgs);
            }
            if (DebugLog.enabled) {
                DebugLog.log("PermissionBlockedUrlRecord", "doRemoveItemTo:" + maxCount + ", deleted:" + deleted + " for " + oldestTimeStamp + "/" + new Date(oldestTimeStamp));
            }
        }
    }

    public void insertOrUpdate(final String url, final String title, PermissionType.PermissionSet types, final OperationResultCallback<Integer> callback) {
        final TimedUrlRecord urlRecord = new TimedUrlRecord(url, title, 0, types.bits, System.currentTimeMillis());
        Runnable task = new Runnable() {
            @Override
            public void run() {
                if (DebugLog.enabled) {
                    DebugLog.log("PermissionBlockedUrlRecord", "doInsertOrUpdate:" + String.valueOf(
                            urlRecord));
                }
                PermUrlWhiteListDb db = (PermUrlWhiteListDb) PermUrlWhiteListDb.getInstance();
                SQLiteDatabase database = db.getWritableDatabase();
                int itemId = 0;
                // A null database means nothing is written, itemId stays 0 and no trim runs.
                if (database != null) {
                    itemId = doInsertOrUpdate(database, urlRecord);
                }
                if (itemId > 0) {
                    trimHistory(database, 50);
                }

                // Posted even on failure, with 0, so the caller always hears back on the main
                // thread.
                OperationResultCallback.ResultRunnable<Integer> resultRunnable = new OperationResultCallback.ResultRunnable<Integer>(itemId, callback);
                mainHandler.post(resultRunnable);
            }
        };
        InstanceHolder.executor.submit(task);
    }

}
