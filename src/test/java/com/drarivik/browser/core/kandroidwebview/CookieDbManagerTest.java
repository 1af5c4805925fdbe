/*
 * Lays out a WebView data folder by hand, a "Local Storage" directory with one file and a
 * "Cookies" SQLite table with two rows, then runs a save and a clear through CookieDbManager. Both
 * requests finish in the background, so the test waits for "Local Storage.zip" to appear after the
 * save and to vanish after the clear. Between the two, it changes a storage file, adds a new one
 * and inserts a newer cookie. The checks compare the files and the cookie creation times with what
 * existed at save time.
 */
package com.drarivik.browser.core.kandroidwebview;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The private-session rollback: a save (true) snapshots Local Storage and the newest cookie; a
 * clear (false) puts the storage back and deletes the cookies set since.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CookieDbManagerTest {

    /**
     * Replaces the file's contents with the UTF-8 bytes of the text, creating it if needed.
     */
    private static void write(File file, String text) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.close();
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Polls up to 100 times at 50 ms, about five seconds, then fails unless the file has reached
     * the wanted state.
     */
    private static void waitFor(File file, boolean exists) throws InterruptedException {
        for (int i = 0; i < 100 && file.exists() != exists; i++) {
            Thread.sleep(50);
        }
        assertEquals(exists, file.exists());
    }

    /**
     * Returns every cookie's creation_utc in ascending order, opening the database read-only and
     * closing cursor and database before returning.
     */
    private static List<Long> cookieTimes(File db) {
        SQLiteDatabase database = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        List<Long> times = new ArrayList<Long>();
        Cursor c = database.rawQuery("SELECT creation_utc FROM cookies ORDER BY creation_utc", null);
        while (c.moveToNext()) {
            times.add(c.getLong(0));
        }
        c.close();
        database.close();
        return times;
    }

    @Test
    public void clearAfterSaveRestoresStorageAndDropsNewCookies() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Context.getDir creates or returns the app's private directory for this name, the folder
        // the manager works in.
        File webviewDir = context.getDir("webview", 0);
        File storage = new File(webviewDir, "Local Storage");
        storage.mkdirs();
        File page = new File(storage, "site.localstorage");
        write(page, "before");
        File cookies = new File(webviewDir, "Cookies");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(cookies, null);
        // Only creation_utc is read back later; the other two columns just make each row distinct.
        db.execSQL("CREATE TABLE cookies (creation_utc INTEGER, host_key TEXT, name TEXT)");
        db.execSQL("INSERT INTO cookies VALUES (1000, 'a.example', 'x')");
        db.execSQL("INSERT INTO cookies VALUES (2000, 'b.example', 'y')");
        db.close();

        CookieDbManager manager = CookieDbManager.getInstance(context);
        manager.requestCookieOperation(true);
        // The snapshot is a zip placed next to the storage folder, named after it plus ".zip".
        File zip = new File(storage.getPath() + ".zip");
        waitFor(zip, true);
        // The zip's appearance is the only sign of progress, so the short pause gives the rest of
        // the save time to finish before the session changes anything.
        Thread.sleep(200);

        // The private session writes storage and sets a cookie.
        write(page, "during");
        File added = new File(storage, "other.localstorage");
        write(added, "new");
        db = SQLiteDatabase.openDatabase(cookies.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // Creation time 3000 is newer than both cookies present at the save.
        db.execSQL("INSERT INTO cookies VALUES (3000, 'c.example', 'z')");
        db.close();

        manager.requestCookieOperation(false);
        waitFor(zip, false);
        Thread.sleep(200);

        assertEquals("before", read(page));
        // Files created after the save are removed, not only changed files restored.
        assertFalse(added.exists());
        List<Long> times = cookieTimes(cookies);
        assertEquals(2, times.size());
        // Cookies 1000 and 2000 survive; 3000, created after the save, is deleted.
        assertTrue(times.contains(1000L) && times.contains(2000L));
    }
}
