/*
 * Exercises the downloads screen against real provider rows and real files. A helper writes a
 * file, inserts a matching row through DownloadProvider's asynchronous insert and waits for its
 * id. Each download test starts the provider before inserting and the controller after, then
 * builds DownloadActivity and polls its expandable list. In that list, group 0 holds the partial
 * row and group 1 the finished ones. The file-manager tests go from the files tab's category view
 * into a ToolkitActivity, open a row's popup menu and pick Rename or Share. They then check the
 * dialog, the files on disk or the outgoing share intent.
 */
package com.drarivik.toolkit.download;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.armorfly.premium.R;
import com.drarivik.browser.RunningBrowser;
import com.drarivik.browser.TestKApplication;
import com.drarivik.browser.privatealbum.utils.AlbumStorage;
import com.drarivik.browser.widget.tablayout.CustomViewPager;
import com.drarivik.toolkit.ToolkitActivity;
import com.drarivik.download_refactor.DownloadController;
import com.drarivik.download_refactor.db.DownloadProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The downloads screen in the browser's process: the status tab lists downloading and finished
 * items from the rows, a tap on a paused item asks the download service to resume it, the
 * files tab counts the files in the download folders by category, Share on a file of a
 * category's list offers it to other apps, and Rename, from either list, keeps the whole name
 * of a file whose name holds a '#'.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestKApplication.class)
public class DownloadActivityTest {

    /**
     * A polled predicate; met() runs on the test thread after each main-looper idle.
     */
    interface Condition {
        boolean met();
    }

    /**
     * Polls up to 100 times with 50 ms sleeps, about 5 s in all. It drains the main looper before
     * every check so posted UI updates land, while the sleep gives background threads real time.
     * Throws an AssertionError if the condition never holds.
     */
    private static void await(Condition c) throws Exception {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (c.met()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    /**
     * Writes current zero bytes so the file's size on disk matches the row's current_bytes, then
     * inserts the row and waits for the provider's callback to return the new id; part.bin, for
     * example, gets 10 bytes with total_bytes 100.
     */
    private static long insertRow(File file, int status, long current, long total) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        // The int cast limits current to int range; the tests pass at most 100.
        out.write(new byte[(int) current]);
        out.close();
        ContentValues values = new ContentValues();
        values.put("uri", "http://127.0.0.1:9/" + file.getName());
        values.put("file", file.getPath());
        values.put("status", status);
        values.put("current_bytes", current);
        values.put("total_bytes", total);
        values.put("partial", 1);
        // The callback may run on another thread, so the id comes back through a one-slot array
        // and the latch publishes it to the test thread.
        final long[] id = new long[1];
        final CountDownLatch done = new CountDownLatch(1);
        DownloadProvider.getInstance().insert(values, new DownloadProvider.InsertDownloadCallback() {
            public void onInserted(long taskId) {
                id[0] = taskId;
                done.countDown();
            }
        });
        // If no callback arrives within 5 s, await's false result is ignored, and id[0] stays 0
        // and is returned as the row id.
        done.await(5, TimeUnit.SECONDS);
        return id[0];
    }

    @Test
    public void statusListGroupsTheRowsAndATapResumesAPausedDownload() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Wi-Fi is made the active network before the provider and controller start.
        RunningBrowser.connect(ConnectivityManager.TYPE_WIFI);
        DownloadProvider.getInstance().init(context);
        File dir = new File(context.getFilesDir(), "dl");
        dir.mkdirs();
        // One finished row (100 of 100 bytes) and one partial row (10 of 100) give one child per
        // group; only the partial row's id is kept, as it is the one the tap should resume.
        insertRow(new File(dir, "done.bin"), 200, 100, 100);
        final long paused = insertRow(new File(dir, "part.bin"), 193, 10, 100);
        // The controller is initialised only after both rows exist.
        DownloadController.getInstance().init(context);

        DownloadActivity activity = Robolectric.buildActivity(DownloadActivity.class).setup().get();
        final DownloadListView list = (DownloadListView) activity.findViewById(android.R.id.list);
        await(new Condition() {
            public boolean met() {
                ExpandableListAdapter a = list.getExpandableListAdapter();
                // Both groups are checked together because the adapter fills in asynchronously;
                // checking one alone could pass before the other row arrives.
                return a != null && a.getChildrenCount(0) == 1 && a.getChildrenCount(1) == 1;
            }
        });

        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // Building the child view directly with a null convertView gives a fresh row bound to
        // group 0's first item, the partial download.
        View row = adapter.getChildView(0, 0, false, null, list);
        row.findViewById(R.id.download_status_layout).performClick();
        ShadowApplication app = shadowOf(activity.getApplication());
        Intent started;
        long resumed = -1;
        // Drains every queued service start and keeps the id of the last RESUME_DOWNLOAD, so other
        // starts made during setup don't interfere.
        while ((started = app.getNextStartedService()) != null) {
            if ("RESUME_DOWNLOAD".equals(started.getAction())) {
                resumed = started.getLongExtra("download_id", -1);
            }
        }
        // A resumed value of -1 means no RESUME_DOWNLOAD intent was started at all.
        assertEquals(paused, resumed);
    }

