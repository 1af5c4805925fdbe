/*
 * Checks the quick-access grid provider through the edits the home grid makes: inserting a site,
 * counting visits, deleting or hiding, reordering, and adding a hidden preset again. Each read
 * goes through grid(), which runs getItems on the data thread by DataThread.call and hands the
 * list back to the test thread. The first test chains all its steps on one provider, so every
 * assertion depends on the state the earlier calls left. The second test checks that adding a
 * hidden preset again still works after the add tile has been dropped from the saved order.
 */
package com.drarivik.browser.data_manage.provider.quick_access;

import com.drarivik.browser.BrowserEngine;
import com.drarivik.browser.data_manage.DataManager;
import com.drarivik.browser.data_manage.DataThread;
import com.drarivik.browser.home.data.HomeNavItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The grid's edits as DragGridViewController and DragRecyclerViewController make them: add,
 * visit, delete, reorder.
 */
@RunWith(RobolectricTestRunner.class)
public class QuickAccessProviderTest {

    /**
     * With withDeleted true, the list also holds deleted presets. The test finds the hidden preset
     * only through grid(true), while grid(false) has one tile fewer.
     */
    private static List<HomeNavItem> grid(final boolean withDeleted) throws Exception {
        return DataThread.call(new Callable<List<HomeNavItem>>() {
            @Override
            public List<HomeNavItem> call() {
                return DataManager.getInstance().getQuickAccessProvider().getItems(withDeleted);
            }
        });
    }

    /**
     * Linear search on the exact url. It returns the first match, or null when no item matches,
     * and the assertions use that null to prove an item is gone.
     */
    private static HomeNavItem find(List<HomeNavItem> items, String url) {
        for (HomeNavItem item : items) {
            if (url.equals(item.url)) {
                return item;
            }
        }
        return null;
    }

    @Test
    public void addVisitAndDeleteSites() throws Exception {
        QuickAccessProvider provider = DataManager.getInstance().getQuickAccessProvider();
        int before = grid(false).size();

        HomeNavItem site = new HomeNavItem();
        site.title = "Example";
        site.url = "https://www.example.com";
        site.type = "site";
        provider.insertItem(site, null);
        List<HomeNavItem> items = grid(false);
        assertEquals(before + 1, items.size());
        // The add tile was last, so the new site takes its old index and pushes it one place down.
        // With 5 tiles (4 sites plus the add tile), the site lands at index 4 and the add tile at
        // index 5.
        assertEquals("https://www.example.com", items.get(before - 1).url);
        assertTrue("the add tile stays last", items.get(before).isAddType());
        assertTrue(BrowserEngine.getInstance().getHomeData().containsItemUrl("https://www.example.com"));

        provider.increaseClickCount("https://www.example.com", null);
        provider.increaseClickCount("https://www.example.com", null);
        // After two calls, timestamp reads 2, so here the field holds the visit count, not a time.
        assertEquals(2L, find(grid(false), "https://www.example.com").timestamp);

        // A site the user added is deleted; a preset one is only hidden, so a later refresh of
        // the grid keeps it out, until the user adds it again.
        provider.deleteByUrl("https://www.example.com", true, null);
        // This URL has to be one of the seeded presets for the hiding checks below to hold.
        provider.deleteByUrl("https://www.amazon.com", true, null);
        // Two tiles leave the visible grid: before + 1 - 2 = before - 1.
        assertEquals(before - 1, grid(false).size());
        assertEquals(null, find(grid(true), "https://www.example.com"));
        // The deleted preset is still stored and has pinned set, which is the flag these checks
        // treat as hidden.
        assertTrue(find(grid(true), "https://www.amazon.com").pinned);
        assertFalse(BrowserEngine.getInstance().getHomeData().containsItemUrl("https://www.amazon.com"));

        // Dragging the second tile to the front saves the new order; the hidden preset stays hidden.
        List<HomeNavItem> order = grid(false);
        // The whole visible list is saved, add tile included, after the second tile is moved to
        // index 0.
        HomeNavItem second = order.remove(1);
        order.add(0, second);
        provider.saveItems(order, null);
        assertEquals(second.url, grid(false).get(0).url);
        // Saving a list that leaves out the hidden preset neither drops it nor shows it again.
        assertTrue(find(grid(true), "https://www.amazon.com").pinned);

        // The hidden item object itself is inserted again, which brings the count back: before - 1
        // + 1 = before.
        provider.insertItem(find(grid(true), "https://www.amazon.com"), null);
        assertEquals(before, grid(false).size());
        assertTrue(BrowserEngine.getInstance().getHomeData().containsItemUrl("https://www.amazon.com"));
    }

    @Test
    public void addingAPresetSiteAgainWithoutTheAddTileKeepsIt() throws Exception {
        QuickAccessProvider provider = DataManager.getInstance().getQuickAccessProvider();
        List<HomeNavItem> order = grid(false);
        // The last tile is removed and checked to be the add tile before the shortened order is
        // saved.
        assertTrue(order.remove(order.size() - 1).isAddType());
        provider.saveItems(order, null);

        provider.insertItem(find(grid(true), "https://www.amazon.com"), null);
        // Inserting the preset again leaves the visible count at the size of the saved list, and
        // the preset stays visible.
        assertEquals(order.size(), grid(false).size());
        assertTrue(find(grid(false), "https://www.amazon.com") != null);
    }
}
