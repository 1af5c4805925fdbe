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
 * The grid's edits as DragGridViewController and DragRecyclerViewController make them.
 */
@RunWith(RobolectricTestRunner.class)
public class QuickAccessProviderTest {

    private static List<HomeNavItem> grid(final boolean withDeleted) throws Exception {
        return DataThread.call(new Callable<List<HomeNavItem>>() {
            @Override
            public List<HomeNavItem> call() {
                return DataManager.getInstance().getQuickAccessProvider().getItems(withDeleted);
            }
        });
    }

    private static boolean hasUrl(List<HomeNavItem> items, String url) {
        for (HomeNavItem item : items) {
            if (url.equals(item.url)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void addVisitAndDeleteSites() throws Exception {
        QuickAccessProvider provider = DataManager.getInstance().getQuickAccessProvider();
        DataThread.sync();

        HomeNavItem site = new HomeNavItem();
        site.title = "Example";
        site.url = "https://www.example.com";
        site.type = "site";
        provider.insertItem(site, null);
        List<HomeNavItem> items = grid(false);
        assertEquals(11, items.size());
        assertEquals("https://www.example.com", items.get(9).url);
        assertTrue("the add tile stays last", items.get(10).isAddType());
        assertTrue(BrowserEngine.getInstance().getHomeData().containsItemUrl("https://www.example.com"));

        provider.increaseClickCount("https://www.example.com", null);
        provider.increaseClickCount("https://www.example.com", null);
        assertEquals(2L, grid(false).get(9).timestamp);

        // A site the user added is deleted; a preset one is only hidden, so a later refresh of
        // the grid keeps it out.
        provider.deleteByUrl("https://www.example.com", true, null);
        provider.deleteByUrl("https://www.google.com", true, null);
        assertFalse(hasUrl(grid(false), "https://www.example.com"));
        assertFalse(hasUrl(grid(false), "https://www.google.com"));
        assertFalse(hasUrl(grid(true), "https://www.example.com"));
        assertTrue(hasUrl(grid(true), "https://www.google.com"));
        assertFalse(BrowserEngine.getInstance().getHomeData().containsItemUrl("https://www.google.com"));
    }
}
