/*
 * Drives the bookmarks-and-history page inside ToolkitActivity under Robolectric. Each test seeds
 * data through the browser's bookmark and history managers or straight through the bookmarks
 * content provider, then opens the page with ToolkitActivityTest.open and acts on its views. List
 * adapters fill in later, so every test polls with await before touching rows; await idles the
 * main looper before each check. Rows are found by their visible text with
 * RunningBrowser.findText. Popups and dialogs are answered through RunningBrowser.choosePopup and
 * the latest Robolectric dialog. The helpers stored, tapRowMenu and more keep provider lookups and
 * menu taps in one place.
 */
package com.drarivik.toolkit;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.armorfly.premium.R;
import com.drarivik.browser.BrowserEngine;
import com.drarivik.browser.RunningBrowser;
import com.drarivik.browser.TestKApplication;
import com.drarivik.browser.android.provider.BookmarksContract;
import com.drarivik.browser.model.IBookmark;
import com.drarivik.browser.model.impl.BrowserHistoryModel;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.browser.view.impl.KTitle;
import com.drarivik.browser.widget.tablayout.CustomViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import static com.drarivik.toolkit.ToolkitActivityTest.open;
import static com.drarivik.toolkit.ToolkitActivityTest.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The two-tab bookmarks and history page: saved bookmarks and today's visits are listed, a tap
 * hands the URL back to the browser, the title's More makes a folder and imports Chrome's
 * bookmarks, a bookmark is edited from its row menu, and the restore-tabs box keeps its setting.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestKApplication.class)
public class BookmarkHistoryViewTest {

    /**
     * Polled by await up to 100 times, so met should be cheap and change nothing.
     */
    interface Condition {
        boolean met();
    }

