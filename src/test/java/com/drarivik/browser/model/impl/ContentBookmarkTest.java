/*
 * Tests ContentBookmark's asynchronous API. Each call, such as addNode or queryChildren, returns
 * at once, and its result comes back through a BookmarkActionListener that this test turns into a
 * queue of tagged events. The next helper idles the main looper and polls that queue until an
 * event of the asked kind arrives, so each action is followed by next before anything is asserted.
 * The single test adds a folder under a new root node, adds two bookmarks, then reorders, edits,
 * moves and deletes them, checking titles and the bookmarked state after each step.
 */
package com.drarivik.browser.model.impl;

import android.os.Looper;

import com.drarivik.browser.model.IBookmark;
import com.drarivik.browser.model.IBookmark.BookmarkNode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Bookmarks kept through the browser's content provider: folders, adding, ordering, editing,
 * moving, deleting and the bookmarked check.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentBookmarkTest {

    private ContentBookmark bookmarks;
    /**
     * Each entry is a pair: the event kind as a String, then its payload, which is a node, a child
     * list, a boolean or a count.
     */
    private final BlockingQueue<Object[]> events = new LinkedBlockingQueue<Object[]>();

    @Before
    public void setUp() {
        bookmarks = new ContentBookmark(RuntimeEnvironment.getApplication());
        bookmarks.addListener(new IBookmark.BookmarkActionListener() {
            @Override
            public void onNodeInserted(BookmarkNode parent, BookmarkNode node, int folderCount) {
                events.add(new Object[] { "inserted", node });
            }

            @Override
            public void onChildrenQueried(BookmarkNode folder, List<BookmarkNode> children) {
                events.add(new Object[] { "children", children });
            }

            @Override
            public void onNodeMoved(BookmarkNode node, boolean ok) {
                events.add(new Object[] { "moved", ok });
            }

            @Override
            public void onBookmarkChecked(BookmarkNode node, boolean exists) {
                events.add(new Object[] { "checked", exists });
            }

            @Override
            public void onNodeRelocated(BookmarkNode folder, BookmarkNode node, int rows) {
                events.add(new Object[] { "relocated", rows });
            }

            @Override
            public void onNodeDeleted(BookmarkNode node, int count) {
                events.add(new Object[] { "deleted", count });
            }
        });
    }

    /**
     * The database work runs on a background thread and the listeners are called on the main
     * thread, which is this test's: let it run while waiting.
     */
    private Object next(String kind) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling the main looper runs the listener callbacks posted to it, and those are what
            // fill events.
            shadowOf(Looper.getMainLooper()).idle();
            Object[] event = events.poll(20, TimeUnit.MILLISECONDS);
            // Null means 20 ms passed with no event; the assertion fails only once the 10-second
            // deadline has passed, otherwise the loop tries again.
            if (event == null) {
                assertTrue("no " + kind + " event", System.currentTimeMillis() < end);
            } else if (kind.equals(event[0])) {
                return event[1];
            }
        }
    }

    private static BookmarkNode bookmark(String title, String url) {
        // false makes a bookmark node rather than a folder; folders below are built with true.
        BookmarkNode node = new BookmarkNode(false);
        node.title = title;
        node.url = url;
        return node;
    }

    @SuppressWarnings("unchecked")
    private List<String> titlesIn(BookmarkNode folder) throws InterruptedException {
        // The cast below holds because the children event's payload is the List handed to
        // onChildrenQueried.
        bookmarks.queryChildren(folder);
        List<String> titles = new ArrayList<String>();
        for (BookmarkNode child : (List<BookmarkNode>) next("children")) {
            titles.add(child.title);
        }
        return titles;
    }

    private boolean isBookmarked(String url) throws InterruptedException {
        // Only the URL is looked up, so the title is left empty.
        bookmarks.checkBookmarked(bookmark("", url));
        return (Boolean) next("checked");
    }

    @Test
    public void bookmarksAreKeptInFoldersInTheirOrder() throws Exception {
        BookmarkNode root = new BookmarkNode(true);
        BookmarkNode folder = new BookmarkNode(true);
        folder.title = "News";
        // After the insert event the folder's id is expected to be positive, and that id is what
        // later calls identify it by.
        bookmarks.addNode(root, folder);
        next("inserted");
        assertTrue(folder.id > 0);
        assertTrue(titlesIn(root).contains("News"));

        BookmarkNode a = bookmark("A", "http://a.example/");
        BookmarkNode b = bookmark("B", "http://b.example/");
        bookmarks.addNode(folder, a);
        next("inserted");
        bookmarks.addNode(folder, b);
        next("inserted");
        // A new bookmark goes to the top of its folder.
        assertEquals(java.util.Arrays.asList("B", "A"), titlesIn(folder));
        assertTrue(isBookmarked("http://a.example/"));
        assertFalse(isBookmarked("http://c.example/"));

        // Dragging A above B.
        bookmarks.moveNode(a, null, b);
        assertTrue((Boolean) next("moved"));
        assertEquals(java.util.Arrays.asList("A", "B"), titlesIn(folder));

        // Editing A in place, then moving B to the root.
        a.title = "A2";
        // Relocating A into its own folder saves the changed title without moving it.
        bookmarks.relocateNode(folder, a);
        next("relocated");
        bookmarks.relocateNode(root, b);
        // The relocated event carries a row count, and moving the one bookmark B to the root
        // changes exactly one row.
        assertEquals(1, next("relocated"));
        assertEquals(java.util.Arrays.asList("A2"), titlesIn(folder));
        assertTrue(titlesIn(root).contains("B"));

        bookmarks.deleteNode(a);
        assertEquals(1, next("deleted"));
        // The deletion shows in the lookup: A's URL is no longer bookmarked, while B's, now in the
        // root, still is.
        assertFalse(isBookmarked("http://a.example/"));
        assertTrue(isBookmarked("http://b.example/"));
    }
}
