/*
 * Stores download tasks as rows of one SQLite table, reached only through db(), so init must run
 * before any read or write and release ends access until the next init. Writes run either on the
 * caller's thread or as runnables posted to the background queue that report through one of the
 * callback interfaces. On insert, request headers are folded into a single text column, and
 * loadTask hands that column back to the task as one string. Reads turn cursor rows into
 * DownloadItemInfo objects for the list or fill an existing DownloadCallback.
 */
package com.drarivik.download_refactor.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;

import com.drarivik.browser.utils.BackgroundExecutor;
import com.drarivik.download_refactor.DownloadCallback;
import com.drarivik.download_refactor.DownloadItemInfo;
import com.drarivik.download_refactor.StatusMapper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Keeps the download rows in the "downloads" table of downloads.db. The asynchronous calls run on
 * executor queue 1 and call back there unless a Handler is given.
 */
public class DownloadProvider {
    /**
     * Created on the first getInstance call and never replaced, so all callers share one helper.
     */
    private static DownloadProvider instance;
    /**
     * Null before init and after release; db() throws while it is null.
     */
    private DbHelper helper;

    /**
     * taskId is the new row id, or -1 when SQLiteDatabase.insert fails.
     */
    public interface InsertDownloadCallback {
        void onInserted(long taskId);
    }

    /**
     * completed is true when at least one row matched the id.
     */
    public interface UpdateDownloadCallback {
        void onUpdated(boolean completed, long taskId);
    }

    public interface UpdateDownloadStatusCallback {
        void onStatusUpdated(boolean success, long taskId, int status);
    }

    public interface QueryDownloadListsCallback {
        void onQueried(ArrayList<DownloadItemInfo> items);
    }

    /**
     * Synchronized so two threads calling at once still get a single instance.
     */
    public static synchronized DownloadProvider getInstance() {
        if (instance == null) {
            instance = new DownloadProvider();
        }
        return instance;
    }

    /**
     * Later calls keep the first helper; the application context is stored so the helper does not
     * keep a passed Activity alive.
     */
    public synchronized void init(Context context) {
        if (helper == null) {
            helper = new DbHelper(context.getApplicationContext());
        }
    }

    /**
     * A later init builds a fresh helper; until then db() throws.
     */
    public synchronized void release() {
        if (helper != null) {
            helper.close();
            helper = null;
        }
    }

    /**
     * Synchronized with init and release so a caller never reads the helper while it is being
     * swapped. getWritableDatabase creates the file and runs DbHelper.onCreate on first use.
     */
    private synchronized SQLiteDatabase db() {
        if (helper == null) {
            throw new IllegalStateException("DownloadProvider.init was not called");
        }
        return helper.getWritableDatabase();
    }

    /**
     * Shared by every asynchronous method in this class.
     */
    public void post(Runnable r) {
        BackgroundExecutor.post(1, r);
    }

    /**
     * The request's http_header_N values are kept together in the headers column, one a line.
     */
    public void insert(final ContentValues request, final InsertDownloadCallback callback) {
        post(new Runnable() {
            @Override
            public void run() {
                // A fresh ContentValues is built rather than writing into request, so the caller's
                // values stay as given.
                ContentValues values = new ContentValues();
                StringBuilder headers = new StringBuilder();
                for (Map.Entry<String, Object> entry : request.valueSet()) {
                    if (entry.getKey().startsWith("http_header_")) {
                        // Each header value ends with a newline, e.g. "User-Agent: A" and "Cookie:
                        // b" become "User-Agent: A\nCookie: b\n", in the order valueSet yields
                        // them.
                        headers.append(entry.getValue()).append('\n');
                    } else if (entry.getValue() instanceof Boolean) {
                        // true is stored as 1 and false as 0, which loadTask and toInfo read back
                        // by comparing with 1.
                        values.put(entry.getKey(), ((Boolean) entry.getValue()) ? 1 : 0);
                    } else if (entry.getValue() instanceof Integer) {
                        values.put(entry.getKey(), (Integer) entry.getValue());
                    } else {
                        // Any other type is stored as its toString text; a null value stays null.
                        values.put(entry.getKey(), entry.getValue() == null ? null : entry.getValue().toString());
                    }
                }
                // Written even when the request has no header keys, as an empty string.
                values.put("headers", headers.toString());
                // A status given in the request is kept.
                if (!values.containsKey("status")) {
                    values.put("status", StatusMapper.PENDING);
                }
                // Overwrites any lastmod in the request with the insert time; toInfo later turns
                // it into startTime.
                values.put("lastmod", System.currentTimeMillis());
                long id = db().insert("downloads", null, values);
                if (callback != null) {
                    callback.onInserted(id);
                }
            }
        });
    }

