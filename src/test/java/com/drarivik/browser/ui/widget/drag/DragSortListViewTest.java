/*
 * Builds a DragSortListView with five fixed rows, each 50 px high with a 30×50 handle at its left
 * edge. It lays the list out at 300×250 so all five rows are on screen, then feeds it synthetic
 * touch gestures. A drop listener records each reported move as "from>to (before,after)", so the
 * tests compare one string per drop.
 */
package com.drarivik.browser.ui.widget.drag;

import android.app.Activity;
import android.app.Application;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.armorfly.premium.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Reordering bookmarks by their drag handle (BookmarkView in edit mode): pressing a row's handle
 * picks the row up, releasing over another row reports the move with the new neighbours.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DragSortListViewTest {

    private DragSortListView list;
    /**
     * Moves reported by the drop listener, in order; empty when no drop happened.
     */
    private final List<String> moves = new ArrayList<String>();

    @Before
    public void setUp() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        list = new DragSortListView(activity, null);
        // Builds a new row on every call and ignores convert; each row's handle carries
        // R.id.drag_handle, the id the list is set up to find.
        list.setAdapter(new BaseAdapter() {
            public int getCount() { return 5; }
            public Object getItem(int p) { return p; }
            public long getItemId(int p) { return p; }
            public View getView(int p, View convert, ViewGroup parent) {
                FrameLayout row = new FrameLayout(activity);
                // With a minimum height of 50 in a 250 px list, rows sit at y 0..50, 50..100,
                // 100..150, 150..200 and 200..250.
                row.setMinimumHeight(50);
                TextView handle = new TextView(activity);
                handle.setId(R.id.drag_handle);
                handle.setText("=");
                row.addView(handle, new FrameLayout.LayoutParams(30, 50));
                return row;
            }
        });
        list.setDropListener(new DragSortListView.DropListener() {
            @Override
            public void moveItem(int from, int to, int before, int after) {
                moves.add(from + ">" + to + " (" + before + "," + after + ")");
            }
        });
        FrameLayout root = new FrameLayout(activity);
        root.addView(list, new FrameLayout.LayoutParams(300, 250));
        activity.setContentView(root);
        // Measuring and laying out by hand gives the list and its rows real bounds before any
        // touch arrives; without it no touch would land on a row.
        root.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(250, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 300, 250);
    }

    /**
     * One gesture sharing a downTime: a press, a single move straight to toY 20 ms later, and a
     * release 20 ms after that, all at the same x.
     */
    private void drag(float x, float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, fromY, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x, toY, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, toY, 0));
    }

    @Test
    public void dropOverAnotherRowReportsTheMoveAndItsNewNeighbours() {
        list.setDragEnabled(true);
        // Row 1 (y 50..100) by its handle, dropped on row 3 (y 150..200).
        drag(10, 75, 175);
        // Expected result: row 1 moved to position 3, with 2 and 4 reported as its neighbours.
        assertEquals("[1>3 (2,4)]", moves.toString());
    }

    @Test
    public void nothingMovesOutsideTheHandleOrWhileDraggingIsOff() {
        list.setDragEnabled(true);
        // x 200 lies far right of the 30 px handle, so pressing the row body must not start a
        // drag.
        drag(200, 75, 175);
        list.setDragEnabled(false);
        // Inside the handle this time, but with dragging switched off, still nothing may move.
        drag(10, 75, 175);
        assertTrue(moves.isEmpty());
    }
}
