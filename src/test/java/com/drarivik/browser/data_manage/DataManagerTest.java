package com.drarivik.browser.data_manage;

import com.drarivik.browser.BrowserEngine;
import com.drarivik.browser.home.data.HomeDataManager;
import com.drarivik.browser.home.data.HomeNavItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The application's start (KApplication -> BrowserEngine.startServices -> AppStartupManager)
 * runs DataManager.init on a first launch: data.db is made and seeded from the assets, and the
 * loaders' messages fill the engine's home data.
 */
@RunWith(RobolectricTestRunner.class)
public class DataManagerTest {

    @Test
    public void initSeedsTheTablesAndFillsTheHomeData() throws Exception {
        List<HomeNavItem> grid = DataThread.call(new Callable<List<HomeNavItem>>() {
            @Override
            public List<HomeNavItem> call() {
                return DataManager.getInstance().getQuickAccessProvider().getItems(false);
            }
        });
        // speeddial/speeddial2.json: nine sites, then the "add" tile (other tests may add sites).
        List<String> titles = new ArrayList<String>();
        for (HomeNavItem item : grid) {
            titles.add(item.title);
        }
        assertNotNull("the asset icon is stored with the row", grid.get(titles.indexOf("Google")).icon);
        assertTrue(titles.containsAll(Arrays.asList("Google", "Facebook", "YouTube", "Wikipedia",
                "Yahoo!", "Amazon", "eBay", "Twitter", "Gmail")));
        assertTrue(grid.get(grid.size() - 1).isAddType());

        HomeDataManager home = BrowserEngine.getInstance().getHomeData();
        assertEquals(grid.size(), home.getPrimaryItems().size());
        // recommend.json's four sites after the bookmarks and history entries (message 2316)
        assertEquals(6, home.getRecommends().size());
        assertEquals("armorfly://bookmarks", home.getRecommends().get(0).url);
        assertTrue(home.isLoaded());
        // the tips cards (message 2322)
        assertNotNull(home.getTipsCards());
        // the stored grid, sent as secondary items (message 2323)
        assertEquals(grid.size(), home.getSecondaryItems().size());
    }
}