    public boolean update(long taskId, ContentValues values) {
        // Runs on the caller's thread; an id with no row gives false.
        return db().update("downloads", values, "_id=?", new String[]{String.valueOf(taskId)}) > 0;
    }

    public void update(final long taskId, final ContentValues values, final UpdateDownloadCallback callback) {
        post(new Runnable() {
            @Override
            public void run() {
                // The same synchronous update, run on the queue thread.
                boolean done = update(taskId, values);
                if (callback != null) {
                    callback.onUpdated(done, taskId);
                }
            }
        });
    }

    /**
     * Synchronous; whether a row matched is not returned.
     */
    public void updateStatus(long taskId, int status) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        update(taskId, values);
    }

    public void updateStatus(final long taskId, final int status,
                             final UpdateDownloadStatusCallback callback, final Handler handler) {
        post(new Runnable() {
            @Override
            public void run() {
                ContentValues values = new ContentValues();
                values.put("status", status);
                final boolean done = update(taskId, values);
                // With no handler the callback runs on the queue thread, otherwise on the
                // handler's thread; with no callback the result is dropped.
                if (callback != null && handler == null) {
                    callback.onStatusUpdated(done, taskId, status);
                } else if (callback != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onStatusUpdated(done, taskId, status);
                        }
                    });
                }
            }
        });
    }

    /**
     * Points the task at a new file.
     */
    public void updatePath(long taskId, String path) {
        // Synchronous, on the caller's thread.
        ContentValues values = new ContentValues();
        values.put("file", path);
        update(taskId, values);
    }

    /**
     * After a file was renamed or moved: every row of the old path takes the new one.
     */
    public void updateFilePath(final String oldPath, final String newPath) {
        post(new Runnable() {
            @Override
            public void run() {
                ContentValues values = new ContentValues();
                values.put("file", newPath);
                // Matches the exact path, so every row holding oldPath changes and a path with no
                // row changes nothing.
                db().update("downloads", values, "file=?", new String[]{oldPath});
            }
        });
    }

    /**
     * After a folder was renamed: the rows of files in it take the new folder.
     */
    public void updateDownloadDir(String dir, String newDir) {
        // Runs on the caller's thread and reads every row, filtering in Java rather than in SQL.
        Cursor c = db().query("downloads", new String[]{"_id", "file"}, null, null, null, null, null);
        try {
            while (c.moveToNext()) {
                String file = c.getString(1);
                // The trailing "/" keeps sibling folders out: with dir "/a/b", "/a/b/c.mp4"
                // matches but "/a/bc/d" does not.
                if (file != null && file.startsWith(dir + "/")) {
                    // Keeps the part after dir, e.g. newDir "/x" with "/a/b/c.mp4" gives
                    // "/x/c.mp4"; each match is its own update.
                    updatePath(c.getLong(0), newDir + file.substring(dir.length()));
                }
            }
        } finally {
            c.close();
        }
    }

    public void queryAll(QueryDownloadListsCallback callback) {
        queryAll(callback, null);
    }

    public void queryAll(final QueryDownloadListsCallback callback, final Handler handler) {
        post(new Runnable() {
            @Override
            public void run() {
                final ArrayList<DownloadItemInfo> items = new ArrayList<DownloadItemInfo>();
                // Ordered by _id, so the oldest inserts come first.
                Cursor c = db().query("downloads", null, null, null, null, null, "_id");
                try {
                    while (c.moveToNext()) {
                        items.add(toInfo(c));
                    }
                } finally {
                    // Closed before the callback, which only receives the finished list.
                    c.close();
                }
                if (handler == null) {
                    // With no handler the list is delivered on the queue thread.
                    callback.onQueried(items);
                } else {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onQueried(items);
                        }
                    });
                }
            }
        });
    }

    /**
     * The ids of the rows whose uri is one of uris.
     */
    public List<Long> queryIds(List<String> uris) {
        List<Long> ids = new ArrayList<Long>();
        // Filters in Java: null uris returns every id, an empty list returns none, and the result
        // is in _id order.
        Cursor c = db().query("downloads", new String[]{"_id", "uri"}, null, null, null, null, "_id");
        try {
            while (c.moveToNext()) {
                if (uris == null || uris.contains(c.getString(1))) {
                    ids.add(c.getLong(0));
                }
            }
        } finally {
            c.close();
        }
        return ids;
    }

    /**
     * Fills the task from its row; a missing row leaves it unchanged.
     */
    public void loadTask(long taskId, DownloadCallback task) {
        Cursor c = db().query("downloads", null, "_id=?", new String[]{String.valueOf(taskId)}, null, null, null);
        try {
            // Without a row nothing is set, so the task keeps its previous values.
            if (c.moveToFirst()) {
                task.id = taskId;
                task.url = c.getString(c.getColumnIndexOrThrow("uri"));
                task.filePath = c.getString(c.getColumnIndexOrThrow("file"));
                task.status = c.getInt(c.getColumnIndexOrThrow("status"));
                task.control = c.getInt(c.getColumnIndexOrThrow("control"));
                task.load(c.getString(c.getColumnIndexOrThrow("referer")),
                        c.getString(c.getColumnIndexOrThrow("mimetype")),
                        c.getString(c.getColumnIndexOrThrow("headers")),
                        c.getLong(c.getColumnIndexOrThrow("current_bytes")),
                        c.getLong(c.getColumnIndexOrThrow("total_bytes")),
                        c.getString(c.getColumnIndexOrThrow("etag")),
                        c.getInt(c.getColumnIndexOrThrow("partial")) == 1,
                        c.getInt(c.getColumnIndexOrThrow("allowed_network_types")),
                        c.getLong(c.getColumnIndexOrThrow("lastmod")));
            }
        } finally {
            c.close();
        }
    }

    public void delete(long taskId) {
        // Synchronous; an id with no row deletes nothing.
        db().delete("downloads", "_id=?", new String[]{String.valueOf(taskId)});
    }

    /**
     * Rows are read fresh on every load, so there is no cached copy to drop.
     */
    public void clearTaskCache(long taskId) {
    }

    private static DownloadItemInfo toInfo(Cursor c) {
        DownloadItemInfo info = new DownloadItemInfo();
        // The stored status is kept as read so StatusMapper can split it into the public status
        // and its reason.
        int status = c.getInt(c.getColumnIndexOrThrow("status"));
        info.id = c.getLong(c.getColumnIndexOrThrow("_id"));
        info.url = c.getString(c.getColumnIndexOrThrow("uri"));
        info.key = info.url;
        info.filePath = c.getString(c.getColumnIndexOrThrow("file"));
        info.referer = c.getString(c.getColumnIndexOrThrow("referer"));
        info.mimeType = c.getString(c.getColumnIndexOrThrow("mimetype"));
        info.status = StatusMapper.toStatus(status);
        info.errorCode = StatusMapper.toReason(status);
        // type and state carry the same values as status and errorCode.
        info.type = info.status;
        info.state = info.errorCode;
        info.currentBytes = c.getLong(c.getColumnIndexOrThrow("current_bytes"));
        info.totalBytes = c.getLong(c.getColumnIndexOrThrow("total_bytes"));
        // The cast drops any fraction that getProgress returns.
        info.progress = (int) info.getProgress();
        info.safeStatus = c.getInt(c.getColumnIndexOrThrow("viruscheck"));
        info.allowedNetworkTypes = c.getInt(c.getColumnIndexOrThrow("allowed_network_types"));
        info.partialSupported = c.getInt(c.getColumnIndexOrThrow("partial")) == 1;
        // A row whose lastmod stayed at its default 0 gives the epoch.
        info.startTime = new Date(c.getLong(c.getColumnIndexOrThrow("lastmod")));
        return info;
    }

    private static class DbHelper extends SQLiteOpenHelper {
        DbHelper(Context context) {
            // Schema version 1.
            super(context, "downloads.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The column defaults fill whatever insert leaves out; a new row starts with
            // current_bytes 0 and total_bytes -1.
            db.execSQL("CREATE TABLE downloads ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, uri TEXT, file TEXT, scanned INTEGER DEFAULT 2,"
                    + " headers TEXT, referer TEXT, mimetype TEXT, visibility INTEGER DEFAULT 0,"
                    + " allowed_network_types INTEGER DEFAULT 6, allow_roaming INTEGER DEFAULT 1,"
                    + " allow_metered INTEGER DEFAULT 1, is_visible_in_downloads_ui INTEGER DEFAULT 1,"
                    + " control INTEGER DEFAULT 0, status INTEGER DEFAULT 190, current_bytes INTEGER DEFAULT 0,"
                    + " total_bytes INTEGER DEFAULT -1, numfailed INTEGER DEFAULT 0, download_time INTEGER DEFAULT 0,"
                    + " viruscheck INTEGER DEFAULT -2, etag TEXT, partial INTEGER DEFAULT 0, lastmod INTEGER DEFAULT 0,"
                    + " task_type INTEGER DEFAULT 0)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
