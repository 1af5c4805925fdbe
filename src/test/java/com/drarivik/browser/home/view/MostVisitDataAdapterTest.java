/*
 * Feeds MostVisitDataAdapter a list of history entries and a delegate that records each call as a
 * string. The first test checks the row layout and that a plain tap and the two menu actions reach
 * the delegate. The second checks that a long press opens a dialog and makes no delegate call at
 * all. Both tests act only through view events and processUrlClick, after the delegate is set.
 */
package com.drarivik.browser.home.view;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.armorfly.premium.R;
import com.drarivik.browser.home.HomeViewDelegate;
import com.drarivik.browser.model.impl.HistoryEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * Most-visited sites, two to a row: a tap opens the site, the long-press menu opens it in a new or
 * an incognito tab.
 */
@RunWith(RobolectricTestRunner.class)
public class MostVisitDataAdapterTest {

    /**
     * Only the title and URL vary between entries; the title is passed twice, and every other
     * constructor argument is fixed.
     */
    private static HistoryEntry entry(String title, String url) {
        return new HistoryEntry(title, url, title, 0, 5, 0L, 0L, 0, null, 0);
    }

    /** Notes each site the home view is asked to open, and how. */
    private static HomeViewDelegate recording(final List<String> calls) {
        // Each delegate call becomes one string in the list, in call order: onUrlSubmitted as
        // "open", onSearchRequested as "incognito" and onTitleChanged as "new tab". The assertions
        // use these strings to tell the three actions apart. Visibility and edit-mode calls are
        // not recorded.
        return new HomeViewDelegate() {
            public void onVisibilityChanged(boolean visible) {
            }

            public void onEditModeChanged(boolean isEditMode) {
            }

            public void onUrlSubmitted(String url) {
                calls.add("open " + url);
            }

            public void onSearchRequested(String text) {
                calls.add("incognito " + text);
            }

            public void onTitleChanged(String title) {
                calls.add("new tab " + title);
            }
        };
    }

    @Test
    public void rowsOpenTheirSites() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout parent = new LinearLayout(activity);
        Vector<HistoryEntry> data = new Vector<HistoryEntry>();
        data.add(entry("Wikipedia", "https://www.wikipedia.org"));
        data.add(entry("Weather", "https://weather.com"));
        data.add(entry("Maps", "https://maps.google.com"));
        MostVisitDataAdapter adapter = new MostVisitDataAdapter(activity, parent, data);
        final List<String> calls = new ArrayList<String>();
        adapter.setHomeViewDelegate(recording(calls));

        // Three sites at two per row make two rows, and the second row holds only Maps.
        assertEquals(2, parent.getChildCount());
        LinearLayout secondRow = (LinearLayout) parent.getChildAt(1);
        assertEquals(1, secondRow.getChildCount());
        TextView maps = (TextView) secondRow.getChildAt(0).findViewById(R.id.title);
        assertEquals("Maps", maps.getText().toString());

        ((LinearLayout) parent.getChildAt(0)).getChildAt(1).performClick();
        // The click above hit the second cell of the first row, which is Weather. processUrlClick
        // is then driven directly with the menu's string resource ids, in the same way the
        // long-press menu would drive it.
        adapter.processUrlClick("https://maps.google.com", R.string.contextmenu_open_newtab);
        adapter.processUrlClick("https://maps.google.com", R.string.contextmenu_open_in_incognito_tab);
        // The order of the three strings follows the order of the actions, so each index ties one
        // action to one delegate method.
        assertEquals("open https://weather.com", calls.get(0));
        assertEquals("new tab https://maps.google.com", calls.get(1));
        assertEquals("incognito https://maps.google.com", calls.get(2));

    }

    @Test
    public void aLongPressShowsTheMenuWithoutOpeningTheSite() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout parent = new LinearLayout(activity);
        // Setting the parent as content view puts the rows into the activity's window before any
        // touch event is sent.
        activity.setContentView(parent);
        Vector<HistoryEntry> data = new Vector<HistoryEntry>();
        data.add(entry("Wikipedia", "https://www.wikipedia.org"));
        data.add(entry("Weather", "https://weather.com"));
        MostVisitDataAdapter adapter = new MostVisitDataAdapter(activity, parent, data);
        final List<String> calls = new ArrayList<String>();
        adapter.setHomeViewDelegate(recording(calls));
        // Runs pending main-thread work so the rows are ready before the touch.
        ShadowLooper.idleMainLooper();

        View weather = ((LinearLayout) parent.getChildAt(0)).getChildAt(1);
        long down = SystemClock.uptimeMillis();
        weather.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // Advancing the main looper past the long-press timeout, plus a 100 ms margin, fires the
        // pending long press while the finger is still down.
        ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 100, TimeUnit.MILLISECONDS);
        // The UP that follows the long press must not also count as a tap.
        weather.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(),
                MotionEvent.ACTION_UP, 1, 1, 0));
        ShadowLooper.idleMainLooper();

        assertNotNull("no long-press menu", ShadowDialog.getLatestDialog());
        // An empty list means the delegate got no call at all, neither an open nor any menu
        // action.
        assertEquals("[]", calls.toString());
    }
}
