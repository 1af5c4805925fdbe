/*
 * Keeps the browser history in the bookmarks content provider. Rows are matched by url or by _id.
 * Plain history rows (bookmark = 0) are deleted, while bookmark rows stay and only have their
 * visit counters set to 0. Every public call except deleteHistory queues its provider work through
 * runInBackground. Results go back through mainHandler: loadHistory hands HistoryItem lists to a
 * HistoryObserver, and the other calls hand a url, a row count or null to an optional
 * IHistoryReceiver.
 */
package com.drarivik.browser.model.impl;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.drarivik.browser.android.provider.BookmarksContract;
import com.drarivik.browser.android.provider.HistoryProvider;
import com.drarivik.browser.model.IHistory;
import com.drarivik.browser.model.impl.manager.DatabaseManager;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * IHistory over the visited rows of the BrowserProvider bookmarks table. Database work runs on
 * DatabaseManager's serial executor; receivers and observers are called on the main thread.
 */
public class BrowserHistoryModel implements IHistory {

    /**
     * Visited pages, and bookmarks that were visited or typed. A page row stays history when the
     * most-visited list is cleared (its visits go to 0).
     */
    private static final String HISTORY_SELECTION = "date > 0 AND (bookmark = 0 OR visits > 0 OR user_entered > 0)";

    /**
     * How many rows a first, quick load (one with a token) reads.
     */
    private static final int QUICK_LOAD_ROWS = 50;

    /**
     * Receives the result of loadHistory on the main thread. The token comes back unchanged, so a
     * caller can tell a quick first load (non-null token, at most 50 rows) from a full one. items
     * is empty, not null, when nothing matched or the cursor was null.
     */
    public interface HistoryObserver {
        void onHistoryLoaded(Object token, List<HistoryItem> items);
    }

    /**
     * An observer that the history screen extends.
     */
    public static abstract class LoadCallback implements HistoryObserver {
    }

    private final ContentResolver resolver;
    /**
     * Bound to the main looper, so everything posted here runs on the UI thread, whichever thread
     * queued the work.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public BrowserHistoryModel(Context context) {
        // Only the resolver is kept; the context is not stored.
        this.resolver = context.getContentResolver();
    }

    private void runInBackground(Runnable r) {
        // All background work in this class goes through this one executor.
        DatabaseManager.serialExecutor.execute(r);
    }

    private void reply(final IHistoryReceiver receiver, final Object result, final Object userData) {
        // A null receiver means the caller wants no answer, so nothing is posted. Otherwise
        // onReceive runs later on the main thread, after this method has returned.
        if (receiver == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                receiver.onReceive(result, userData);
            }
        });
    }

    /**
     * Records a visit of url; a non-empty title replaces the stored one.
     */
    @Override
    public void addHistoryItem(final String title, final String url, long visitTime, String originalUrl,
            final IHistoryReceiver receiver, final Object userData) {
        if (TextUtils.isEmpty(url)) {
            // With an empty url nothing is queued and the receiver is never called.
            return;
        }
        runInBackground(new Runnable() {
            @Override
            public void run() {
                HistoryProvider.updateVisitedHistory(resolver, url, true);
                // A null or empty title leaves the stored title alone. Otherwise every row with
                // this url, whether bookmark or history, gets the new title.
                if (!TextUtils.isEmpty(title)) {
                    ContentValues values = new ContentValues();
                    values.put("title", title);
                    resolver.update(BookmarksContract.CONTENT_URI, values, "url = ?", new String[] { url });
                }
                // The receiver gets the url back, not a row count, whether or not the title update
                // matched any row.
                reply(receiver, url, userData);
            }
        });
    }

    @Override
    public void updateIcon(String title, final String url, final Bitmap icon, final IHistoryReceiver receiver,
            final Object userData) {
        // Without a url or a bitmap nothing is queued and the receiver is not called.
        if (TextUtils.isEmpty(url) || icon == null) {
            return;
        }
        runInBackground(new Runnable() {
            @Override
            public void run() {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // PNG is lossless, so the quality value 100 does not change the bytes that are
                // stored.
                icon.compress(Bitmap.CompressFormat.PNG, 100, out);
                ContentValues values = new ContentValues();
                values.put("favicon", out.toByteArray());
                // rows is the number of rows with this url and is 0 when the url was never stored;
                // that count is what the receiver gets.
                int rows = resolver.update(BookmarksContract.CONTENT_URI, values, "url = ?", new String[] { url });
                reply(receiver, rows, userData);
            }
        });
    }

    @Override
    public void updateTitle(final String title, final String url, final IHistoryReceiver receiver,
            final Object userData) {
        // A null title is refused, but an empty title is written and clears the stored title.
        if (TextUtils.isEmpty(url) || title == null) {
            return;
        }
        runInBackground(new Runnable() {
            @Override
            public void run() {
                ContentValues values = new ContentValues();
                values.put("title", title);
                int rows = resolver.update(BookmarksContract.CONTENT_URI, values, "url = ?", new String[] { url });
                reply(receiver, rows, userData);
            }
        });
    }

    /**
     * Takes url out of the most-visited list: its visits go to 0 and rows kept only for the
     * visits are deleted.
     */
    @Override
    public void deleteMostVisited(String title, final String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        runInBackground(new Runnable() {
            @Override
            public void run() {
                // Plain history rows are deleted first. The update below then only meets the
                // bookmark rows that remain, and sets their visits to 0 so they leave the
                // most-visited list while staying bookmarks.
                resolver.delete(BookmarksContract.CONTENT_URI, "url = ? AND bookmark = 0", new String[] { url });
                ContentValues values = new ContentValues();
                values.put("visits", 0);
                resolver.update(BookmarksContract.CONTENT_URI, values, "url = ?", new String[] { url });
            }
        });
    }