    /**
     * Puts the file in the download folder, opens the zip list from the downloads screen's files tab
     * and chooses the entry from the menu of the file's row.
     */
    private static ListView chooseInTheZipList(final File file, int entry) throws Exception {
        // The file is written before any screen is built, so the files tab's scan can find it.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[64]);
        out.close();

        DownloadActivity downloads = Robolectric.buildActivity(DownloadActivity.class).setup().get();
        ((CustomViewPager) downloads.findViewById(R.id.downloads_files_pager)).setCurrentItem(1);
        // Page 1 of the pager is the files tab; the idle lets it lay out before R.id.rar is looked
        // up and clicked.
        shadowOf(Looper.getMainLooper()).idle();
        downloads.findViewById(R.id.rar).performClick();
        // The click only records an intent; that exact intent is replayed into a new
        // ToolkitActivity to open the list.
        Activity files = Robolectric.buildActivity(ToolkitActivity.class, shadowOf(downloads).getNextStartedActivity())
                .setup().get();
        final ListView list = (ListView) files.findViewById(R.id.list_files);
        await(new Condition() {
            public boolean met() {
                // RunningBrowser.findText searches the list's views for the file name, so the
                // condition holds only once the adapter has bound that row.
                return list.getAdapter() != null && RunningBrowser.findText(list, file.getName()) != null;
            }
        });
        View row = RunningBrowser.findText(list, file.getName());
        // findText may return a nested view; climbing to the list's direct child gives a view that
        // getPositionForView accepts.
        while (row.getParent() != list) {
            row = (View) row.getParent();
        }
        int position = list.getPositionForView(row);
        // The long-click listener is called directly, with the position as both position and id,
        // to open the row's popup menu.
        list.getOnItemLongClickListener().onItemLongClick(list, row, position, position);
        // choosePopup picks the menu entry by its string resource, such as
        // R.string.menu_text_rename or R.string.share.
        RunningBrowser.choosePopup(entry);
        return list;
    }

    /** Checks the base name that the rename dialog shows, types a new one and saves. */
    private static void rename(String shown, String typed) {
        Dialog dialog = RunningBrowser.shownDialog();
        EditText name = (EditText) dialog.findViewById(R.id.name_edit);
        // The dialog shows only the base name; saving puts the extension back, so typing memo for
        // notes #1.zip gives memo.zip.
        assertEquals(shown, name.getText().toString());
        name.setText(typed);
        // dialog_doublebtn_left is the button that confirms the rename.
        dialog.findViewById(R.id.dialog_doublebtn_left).performClick();
    }

    @Test
    public void renameOfADownloadedFileKeepsItsWholeName() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DownloadProvider.getInstance().init(context);
        File dir = new File(context.getFilesDir(), "dl");
        dir.mkdirs();
        // The '#' checks that the whole name survives: notes #1.zip must show as notes #1, not be
        // cut at the '#'.
        File file = new File(dir, "notes #1.zip");
        insertRow(file, 200, 64, 64);
        DownloadController.getInstance().init(context);

