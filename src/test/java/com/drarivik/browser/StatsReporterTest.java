package com.drarivik.browser;

import android.app.Application;

import com.cmcm.agent.Agent;
import com.drarivik.browser.stats.MenuClickStats;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;


import standin.StandInServer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * A stats event goes StatsReporter -> com.cmcm.agent -> the reporting client, which posts it with
 * the public data to the collection server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StatsReporterTest {

    /** Agent keeps one manager per process; each test starts from a fresh one. */
    static void resetAgent() throws Exception {
        // Clearing the static core field through reflection makes the next initStats build a new
        // manager.
        ReflectionHelpers.setStaticField(Agent.class, "core", null);
    }

    @Before
    public void setUp() throws Exception {
        resetAgent();
        StandInServer.start();
    }

    @After
    public void tearDown() throws Exception {
        resetAgent();
    }

    @Test
    public void menuClickEventReachesTheCollectionServer() throws Exception {
        StatsReporter.initStats(RuntimeEnvironment.getApplication());
        MenuClickStats.report(10, 1);

        String body = null;
        // The post arrives from another thread, so the test polls up to 100 times with 50 ms
        // sleeps, about five seconds, and stops once a matching body is seen.
        for (int i = 0; i < 100 && body == null; i++) {
            for (StandInServer.Request r : StandInServer.received("stats.example", "/kinfoc")) {
                if (r.bodyText().contains("armorfly_menu_click?")) {
                    body = r.bodyText();
                }
            }
            Thread.sleep(50);
        }
        assertNotNull("no event posted", body);
        assertTrue(body, body.contains("prodid=149"));
        // Matching action=10 together with the character after it keeps values such as action=100
        // from passing.
        assertTrue(body, body.contains("&action=10&") || body.contains("&action=10\n"));
        assertTrue(body, body.contains("value=1"));
        assertTrue(body, body.contains("uptime2="));
    }
}
