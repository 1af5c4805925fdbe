package com.drarivik.toolkit;

import android.content.Intent;
import android.os.Looper;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.armorfly.premium.R;
import com.drarivik.browser.BrowserEngine;
import com.drarivik.browser.TestKApplication;
import com.drarivik.browser.model.IBookmark;
import com.drarivik.browser.model.impl.BrowserHistoryModel;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.browser.widget.tablayout.CustomViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static com.drarivik.toolkit.ToolkitActivityTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The two-tab bookmarks and history page: saved bookmarks and today's visits are listed, a tap
 * hands the URL back to the browser, and the restore-tabs box keeps its setting.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestKApplication.class)
public class BookmarkHistoryViewTest {

    interface Condition {
        boolean met();
    }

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
        IBookmark bookmarks = BrowserEngine.getInstance().getManagers().getBookmark();
        IBookmark.BookmarkNode node = new IBookmark.BookmarkNode(false);
        node.title = "Example";
        node.url = "http://example.org";
        bookmarks.addNode(IBookmark.BookmarkNode.createFolder(""), node);

        ToolkitActivity activity = open(R.layout.bookmark_history_view);
        final ListView list = (ListView) activity.findViewById(R.id.bookmark_list);
        await(new Condition() {
            public boolean met() {
                ListAdapter a = list.getAdapter();
                return a != null && a.getCount() > 0;
            }
        });
        int position = 0;
        android.view.View row = list.getAdapter().getView(0, null, list);
        while (!(row.findViewById(R.id.bookmark_name) instanceof android.widget.TextView
                && "Example".equals(((android.widget.TextView) row.findViewById(R.id.bookmark_name)).getText().toString()))) {
            position++;
            row = list.getAdapter().getView(position, null, list);
        }
        list.performItemClick(row, position, position);
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("http://example.org", result.getAction());
        assertTrue(result.getBooleanExtra("_click_", false));
    }

    @Test
    public void todaysVisitIsListedAndRestoreTabsIsKept() throws Exception {
        BrowserHistoryModel history = (BrowserHistoryModel) BrowserEngine.getInstance().getManagers().getHistory();
        history.addHistoryItem("Example", "http://example.org/", System.currentTimeMillis(), null, null, null);

        ToolkitActivity activity = open(R.layout.bookmark_history_view);
        ((CustomViewPager) activity.findViewById(R.id.bookmark_history_pager)).setCurrentItem(1);
        final ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.history_list);
        await(new Condition() {
            public boolean met() {
                return list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() > 0;
            }
        });
        assertEquals(1, list.getExpandableListAdapter().getChildrenCount(0));

        boolean before = PrefSettingsModel.getInstance().isRestoreTabOnStart();
        activity.findViewById(R.id.layout_tab_restore).performClick();
        assertEquals(!before, PrefSettingsModel.getInstance().isRestoreTabOnStart());
    }
}
