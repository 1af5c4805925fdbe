/*
 * Starts StandInServer, advances the main looper past the delayed update start, then polls the
 * stored module versions until both modules reach "2". It then checks the new word list through
 * the sensitive-word provider's callback and the new settings through PrefSettingsModel. Finally
 * it scans the request bodies the server recorded on "/get" of update-server.example for the
 * keyword_sensitive module. Each version read runs through DataThread.call, so it sees the data
 * thread's earlier queued work.
 */
package com.drarivik.browser.data_manage.manager.update;

import com.drarivik.browser.data_manage.DataManager;
import com.drarivik.browser.data_manage.DataThread;
import com.drarivik.browser.data_manage.provider.keyword_sensitive.KeywordSensitiveProvider;
import com.drarivik.browser.model.impl.PrefSettingsModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Five seconds after DataManager.init the update manager asks the update server about every
 * module; the stand-in server has new files for the sensitive words (7) and the settings (6),
 * which are fetched, checked against their md5 and handed to their providers, and their versions
 * are stored.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {

    /**
     * The answer comes through a callback, so a latch waits up to 20 seconds and a one-element
     * array carries the result out.
     */
    private static boolean sensitive(String word) throws Exception {
        final boolean[] result = new boolean[1];
        final CountDownLatch done = new CountDownLatch(1);
        DataManager.getInstance().getKeywordSensitiveProvider().checkSensitiveWord(word,
                new KeywordSensitiveProvider.IsSensitiveWordCallback() {
                    @Override
                    public void onResult(boolean isSensitive) {
                        result[0] = isSensitive;
                        done.countDown();
                    }
                });
        assertTrue(done.await(20, TimeUnit.SECONDS));
        return result[0];
    }

    /**
     * Reads the module's stored version on the data thread, after any work already queued there.
     */
    private static String storedVersion(final String module) throws Exception {
        return DataThread.call(new Callable<String>() {
            @Override
            public String call() {
                return DataManager.getInstance().getVerManager().getVersion(module);
            }
        });
    }

    @Test
    public void serverModuleFilesReachTheirProviders() throws Exception {
        StandInServer.start();
        // Six seconds passes the five-second delay before the update starts.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS); // the delayed update start
        // Waits up to 300 polls of 100 ms, about 30 seconds, for the settings version, then up to
        // 10 more seconds for the word list.
        for (int i = 0; i < 300 && !"2".equals(storedVersion("preferences")); i++) {
            Thread.sleep(100);
        }
        for (int i = 0; i < 100 && !"2".equals(storedVersion("keyword_sensitive")); i++) {
            Thread.sleep(100);
        }
        assertEquals("2", storedVersion("keyword_sensitive"));
        assertTrue(sensitive("ForbiddenWord"));
        assertFalse(sensitive("weather"));
        assertEquals("2", storedVersion("preferences"));
        // 30 and 6 are the values the server's new settings file carries.
        assertEquals(30L, PrefSettingsModel.getInstance().getRecordCount());
        assertEquals(6L, PrefSettingsModel.getInstance().getVisitCount());
        boolean asked = false;
        // The |= keeps the flag true once any recorded body names the module.
        for (StandInServer.Request request : StandInServer.received("update-server.example", "/get")) {
            asked |= request.bodyText().contains("\"module\":\"keyword_sensitive\"");
        }
        assertTrue("the inquiry names its module", asked);
    }
}
