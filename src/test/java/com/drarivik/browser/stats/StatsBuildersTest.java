/*
 * Checks the values the stats builders write into their events by reading the reporting agent's
 * queue file. setUp resets the agent's core and the settings singleton, then starts the server and
 * initialises stats. It sends a first event and waits for it to leave the queue, so each test's
 * events stay queued for reading. queued returns the file's lines, and field pulls one query
 * parameter out of a line.
 */
package com.drarivik.browser.stats;

import android.app.Application;

import com.drarivik.browser.StatsReporter;
import com.drarivik.browser.model.impl.PrefSettingsModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The rules the stats builders put into their events, read from the reporting client's queue.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StatsBuildersTest {
    private Application app;


    /**
     * A fresh agent whose first event has already gone to the server, so later events stay queued
     * (the client sends at most once per interval).
     */
    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The agent and settings are static singletons; nulling them makes initStats and
        // PrefSettingsModel.init build fresh ones for this test's application.
        ReflectionHelpers.setStaticField(com.cmcm.agent.Agent.class, "core", null);
        ReflectionHelpers.setStaticField(PrefSettingsModel.class, "instance", null);
        PrefSettingsModel.init(app);
        StandInServer.start();
        StatsReporter.initStats(app);
        TabPageStats.reportTabPage(99);
        // Waits up to 100 times 50 ms, about five seconds, for the first event to leave the queue
        // file.
        for (int i = 0; i < 100 && !queued().isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertTrue(queued().isEmpty());
    }

    @After
    public void tearDown() throws Exception {
        ReflectionHelpers.setStaticField(com.cmcm.agent.Agent.class, "core", null);
    }

    private List<String> queued() throws Exception {
        File queue = new File(app.getFilesDir(), "cm_agent_cache");
        // One queued event per line. A missing file counts as an empty queue, not an error.
        return queue.isFile() ? Files.readAllLines(queue.toPath(), StandardCharsets.UTF_8) : new ArrayList<String>();
    }

    private String field(String line, String key) {
        // When a line has no '?', indexOf gives -1 and the +1 makes the whole line the query. For
        // example, "x?url=a&action=3" with key "action" gives "3". Values come back exactly as
        // written, without URL decoding; a key that is absent gives null.
        for (String part : line.substring(line.indexOf('?') + 1).split("&")) {
            if (part.startsWith(key + "=")) {
                return part.substring(key.length() + 1);
            }
        }
        return null;
    }

    @Test
    public void visitedHostIsReportedOncePerNewHostAndSafeVisitsAddTwenty() throws Exception {
        VisitUrlStats.reportVisitUrl(3, "http://www.example.com/a?q=1", false);
        VisitUrlStats.reportVisitUrl(3, "http://www.example.com/b", false);
        VisitUrlStats.reportVisitUrl(3, "https://news.example/c", true);
        VisitUrlStats.reportVisitUrl(3, "", true);

        // Four reports give two events. The second page is on a host already reported, and the
        // empty URL yields no event.
        List<String> lines = queued();
        assertEquals(2, lines.size());
        assertEquals("www.example.com", field(lines.get(0), "url"));
        assertEquals("3", field(lines.get(0), "action"));
        assertEquals("news.example", field(lines.get(1), "url"));
        // The reported action for the safe visit is 3 + 20 = 23. The host is reported without
        // scheme or path.
        assertEquals("23", field(lines.get(1), "action"));
    }

    @Test
    public void clearWindowPacksTheCheckboxesLowestFirst() throws Exception {
        ClearWindowStats.reportClearWindow((byte) 1, new boolean[] {true, false, true, false, true}, (byte) 2, (byte) 0);
        // The true boxes are at indexes 0, 2 and 4, which give bits 1 + 4 + 16 = 21.
        assertEquals("21", field(queued().get(0), "checkbox"));
    }

    @Test
    public void openedDownloadPopupActionsMoveToTheirOpenedCodes() throws Exception {
        DownloadPopupStats.reportDownloadPopup(3, false, true, true, "Clip.MP4");
        DownloadPopupStats.reportDownloadPopup(DownloadPopupStats.ACTION_DOWNLOAD_DONE, true, false, false, "a.apk");
        DownloadPopupStats.reportDownloadPopup(11, true, true, false, "a.apk");
        List<String> lines = queued();
        // Action 3 on the first report is queued as 7. Its file name "Clip.MP4" is reduced to the
        // lowercase extension ".mp4".
        assertEquals("7", field(lines.get(0), "action"));
        assertEquals(".mp4", field(lines.get(0), "name"));
        assertEquals("1", field(lines.get(0), "popupmode"));
        assertEquals("2", field(lines.get(1), "popuptype"));
        assertEquals("2", field(lines.get(1), "popupmode"));
        assertEquals("0", field(lines.get(2), "popuptype"));
        // On the third report both popuptype and name are written as 0.
        assertEquals("0", field(lines.get(2), "name"));
    }
}
