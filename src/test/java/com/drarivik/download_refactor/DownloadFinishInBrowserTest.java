/*
 * Drives a finished download through the browser process from end to end. The test writes a
 * 512-byte file of zeros and inserts its row through DownloadProvider, whose callback hands back
 * the new id. It waits until DownloadController holds that row as a task, then sends the broadcast
 * that marks the transfer as ended. Finally it polls the downloads database directly through
 * viruscheck until the stored value differs from -2, and expects -1. Each wait advances the main
 * looper by 50 ms and sleeps 50 ms, up to 100 times, so both main-thread handlers and background
 * work get to run.
 */
package com.drarivik.download_refactor;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.drarivik.browser.TestKApplication;
import com.drarivik.browser.screen.BrowserActivity;
import com.drarivik.download_refactor.db.DownloadProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A download the service reports finished, as the browser's process hears it: an APK is scanned
 * and the result kept on its row.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestKApplication.class)
public class DownloadFinishInBrowserTest {

    /**
     * Reads the viruscheck column straight from the downloads.db file, opened read-only, instead
     * of going through the provider. It returns -100 when no row has the id, which ends the
     * caller's polling loop and then fails its assertion.
     */
    private static int viruscheck(Context context, long id) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("downloads.db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        try {
            Cursor c = db.rawQuery("SELECT viruscheck FROM downloads WHERE _id=?", new String[]{String.valueOf(id)});
            int v = c.moveToFirst() ? c.getInt(0) : -100;
            c.close();
            return v;
        } finally {
            // Closing in finally releases the connection even when the query throws; every poll
            // opens a fresh one.
            db.close();
        }
    }

    @Test
    public void finishedApkIsScannedAndTheResultKept() throws Exception {
        BrowserActivity activity = com.drarivik.browser.RunningBrowser.start().activity;
        Context context = activity.getApplicationContext();
        File apk = new File(context.getFilesDir(), "tool.apk");
        FileOutputStream out = new FileOutputStream(apk);
        out.write(new byte[512]);
        out.close();

        // The provider is initialized with the context before insert is called. The row claims 512
        // of 512 bytes, which matches the file written above.
        DownloadProvider.getInstance().init(context);
        ContentValues values = new ContentValues();
        values.put("uri", "http://127.0.0.1:9/tool.apk");
        values.put("file", apk.getPath());
        values.put("status", 200);
        values.put("current_bytes", 512);
        values.put("total_bytes", 512);
        // The callback's id has to escape an anonymous class, so it travels in a one-element
        // array, and the latch tells the test when the id is set.
        final long[] id = new long[1];
        final CountDownLatch inserted = new CountDownLatch(1);
        DownloadProvider.getInstance().insert(values, new DownloadProvider.InsertDownloadCallback() {
            public void onInserted(long taskId) {
                id[0] = taskId;
                inserted.countDown();
            }
        });
        assertTrue(inserted.await(5, TimeUnit.SECONDS));
        // init runs only when the controller reports it is not yet initialized.
        if (!DownloadController.isInitialized()) {
            DownloadController.getInstance().init(context);
        }
        DownloadController.getInstance().hasRunningTasks();
        // Waits up to 100 rounds for the controller to hold a task for the new id, so that the
        // broadcast below has a task to act on.
        for (int i = 0; i < 100 && DownloadController.getInstance().getTask(id[0]) == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        // what KBrowserService broadcasts when the transfer ends
        context.sendBroadcast(new Intent("action_broadcast").putExtra("download_broadcast_type", 1)
                .putExtra("download_id", id[0]).putExtra("download_status", 8).putExtra("download_reason", 0));
        // -2 is only the starting value: the loop stops once the stored column differs from it, or
        // after 100 polls.
        int result = -2;
        for (int i = 0; i < 100 && result == -2; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
            result = viruscheck(context, id[0]);
        }
        // the file is no real APK, so the scan reports that it could not scan it
        assertEquals(-1, result);
    }
}
