/*
 * Tests FrequentlyVisitRemind against real history data. visit adds history entries one at a time
 * and waits for each callback, start sets the reminder loading, and loaded waits for that load on
 * background thread 1 before isRemindUrl is asked. After the visit count in PrefSettingsModel is
 * changed, loaded waits again, and the new threshold applies.
 */
package com.drarivik.browser.peripheral_logic.frequently_visit_remind;

import android.os.Looper;

import com.drarivik.browser.BrowserEngine;
import com.drarivik.browser.model.IHistory;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.browser.utils.BackgroundExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A site visited at least visit_count times (4 unless the server says otherwise) is offered for
 * the home screen; a new visit_count from the server takes effect at once.
 */
@RunWith(RobolectricTestRunner.class)
public class FrequentlyVisitRemindTest {

    private static void visit(String url, int times) throws Exception {
        IHistory history = BrowserEngine.getInstance().getManagers().getHistory();
        for (int i = 0; i < times; i++) {
            // A fresh latch for each entry makes every addHistoryItem complete before the next, so
            // the stored visits reach exactly times.
            final CountDownLatch done = new CountDownLatch(1);
            history.addHistoryItem("Page", url, System.currentTimeMillis(), url, new IHistory.IHistoryReceiver() {
                @Override
                public void onReceive(Object result, Object userData) {
                    done.countDown();
                }
            }, null);
            // Polls up to 400 times at 50 ms, about 20 seconds. The main looper is idled each
            // round because the callback is delivered there and would not otherwise run under
            // Robolectric.
            for (int wait = 0; wait < 400 && done.getCount() > 0; wait++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle(); // the answer comes on the main thread
            }
            assertEquals(0, done.getCount());
        }
    }

    /** Waits for the reload that the reminder queued on background thread 1. */
    private static void loaded() throws Exception {
        // The no-op task is posted behind the reminder's queued reload, so get returns once that
        // reload has had its turn. get throws if 20 seconds pass first.
        FutureTask<Object> task = new FutureTask<Object>(new Runnable() {
            @Override
            public void run() {
            }
        }, null);
        BackgroundExecutor.post(1, task);
        task.get(20, TimeUnit.SECONDS);
    }

    @Test
    public void oftenVisitedSitesAreOffered() throws Exception {
        visit("https://www.example.com", 4);
        visit("https://news.example", 2);
        FrequentlyVisitRemind remind = new FrequentlyVisitRemind();
        remind.start(RuntimeEnvironment.getApplication());
        loaded();
        assertTrue(remind.isRemindUrl("https://www.example.com"));
        assertFalse(remind.isRemindUrl("https://news.example"));

        // With the threshold lowered to 2, the two visits to news.example now qualify.
        PrefSettingsModel.getInstance().saveVisitCount(2);
        loaded();
        assertTrue(remind.isRemindUrl("https://news.example"));
        // Restores 4 so that later code reading the same setting sees the default again.
        PrefSettingsModel.getInstance().saveVisitCount(4);
    }
}
