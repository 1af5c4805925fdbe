/*
 * Runs real downloads end to end in the download service's process. Each test starts a transfer
 * with a command intent to the service, then waits on rows of downloads.db read straight from disk
 * and on the file written into dir. setUp clears static instances, sets the thread count, reports
 * Wi-Fi connected, registers free space and starts the local server and the service; tearDown
 * stops both and resets static state. The server can hold a transfer or fail a request, so pause,
 * resume, retry and restart happen at known points. awaitTrue polls while idling the main looper.
 */
package com.drarivik.download_refactor;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;

import com.drarivik.browser.KBrowserService;
import com.drarivik.download_refactor.db.DownloadProvider;
import com.drarivik.download_refactor.netstatus_manager.NetworkStatusChecker;
import com.drarivik.download_refactor.netstatus_manager.NetworkStatusManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.RandomAccessFile;

import ks.cm.antivirus.common.utils.ProcessUtils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The download engine as it runs in the download service's process: KBrowserService takes the
 * commands, DownloadController drives DownloadManagerImp, the rows live in DownloadProvider and
 * the files come from a small HTTP server on this machine.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ServiceProcessApplication.class)
public class DownloadEngineTest {
    /**
     * The file size the server is built with; awaitBytes waits for only 4096 of these bytes.
     */
    private static final int SIZE = 256 * 1024;
    private Context context;
    private TestFileServer server;
    private KBrowserService service;
    private ServiceController<KBrowserService> serviceController;
    /**
     * Target directory for every download; each test uses its own file names inside it.
     */
    private File dir;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Clears the static instance field of each class through reflection, so nothing from a
        // previous test's service is reused.
        for (Class<?> c : new Class<?>[]{DownloadController.class,
                NetworkStatusManager.class, NetworkStatusChecker.class}) {
            ReflectionHelpers.setStaticField(c, "instance", null);
        }
        // The static threadCount is set to 3 before the service is built.
        ReflectionHelpers.setStaticField(DownloadConfig.class, "threadCount", 3);
        // Connected Wi-Fi is the default; the Wi-Fi-only test switches to mobile itself.
        setNetwork(ConnectivityManager.TYPE_WIFI, true);
        dir = new File(context.getFilesDir(), "dl");
        dir.mkdirs();
        // the device has room for the downloads
        ShadowStatFs.registerStats(dir, 100000, 100000, 100000);
        server = new TestFileServer(SIZE);
        // Only create is run on the service; commands then go straight to onStartCommand.
        serviceController = Robolectric.buildService(KBrowserService.class).create();
        service = serviceController.get();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        serviceController.destroy();
        // transfers still running end before the next test opens its own database
        Thread.sleep(300);
        DownloadProvider.getInstance().release();
        // the next test runs in the main process again
        ReflectionHelpers.setStaticField(ProcessUtils.class, "mainProcessState", -1);
        // Clears the service's static instance, so the next buildService starts from nothing.
        ReflectionHelpers.setStaticField(KBrowserService.class, "instance", null);
    }

    @Test
    public void startedDownloadCompletesAndShowsTheDoneNotification() throws Exception {
        // Holding the server lets the test see the task mid-transfer, before it can finish.
        server.hold();
        final long id = start("ranged.bin", "a.bin");
        awaitBytes(id);
        // the main thread takes in the added task (and posts its running notification) while the
        // transfer is held, as it does at once in the app; else that late post covers the done one
        awaitTrue(new Condition() {
            public boolean met() {
                return DownloadController.getInstance().getTask(id) != null;
            }
        });
        server.release();
        awaitRow(id, 200);
        // The whole file must match the served data byte for byte.
        assertArrayEquals(server.data, read(new File(dir, "a.bin")));
        final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // the finished state is the one that cancels itself on a tap
        awaitTrue(new Condition() {
            public boolean met() {
                // The done notification's id is the download id plus 4096; for id 1 that is 4097.
                Notification done = shadowOf(nm).getNotification((int) id + 4096);
                return done != null && (done.flags & Notification.FLAG_AUTO_CANCEL) != 0;
            }
        });
        // The controller's task is expected to end in status 8, a value separate from the row's
        // status 200.
        assertEquals(8, DownloadController.getInstance().getTask(id).status);
    }

    @Test
    public void pausedDownloadResumesWithARangeRequest() throws Exception {
        server.hold();
        long id = start("ranged.bin", "b.bin");
        awaitBytes(id);
        // Pause is sent while the transfer is held and at least 4096 bytes are on disk, so it
        // stops partway.
        send("PAUSE_DOWNLOAD", id);
        awaitRow(id, StatusMapper.PAUSED);
        // The server is released before the resume, so the resumed request can run through.
        server.release();
        send("RESUME_DOWNLOAD", id);
        awaitRow(id, 200);
        assertArrayEquals(server.data, read(new File(dir, "b.bin")));
        // The last Range value the server logged must start with "bytes=".
        assertTrue(server.ranges.get(server.ranges.size() - 1).startsWith("bytes="));
        assertTrue(DownloadController.getInstance().isPartialSupported(id));
    }

    @Test
    public void serverWithoutRangesCannotResumeButRestartsFromZero() throws Exception {
        server.hold();
        // Same steps as the ranged test but with plain.bin; here the resume ends in CANNOT_RESUME
        // instead of 200.
        long id = start("plain.bin", "c.bin");
        awaitBytes(id);
        send("PAUSE_DOWNLOAD", id);
        awaitRow(id, StatusMapper.PAUSED);
        server.release();
        send("RESUME_DOWNLOAD", id);
        awaitRow(id, StatusMapper.CANNOT_RESUME);
        assertEquals(1008, StatusMapper.toReason(StatusMapper.CANNOT_RESUME));
        // Restart runs after CANNOT_RESUME and must still produce the full file.
        send("RESTART_DOWNLOAD", id);
        awaitRow(id, 200);
        assertArrayEquals(server.data, read(new File(dir, "c.bin")));
    }

    @Test
    public void failedDownloadIsRetried() throws Exception {
        // The server fails one request only; the row settles at 503, which the mapper turns into
        // status 16.
        server.failuresLeft = 1;
        long id = start("ranged.bin", "d.bin");
        awaitRow(id, 503);
        assertEquals(16, StatusMapper.toStatus(503));
        // The resume runs against a server with no failures left, so it completes.
        send("RESUME_DOWNLOAD", id);
        awaitRow(id, 200);
        assertArrayEquals(server.data, read(new File(dir, "d.bin")));
    }

    @Test
    public void parallelLimitKeepsTheSecondDownloadPending() throws Exception {
        // A count command through the service lowers the parallel limit to 1 before either
        // download starts.
        Intent count = new Intent("UPDATE_DOWNLOAD_COUNT").putExtra("download_thread_count", 1);
        service.onStartCommand(count, 0, 0);
        server.hold();
        long first = start("ranged.bin", "e1.bin");
        awaitBytes(first);
        long second = start("ranged.bin", "e2.bin");
        // With the first download held and the limit at 1, the second must go to PENDING.
        awaitRow(second, StatusMapper.PENDING);
        // Waits 300 ms and checks again, so a later switch out of PENDING is caught.
        Thread.sleep(300);
        assertEquals(StatusMapper.PENDING, row(second, "status"));
        server.release();
        awaitRow(first, 200);
        // Once the first completes, the second must complete too with no further command.
        awaitRow(second, 200);
    }

    @Test
    public void wifiOnlyDownloadWaitsOnMobileAndGoesOnWhenWifiReturns() throws Exception {
        // Wi-Fi only is turned on through the service before the network is switched to mobile.
        service.onStartCommand(new Intent("SET_WIFI_DOWNLOAD_STATUS").putExtra("put_value", true), 0, 0);
        setNetwork(ConnectivityManager.TYPE_MOBILE, true);
        // The network manager gets an executor that runs its check at once; the broadcast and the
        // looper idle then let it see the mobile network before the download starts.
        NetworkStatusManager.getInstance().init(context, BackgroundExecutorForTest.INSTANCE);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        long id = start("ranged.bin", "f.bin");
        awaitRow(id, StatusMapper.QUEUED_FOR_WIFI);
        assertEquals(13, StatusMapper.toReason(StatusMapper.QUEUED_FOR_WIFI));
        setNetwork(ConnectivityManager.TYPE_WIFI, true);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Up to 50 rounds of 100 ms, idling the looper each time so the posted broadcast handling
        // runs, stopping once the row reaches 200.
        for (int i = 0; i < 50 && row(id, "status") != 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertEquals(200, row(id, "status"));
    }

    @Test
    public void deleteRemovesTheRowAndTheFile() throws Exception {
        long id = start("ranged.bin", "g.bin");
        awaitRow(id, 200);
        // The ids go as a long array, and download_delete_file true asks for the file to be
        // removed too; the row itself disappears, so the wait is on the row count.
        Intent delete = new Intent("DELETE_DOWNLOAD").putExtra("download_id", new long[]{id})
                .putExtra("download_delete_file", true);
        service.onStartCommand(delete, 0, 0);
        awaitTrue(new Condition() {
            public boolean met() {
                // This test adds one row only, so a count of zero means that row is gone.
                return rowCount() == 0;
            }
        });
        assertFalse(new File(dir, "g.bin").exists());
    }

    @Test
    public void notificationClickPausesARunningDownloadAndResumesAPausedOne() throws Exception {
        server.hold();
        long id = start("ranged.bin", "h.bin");
        awaitBytes(id);
        // The click is sent only after the newest task reports partial support.
        awaitTrue(new Condition() {
            public boolean met() {
                DownloadItemInfo info = DownloadController.getInstance().getTask(lastId());
                return info != null && info.isPartialSupported();
            }
        });
        // The same click intent is sent twice: the first time while running it pauses, the second
        // time while paused it resumes; the id goes as an int.
        Intent click = new Intent("com.drarivik.intent.action.download_nofity_onclick")
                .putExtra("download_notification_status_key_id", (int) id);
        context.sendBroadcast(click);
        awaitRow(id, StatusMapper.PAUSED);
        server.release();
        // Waits for the controller's task to reach status 4 before the second click.
        awaitTrue(new Condition() {
            public boolean met() {
                DownloadItemInfo info = DownloadController.getInstance().getTask(lastId());
                return info != null && info.status == 4;
            }
        });
        context.sendBroadcast(click);
        awaitRow(id, 200);
    }

    // --- helpers

    private long start(String name, String fileName) throws Exception {
        // Counts rows before the command, so the wait below knows when the new row is there: 2
        // rows before means waiting for 3.
        int before = rowCount();
        Request request = new Request(Uri.parse(server.url(name)));
        request.setDestinationDirectory(dir.getPath(), fileName);
        Intent intent = new Intent("START_DOWNLOAD_FILE").putExtra("download_request", request);
        service.onStartCommand(intent, 0, 0);
        final int expected = before + 1;
        awaitTrue(new Condition() {
            public boolean met() {
                return rowCount() >= expected;
            }
        });
        // The newest row is taken as this download's id.
        return lastId();
    }

    private void send(String action, long id) {
        // Every per-download command carries the id as a long under download_id.
        service.onStartCommand(new Intent(action).putExtra("download_id", id), 0, 0);
    }

    private void awaitRow(final long id, final int status) throws Exception {
        awaitTrue(new Condition() {
            public boolean met() {
                return row(id, "status") == status;
            }
        });
    }

    private void awaitBytes(final long id) throws Exception {
        awaitTrue(new Condition() {
            public boolean met() {
                // Only the file name is taken from the row, and it is looked up in dir.
                File f = new File(dir, new File(rowFile(id)).getName());
                // 4096 bytes on disk shows the transfer has begun, which the hold and pause steps
                // need before they act.
                return f.length() >= 4096;
            }
        });
    }

    interface Condition {
        boolean met();
    }

    private void awaitTrue(Condition c) throws Exception {
        // 600 polls 50 ms apart give about 30 seconds; each failed poll idles the main looper so
        // posted work can run before the next check.
        for (int i = 0; i < 600; i++) {
            if (c.met()) {
                return;
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    private SQLiteDatabase db() {
        // Opens a new read-only connection on each call; every helper closes it in finally.
        return SQLiteDatabase.openDatabase(context.getDatabasePath("downloads.db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
    }

    private int rowCount() {
        // Before the provider has created the file, the count is 0 instead of failing to open.
        if (!context.getDatabasePath("downloads.db").exists()) {
            return 0;
        }
        SQLiteDatabase db = db();
        try {
            Cursor c = db.rawQuery("SELECT count(*) FROM downloads", null);
            c.moveToFirst();
            int n = c.getInt(0);
            c.close();
            return n;
        } catch (android.database.sqlite.SQLiteException e) {
            // the file exists but its table is still being made
            return 0;
        } finally {
            db.close();
        }
    }

    private long lastId() {
        SQLiteDatabase db = db();
        try {
            Cursor c = db.rawQuery("SELECT max(_id) FROM downloads", null);
            c.moveToFirst();
            long n = c.getLong(0);
            c.close();
            return n;
        } finally {
            db.close();
        }
    }

    private int row(long id, String column) {
        SQLiteDatabase db = db();
        try {
            Cursor c = db.rawQuery("SELECT " + column + " FROM downloads WHERE _id=?", new String[]{String.valueOf(id)});
            // A missing row reads as -1, which equals none of the statuses awaited here.
            int v = c.moveToFirst() ? c.getInt(0) : -1;
            c.close();
            return v;
        } finally {
            db.close();
        }
    }

    private String rowFile(long id) {
        SQLiteDatabase db = db();
        try {
            Cursor c = db.rawQuery("SELECT file FROM downloads WHERE _id=?", new String[]{String.valueOf(id)});
            // A missing row gives an empty path rather than null.
            String v = c.moveToFirst() ? c.getString(0) : "";
            c.close();
            return v;
        } finally {
            db.close();
        }
    }

    private static byte[] read(File f) throws Exception {
        RandomAccessFile in = new RandomAccessFile(f, "r");
        // The cast limits the read to int size; the served files are 256 KiB.
        byte[] b = new byte[(int) in.length()];
        in.readFully(b);
        in.close();
        return b;
    }

    private void setNetwork(int type, boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both the detailed state and the plain state follow the connected flag; the other fields
        // are fixed.
        NetworkInfo info = ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(cm).setActiveNetworkInfo(info);
    }


    /** Runs the connectivity check right away on the calling thread. */
    enum BackgroundExecutorForTest implements java.util.concurrent.Executor {
        INSTANCE;

        public void execute(Runnable r) {
            r.run();
        }
    }
}