        DownloadActivity activity = Robolectric.buildActivity(DownloadActivity.class).setup().get();
        final DownloadListView list = (DownloadListView) activity.findViewById(android.R.id.list);
        final DownloadListItemView[] row = new DownloadListItemView[1];
        await(new Condition() {
            public boolean met() {
                ExpandableListAdapter a = list.getExpandableListAdapter();
                // The row's place in group 1 isn't fixed, so every child of the group is built and
                // matched by file name.
                for (int i = 0; a != null && i < a.getChildrenCount(1); i++) {
                    row[0] = (DownloadListItemView) a.getChildView(1, i, false, null, list);
                    if ("notes #1.zip".equals(row[0].getFileName())) {
                        return true;
                    }
                }
                return false;
            }
        });
        // On a finished row, a click on the status area opens the menu the rename is chosen from.
        row[0].findViewById(R.id.download_status_layout).performClick();
        RunningBrowser.choosePopup(R.string.menu_text_rename);
        rename("notes #1", "memo");

        // The old name is gone, and the new file carries the original .zip extension.
        assertFalse(file.exists());
        assertTrue(new File(dir, "memo.zip").exists());
    }

    @Test
    public void renameInAFileManagerListKeepsTheWholeName() throws Exception {
        // The file goes under AlbumStorage's storage dir, which the files tab lists; no provider
        // row is involved here.
        File dir = new File(AlbumStorage.getStorageDir());
        File file = new File(dir, "notes #1.zip");
        final ListView list = chooseInTheZipList(file, R.string.menu_text_rename);
        // Here the typed name itself holds a '#', and the extension is still appended: memo #2
        // becomes memo #2.zip.
        rename("notes #1", "memo #2");

        final File renamed = new File(dir, "memo #2.zip");
        // This rename finishes in the background, so the test polls until the disk and the list
        // both show the new name.
        await(new Condition() {
            public boolean met() {
                return renamed.exists() && RunningBrowser.findText(list, renamed.getName()) != null;
            }
        });
        assertFalse(file.exists());
    }

    @Test
    public void filesTabCountsTheDownloadedFilesByCategory() throws Exception {
        File dir = new File(AlbumStorage.getStorageDir());
        dir.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(dir, "tool.apk"));
        // 2048 bytes makes the category's text contain a 2, as the last check requires.
        out.write(new byte[2048]);
        out.close();

        DownloadActivity activity = Robolectric.buildActivity(DownloadActivity.class).setup().get();
        ((CustomViewPager) activity.findViewById(R.id.downloads_files_pager)).setCurrentItem(1);
        final DownloadActivity a = activity;
        await(new Condition() {
            public boolean met() {
                View apk = a.findViewById(R.id.apk);
                TextView count = apk == null ? null : (TextView) apk.findViewById(R.id.category_num);
                // The count text starts with the number of files and a space; waiting for "1 "
                // expects this apk to be the folder's only one.
                return count != null && count.getText().toString().startsWith("1 ");
            }
        });
        assertTrue(((TextView) activity.findViewById(R.id.apk).findViewById(R.id.category_num)).getText().toString()
                .contains("2"));
    }

    @Test
    public void shareOnAFileOfTheFileManagerOffersItToOtherApps() throws Exception {
        File file = new File(AlbumStorage.getStorageDir(), "notes.zip");
        chooseInTheZipList(file, R.string.share);

        // The share intent is read from the application's shadow, not the activity's, because that
        // is where the test expects it to be started.
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        Uri stream = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        // The file goes out as a content URI whose path ends in the file's name, not as a plain
        // file path.
        assertTrue(stream.getPath(), stream.getPath().endsWith("/" + file.getName()));
        // The MIME type matches the .zip extension.
        assertEquals("application/zip", sent.getType());
    }
}