    /**
     * Runs queued main-looper work, then checks the condition, sleeping 50 ms between tries. After
     * 100 failed tries, about 5 seconds of sleeping, it throws AssertionError, so a stuck wait
     * fails the test instead of hanging. Idling before each check lets work posted to the main
     * looper, such as adapter updates, run before the condition is read.
     */
    static void await(Condition c) throws Exception {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (c.met()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    @Test
    public void tappedBookmarkIsHandedBackToTheBrowser() throws Exception {
        // The bookmark is added through the engine's manager before the page opens, so the page
        // finds it when it first loads its list.
        IBookmark bookmarks = BrowserEngine.getInstance().getManagers().getBookmark();
        IBookmark.BookmarkNode node = new IBookmark.BookmarkNode(false);
        node.title = "Example";
        node.url = "http://example.org";
        // The parent is a fresh folder with an empty title. The later search only needs Example to
        // show up at some row of bookmark_list.
        bookmarks.addNode(IBookmark.BookmarkNode.createFolder(""), node);

        ToolkitActivity activity = open(R.layout.bookmark_history_view);
        final ListView list = (ListView) activity.findViewById(R.id.bookmark_list);
        await(new Condition() {
            public boolean met() {
                ListAdapter a = list.getAdapter();
                return a != null && a.getCount() > 0;
            }
        });
        // The list may hold other rows as well, so rows are built one by one from the adapter
        // until one shows Example in bookmark_name. The loop has no bound of its own and relies on
        // that row existing.
        int position = 0;
        android.view.View row = list.getAdapter().getView(0, null, list);
        while (!(row.findViewById(R.id.bookmark_name) instanceof android.widget.TextView
                && "Example".equals(((android.widget.TextView) row.findViewById(R.id.bookmark_name)).getText().toString()))) {
            position++;
            row = list.getAdapter().getView(position, null, list);
        }
        // The position is also passed as the id. The page must then set a result intent whose
        // action is the bookmark URL and whose _click_ extra is true.
        list.performItemClick(row, position, position);
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("http://example.org", result.getAction());
        assertTrue(result.getBooleanExtra("_click_", false));
    }

    @Test
    public void todaysVisitIsListedAndRestoreTabsIsKept() throws Exception {
        // The manager is cast to BrowserHistoryModel to reach addHistoryItem. Stamping the visit
        // with the current time places it in today's group.
        BrowserHistoryModel history = (BrowserHistoryModel) BrowserEngine.getInstance().getManagers().getHistory();
        history.addHistoryItem("Example", "http://example.org/", System.currentTimeMillis(), null, null, null);

        // Pager item 1 is the history tab, and the test switches to it right after opening.
        ToolkitActivity activity = open(R.layout.bookmark_history_view);
        ((CustomViewPager) activity.findViewById(R.id.bookmark_history_pager)).setCurrentItem(1);
        final ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.history_list);
        await(new Condition() {
            public boolean met() {
                return list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() > 0;
            }
        });
        // Group 0 must hold exactly the one visit just added.
        assertEquals(1, list.getExpandableListAdapter().getChildrenCount(0));

        // Reading the setting first keeps the assertion valid whichever value an earlier test
        // left. A click on the layout_tab_restore row must flip it.
        boolean before = PrefSettingsModel.getInstance().isRestoreTabOnStart();
        activity.findViewById(R.id.layout_tab_restore).performClick();
        assertEquals(!before, PrefSettingsModel.getInstance().isRestoreTabOnStart());
    }

    @Test
    public void clearingMostVisitedLeavesTheVisitInHistory() throws Exception {
        BrowserHistoryModel history = (BrowserHistoryModel) BrowserEngine.getInstance().getManagers().getHistory();
        // Reached by a link, not typed.
        history.addHistoryItem("Lake Notes", "http://lake.example/", System.currentTimeMillis(), null, null, null);
        // Most-visited is cleared right after the visit is added. The visit must still appear in
        // the history list afterwards, so clearing most-visited must not delete history rows.
        history.clearMostVisited(null, null);

        ToolkitActivity activity = open(R.layout.bookmark_history_view);
        ((CustomViewPager) activity.findViewById(R.id.bookmark_history_pager)).setCurrentItem(1);
        final View list = activity.findViewById(R.id.history_list);
        // No assertion follows. The test passes once Lake Notes shows up in history_list, and
        // fails through await's timeout otherwise.
        await(new Condition() {
            public boolean met() {
                return RunningBrowser.findText(list, "Lake Notes") != null;
            }
        });
    }

    @Test
    public void deletingTodaysOnlyVisitLeavesTheEarlierVisitListed() throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // Only this case's visits: today's, and one three days ago.
        resolver.delete(BookmarksContract.CONTENT_URI, "bookmark = 0", null);
        ContentValues old = new ContentValues();
        old.put("url", "http://mill.example/");
        old.put("title", "Old Mill");
        old.put("visits", 1);
        old.put("bookmark", 0);
        // 3 * 24 * 3600 is the int 259,200, and the final 1000L turns the product into the long
        // 259,200,000 ms, three days back.
        old.put("date", System.currentTimeMillis() - 3 * 24 * 3600 * 1000L);
        // The older visit goes straight into the provider because its date is set by hand.
        // bookmark = 0 marks it as a visit, matching the delete filter above.
        resolver.insert(BookmarksContract.CONTENT_URI, old);
        BrowserHistoryModel history = (BrowserHistoryModel) BrowserEngine.getInstance().getManagers().getHistory();
        history.addHistoryItem("Pond Notes", "http://pond.example/", System.currentTimeMillis(), null, null, null);

        ToolkitActivity activity = open(R.layout.bookmark_history_view);
        ((CustomViewPager) activity.findViewById(R.id.bookmark_history_pager)).setCurrentItem(1);
        final View list = activity.findViewById(R.id.history_list);
        // Opens the Pond Notes row menu, picks delete from its popup, then confirms with the
        // dialog's left button.
        tapRowMenu(list, "Pond Notes", R.id.history_menu);
        RunningBrowser.choosePopup(R.string.contextmenu_delete_history);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_doublebtn_left).performClick();

