package com.drarivik.browser.model.impl.manager;

import com.drarivik.browser.RunningBrowser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

import standin.StandInServer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The data-update check: some seconds after the browser starts, the startup thread asks
 * updates.example (the stand-in server, stubs/data/updates.example/default) for the data sets of
 * the registered updaters, and the download of each data set the server lists is cleared.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateManagerNewTest {

    @After
    public void endProcess() {
        RunningBrowser.endProcess();
    }

    @Test
    public void startupAsksTheServerAndClearsTheListedDataSets() throws Exception {
        StandInServer.start();
        RunningBrowser browser = RunningBrowser.start();
        File stale = new File(UpdateManagerNew.getDownloadDir() + "uas", "old.dat");
        assertTrue(stale.getParentFile().mkdirs() && stale.createNewFile());

        // The startup stages run 2 s and 4 s after the browser's start, on the startup thread.
        StandInServer.Request asked = null;
        for (int i = 0; i < 100 && (asked == null || stale.exists()); i++) {
            browser.idle(200);
            Thread.sleep(50);
            List<StandInServer.Request> received = StandInServer.received("updates.example", "/default");
            asked = received.isEmpty() ? null : received.get(0);
        }
        assertNotNull("no update check", asked);
        assertTrue(asked.query, asked.query.contains("uas_version=0"));
        assertTrue(asked.query, asked.query.contains("&network="));
        assertTrue(asked.query, asked.query.contains("&appversion=1.0&"));
        assertFalse("listed data set kept", stale.getParentFile().exists());
    }
}
