package com.drarivik.browser.data_manage.provider.trending_searches;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;

/**
 * At a cold start the trending words are fetched from the hot-words feed and stored; the search
 * page's trending block reads them back.
 */
@RunWith(RobolectricTestRunner.class)
public class HotWordsManagerTest {

    @Test
    public void coldStartFetchesAndStoresTheWords() throws Exception {
        StandInServer.start();
        HotWordsManager.getInstance(new RequestListener() {
            @Override
            public void onUpdate() {
            }
        }).updateDataOnColdStart();
        List<HotWord> words = null;
        for (int i = 0; i < 200 && (words == null || words.isEmpty()); i++) {
            Thread.sleep(100);
            words = HotWordDatabase.queryAll();
        }
        assertEquals(6, words.size());
        assertEquals("weather tomorrow", words.get(0).getTitle());
    }
}