        await(new Condition() {
            public boolean met() {
                return RunningBrowser.findText(list, "Pond Notes") == null;
            }
        });
        // With its only visit gone, today's group header must disappear, while the three-day-old
        // visit stays listed.
        assertNull(RunningBrowser.findText(list, activity.getString(R.string.history_group_today)));
        assertNotNull(RunningBrowser.findText(list, "Old Mill"));
    }

    /** Chrome's bookmarks provider, with one bookmark. */
    public static class ChromeBookmarks extends ContentProvider {
        public boolean onCreate() { return true; }
        /**
         * Ignores the projection, selection and sort order, and returns the same single row on
         * every call. Any query therefore sees one bookmark titled From Chrome, with bookmark = 1
         * and a null favicon.
         */
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "url", "title", "created", "bookmark", "favicon"});
            cursor.addRow(new Object[]{1, "http://chrome.example/", "From Chrome", 0L, 1, null});
            return cursor;
        }
        public String getType(Uri uri) { return null; }
        /**
         * Writes return null or 0 and change nothing.
         */
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** Waits for the row of list that shows text, then taps its menu button. */
    private static void tapRowMenu(final View list, final String text, int menu) throws Exception {
        await(new Condition() {
            public boolean met() {
                return RunningBrowser.findText(list, text) != null;
            }
        });
        // findText yields a view inside the row. The loop climbs parents until one contains the
        // menu id, and that ancestor is treated as the row.
        View row = RunningBrowser.findText(list, text);
        while (row.findViewById(menu) == null) {
            row = (View) row.getParent();
        }
        row.findViewById(menu).performClick();
    }

    /** Taps the title's More, then the menu's entry with this text. */
    private static void more(ToolkitActivity activity, int entry) {
        ((KTitle) activity.findViewById(R.id.k_title)).getMoreLayout().performClick();
        // The popup entry is chosen by its string resource id.
        RunningBrowser.choosePopup(entry);
    }

    /**
     * Counts provider rows whose column equals the value and that have bookmark = 1, so history
     * rows with the same title do not count. The column name is joined into the selection, while
     * the value is bound as an argument. The cursor is closed in finally even if getCount throws.
     */
    private static boolean stored(String column, String value) {
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(BookmarksContract.CONTENT_URI,
                null, column + " = ? AND bookmark = 1", new String[]{value}, null);
        try {
            return cursor.getCount() > 0;
        } finally {
            cursor.close();
        }
    }

    @Test
    public void titleMoreMakesAFolderAndImportsChromeBookmarks() throws Exception {
        // Installing a package named com.android.chrome and registering ChromeBookmarks under the
        // authority com.android.chrome.browser gives the import dialog a source and a provider to
        // read.
        PackageInfo chrome = new PackageInfo();
        chrome.packageName = "com.android.chrome";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(chrome);
        Robolectric.setupContentProvider(ChromeBookmarks.class, "com.android.chrome.browser");
        final ToolkitActivity activity = open(R.layout.bookmark_history_view);

        // The edit page opens on top and takes the title Reading. After done, the folder must be
        // stored and BookmarkHistoryView must again be the top page.
        more(activity, R.string.bookmark_more_create_new_folder);
        ((EditText) activity.findViewById(R.id.bookmark_edit_title)).setText("Reading");
        activity.findViewById(R.id.action_done).performClick();
        await(new Condition() {
            public boolean met() {
                return stored("title", "Reading") && top(activity) instanceof BookmarkHistoryView;
            }
        });

        more(activity, R.string.bookmark_more_import_bookmarks);
        // Picks the first import source in the choice dialog. The result shows up later, so it is
        // awaited.
        ListView sources = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_choice_list);
        sources.performItemClick(sources.getAdapter().getView(0, null, sources), 0, 0);
        await(new Condition() {
            public boolean met() {
                return stored("title", "From Chrome");
            }
        });
        // The import must also create a folder whose title is the bookmark_chrome_bookmarks
        // string.
        assertTrue(stored("title", activity.getString(R.string.bookmark_chrome_bookmarks)));
    }

    @Test
    public void bookmarkEditedFromItsRowMenuIsSavedAndThePageCloses() throws Exception {
        IBookmark bookmarks = BrowserEngine.getInstance().getManagers().getBookmark();
        IBookmark.BookmarkNode root = IBookmark.BookmarkNode.createFolder("");
        // A Kitchen folder and the Garden Tips bookmark share a new root with an empty title.
        bookmarks.addNode(root, IBookmark.BookmarkNode.createFolder("Kitchen"));
        IBookmark.BookmarkNode node = new IBookmark.BookmarkNode(false);
        node.title = "Garden Tips";
        node.url = "http://garden.example/tips";
        bookmarks.addNode(root, node);

        ToolkitActivity activity = open(R.layout.bookmark_history_view);
        final View list = activity.findViewById(R.id.bookmark_list);
        tapRowMenu(list, "Garden Tips", R.id.bookmark_view_more_layout);
        RunningBrowser.choosePopup(R.string.bookmark_edit);
        // The edit page is the top child of activity_content and must open prefilled with the
        // bookmark's current title.
        View page = ToolkitActivityTest.top(activity);
        EditText title = (EditText) page.findViewById(R.id.bookmark_edit_title);
        assertEquals("Garden Tips", title.getText().toString());
        title.setText("Garden Notes");
        ((EditText) page.findViewById(R.id.bookmark_edit_url)).setText("http://garden.example/notes");
        // Done must save the new title and URL and close the edit page, leaving
        // BookmarkHistoryView on top.
        activity.findViewById(R.id.action_done).performClick();

        await(new Condition() {
            public boolean met() {
                return RunningBrowser.findText(list, "Garden Notes") != null;
            }
        });
        assertTrue(ToolkitActivityTest.top(activity) instanceof BookmarkHistoryView);
        assertNotNull(RunningBrowser.findText(list, "http://garden.example/notes"));
        // The old title must be gone, so the entry was updated in place rather than added a second
        // time.
        assertNull(RunningBrowser.findText(list, "Garden Tips"));
    }
}
