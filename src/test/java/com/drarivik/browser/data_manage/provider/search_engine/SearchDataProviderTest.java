/*
 * Reads the default search engine from preferences, checks that it form-encodes a query into its
 * search URL, and switches the default with setDefaultEngine. At the end it sets the first engine
 * back, so later reads start from it.
 */
package com.drarivik.browser.data_manage.provider.search_engine;

import com.drarivik.browser.data_manage.DataManager;
import com.drarivik.browser.data_manage.DataThread;
import com.drarivik.browser.home.data.SearchEngine;
import com.drarivik.browser.model.impl.PrefSettingsModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/**
 * Engines seeded from search/searchengines.json; the default one turns a search text into its
 * URL, and choosing another engine makes it the default.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchDataProviderTest {

    @Test
    public void defaultEngineBuildsTheSearchUrl() throws Exception {
        DataThread.sync();
        SearchEngine engine = PrefSettingsModel.getInstance().getDefaultSearchItem();
        assertEquals("Google", engine.getKeyword());
        // The space becomes + and the & becomes %26, so it cannot split the query string.
        assertEquals("https://www.google.com/search?q=cheap+flights+%26+hotels",
                engine.buildSearchUrl("cheap flights & hotels"));

        // The change is only read back after two syncs with the data thread.
        DataManager.getInstance().getSearchProvider().setDefaultEngine("Bing");
        DataThread.sync();
        DataThread.sync();
        engine = PrefSettingsModel.getInstance().getDefaultSearchItem();
        assertEquals("Bing", engine.getKeyword());
        assertEquals("https://www.bing.com/search?q=weather", engine.buildSearchUrl("weather"));

        // The original default is restored so the preference is left as the test found it.
        DataManager.getInstance().getSearchProvider().setDefaultEngine("Google");
        DataThread.sync();
        DataThread.sync();
    }
}
