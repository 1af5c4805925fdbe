package com.drarivik.browser.data_manage.provider.trending_searches;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * At a cold start the trending words are fetched from the hot-words feed and stored; the search
 * page's trending block reads them back.
 */
@RunWith(RobolectricTestRunner.class)
public class HotWordsManagerTest {

    @Test
    public void coldStartFetchesAndStoresTheWords() throws Exception {
        StandInServer.start();
        final CountDownLatch stored = new CountDownLatch(1);
        HotWordsManager.getInstance(new RequestListener() {
            @Override
            public void onUpdate() {
                stored.countDown();
            }
        }).updateDataOnColdStart();
        assertTrue(stored.await(30, TimeUnit.SECONDS));
        List<HotWord> words = HotWordDatabase.queryAll();
        assertEquals(6, words.size());
        assertEquals("weather tomorrow", words.get(0).getTitle());
    }
}