    /**
     * Deletes the history rows of url on the calling thread; bookmarked rows lose only their
     * visits. time is not used: every visit of url goes.
     */
    @Override
    public boolean deleteHistory(String title, String url, long time, IHistoryReceiver receiver) {
        if (TextUtils.isEmpty(url)) {
            // Returns false without touching the database or calling the receiver.
            return false;
        }
        int deleted = resolver.delete(BookmarksContract.CONTENT_URI, "url = ? AND bookmark = 0", new String[] { url });
        ContentValues values = new ContentValues();
        values.put("visits", 0);
        values.put("user_entered", 0);
        // reset counts every bookmark row of url, including one that was never visited, because
        // the selection does not look at visits.
        int reset = resolver.update(BookmarksContract.CONTENT_URI, values, "url = ? AND bookmark = 1", new String[] { url });
        // The receiver is answered on the main thread even though the delete and update ran on the
        // caller's thread; userData is always null here.
        reply(receiver, url, null);
        // Example: one history row deleted and no bookmark gives 1 + 0 > 0, so true. A url with no
        // rows gives false.
        return deleted + reset > 0;
    }

    /**
     * Empties the most-visited list by setting every visit count to 0; the history by date stays.
     */
    @Override
    public void clearMostVisited(final IHistoryReceiver receiver, final Object userData) {
        runInBackground(new Runnable() {
            @Override
            public void run() {
                ContentValues values = new ContentValues();
                values.put("visits", 0);
                // Only rows with visits still above 0 are touched, so rows is the number of
                // entries actually taken off the list.
                int rows = resolver.update(BookmarksContract.CONTENT_URI, values, "visits > 0", null);
                reply(receiver, rows, userData);
            }
        });
    }

    /**
     * A load with a token reads the newest rows only; one without reads them all.
     */
    public void loadHistory(final Object token, final HistoryObserver observer, Object userData) {
        // Without an observer nobody would get the rows, so no query runs.
        if (observer == null) {
            return;
        }
        runInBackground(new Runnable() {
            @Override
            public void run() {
                final List<HistoryItem> items = new ArrayList<HistoryItem>();
                // The row limit is carried in the sort-order string. A token gives "date DESC
                // limit 50"; no token gives "date DESC" and every matching row.
                Cursor cursor = resolver.query(BookmarksContract.CONTENT_URI,
                        new String[] { "title", "url", "date" }, HISTORY_SELECTION, null,
                        "date DESC" + (token != null ? " limit " + QUICK_LOAD_ROWS : ""));
                // A null cursor counts as no rows, and the observer is still called, with an empty
                // list.
                if (cursor != null) {
                    try {
                        while (cursor.moveToNext()) {
                            HistoryItem item = new HistoryItem();
                            // Columns are read by their position in the projection above (0 title,
                            // 1 url, 2 date). Reordering the projection means changing these
                            // indexes.
                            item.title = cursor.getString(0);
                            item.url = cursor.getString(1);
                            item.time = cursor.getLong(2);
                            items.add(item);
                        }
                    } finally {
                        cursor.close();
                    }
                }
                // The list is complete before it is posted and the executor thread does not touch
                // it again.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        observer.onHistoryLoaded(token, items);
                    }
                });
            }
        });
    }

    /**
     * Removes the visits of url on the day of time, the day written with datePattern; bookmarks
     * of that url keep their row.
     */
    public void removeRecord(String title, final String url, final long time, final String datePattern) {
        if (TextUtils.isEmpty(url)) {
            // With an empty url nothing is queued; there is no receiver, so there is nothing to
            // report.
            return;
        }
        runInBackground(new Runnable() {
            @Override
            public void run() {
                // The day is compared as formatted text, so datePattern sets the precision. With
                // "yyyy-MM-dd", visits at 23:59 and at 00:01 the next day fall on different days;
                // with "yyyy-MM", the whole month would match.
                SimpleDateFormat format = new SimpleDateFormat(datePattern, Locale.getDefault());
                String day = format.format(new Date(time));
                // The url fills the only placeholder; HISTORY_SELECTION adds none of its own.
                Cursor cursor = resolver.query(BookmarksContract.CONTENT_URI,
                        new String[] { "_id", "date", "bookmark" }, "url = ? AND " + HISTORY_SELECTION,
                        new String[] { url }, null);
                if (cursor == null) {
                    return;
                }
                try {
                    while (cursor.moveToNext()) {
                        // Each row's date is formatted the same way as time, and rows on other
                        // days are left untouched.
                        if (!day.equals(format.format(new Date(cursor.getLong(1))))) {
                            continue;
                        }
                        // Rows are addressed by _id, not by url, so only that day's rows change.
                        String[] id = new String[] { Long.toString(cursor.getLong(0)) };
                        // A bookmark value of 0 deletes the history row. Any other value keeps the
                        // row and zeroes its counters, which also takes it out of
                        // HISTORY_SELECTION.
                        if (cursor.getInt(2) == 0) {
                            resolver.delete(BookmarksContract.CONTENT_URI, "_id = ?", id);
                        } else {
                            ContentValues values = new ContentValues();
                            values.put("visits", 0);
                            values.put("user_entered", 0);
                            resolver.update(BookmarksContract.CONTENT_URI, values, "_id = ?", id);
                        }
                    }
                } finally {
                    cursor.close();
                }
            }
        });
    }

    /**
     * Clears the whole history; bookmarks stay.
     */
    public void clearAll(final IHistoryReceiver receiver, final Object userData) {
        runInBackground(new Runnable() {
            @Override
            public void run() {
                // Which rows go is up to the contract helper; the receiver gets null once the
                // helper returns.
                BookmarksContract.clearHistory(resolver);
                reply(receiver, null, userData);
            }
        });
    }
}
