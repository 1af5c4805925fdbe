/*
 * Builds a tab strip over a pager in a vertical layout, fills the pager from a two-page builder,
 * links the strip to the pager and then clicks the second tab. The checks cover one tab per page,
 * the first tab selected at the start, the pager page and the tab selection following the click,
 * the listener on the strip hearing position 1 once, and the page title coming from the builder.
 */
package com.drarivik.browser.widget.tablayout;

import android.app.Activity;
import android.app.Application;
import android.support.v4.view.ViewPager;
import android.widget.LinearLayout;

import com.armorfly.premium.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The tabbed pager of the address input page, bookmarks/history and downloads/files: a tab per
 * page built from the builder, a tap on a tab shows its page, and the listener hears the change.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TabLayoutTest {

    @Test
    public void tapOnATabShowsItsPageAndTellsTheListener() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        TabLayout tabs = new TabLayout(activity);
        CustomViewPager pager = new CustomViewPager(activity);
        pager.setId(R.id.most_visit_history_pager);
        // Fixed sizes: a 400 x 40 strip over a 400 x 400 pager, 440 high in all, which the layout
        // call below matches.
        root.addView(tabs, new LinearLayout.LayoutParams(400, 40));
        root.addView(pager, new LinearLayout.LayoutParams(400, 400));
        activity.setContentView(root);

        // Both pages use the same layout, so only the titles tell them apart.
        TabPagerAdapterBase adapter = new TabPagerAdapterBase(TabPagerBuilder.with(activity)
                .add("Most visited", R.layout.dialog_list_item)
                .add("History", R.layout.dialog_list_item)
                .build());
        pager.setAdapter(adapter);
        tabs.setViewPager(pager);
        final List<Integer> selected = new ArrayList<Integer>();
        // The listener is set on the strip, not on the pager, so the test also checks that the
        // strip passes the pager's selection on.
        tabs.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selected.add(position);
            }
        });
        // Measures with unspecified specs and then lays the root out at 400 x 440, so the tabs
        // have a real size before they are clicked.
        root.measure(0, 0);
        root.layout(0, 0, 400, 440);

        assertEquals(2, tabs.getChildCount());
        assertTrue(tabs.getChildAt(0).isSelected());
        // After layout the view of the first page has been made.
        assertNotNull(adapter.getPageView(0));

        tabs.getChildAt(1).performClick();
        assertEquals(1, pager.getCurrentItem());
        assertTrue(tabs.getChildAt(1).isSelected());
        assertFalse(tabs.getChildAt(0).isSelected());
        // Only one selection is heard, for position 1; the starting position 0 is not reported.
        assertEquals("[1]", selected.toString());
        assertEquals("History", adapter.getPageTitle(1));
    }
}
