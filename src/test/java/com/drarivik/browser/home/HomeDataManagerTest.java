/*
 * Runs one search-suggestion load end to end. The default engine builds the suggest URL for
 * "weather", and HomeDataManager loads it as a SEARCH_SUGGESTION task. The listener releases a
 * latch on success or on failure, so the test thread can wait for the asynchronous answer and then
 * read the parsed words from the task.
 */
package com.drarivik.browser.home;

import com.drarivik.browser.data_manage.DataThread;
import com.drarivik.browser.home.data.HomeWordGroup;
import com.drarivik.browser.home.data.SearchEngine;
import com.drarivik.browser.model.impl.PrefSettingsModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * While the user types, the search page asks the default engine's suggestion service
 * (HomeDataManager -> HomeNetwork -> HintParser) and lists the words it answers.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeDataManagerTest {

    @Test
    public void suggestionsForTheTypedText() throws Exception {
        // StandInServer.start() is called first so that the suggest URL gets the answer whose word
        // list the last two assertions expect.
        StandInServer.start();
        DataThread.sync();
        SearchEngine engine = PrefSettingsModel.getInstance().getDefaultSearchItem();
        LoadTask<HomeWordGroup> task = new LoadTask<HomeWordGroup>(HomeDataManager.DataType.SEARCH_SUGGESTION);
        task.setUrl(engine.buildSuggestUrl("weather"));
        final CountDownLatch done = new CountDownLatch(1);
        // A one-element array lets the anonymous listener hand a failure back to the test thread.
        final Exception[] error = new Exception[1];
        HomeDataManager.getInstance().load(task, new LoadListener<HomeWordGroup>() {
            @Override
            public void onLoadSuccess(LoadTask<HomeWordGroup> loadtask) {
                done.countDown();
            }

            @Override
            public void onLoadFail(LoadTask<HomeWordGroup> loadtask, Exception e) {
                error[0] = e;
                done.countDown();
            }
        });
        // await returns false after 30 seconds without a callback, which fails the test here
        // instead of hanging it. A failure callback still counts down, so the next line reports
        // the error.
        assertTrue(done.await(30, TimeUnit.SECONDS));
        assertEquals(null, error[0]);
        // Four words come back, and index 2, the third word, is "weather radar".
        assertEquals(4, task.getResult().getWords().size());
        assertEquals("weather radar", task.getResult().getWords().get(2));
    }
}
