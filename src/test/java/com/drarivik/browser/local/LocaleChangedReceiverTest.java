/*
 * Checks that a locale-changed broadcast makes the receiver send device info. The test starts the
 * StandInServer, delivers the intent straight to onReceive, and then polls the requests the server
 * has recorded for the push host's /deviceinfo path. It then checks the query for the app flag,
 * the current time zone and an SDK version.
 */
package com.drarivik.browser.local;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.TimeZone;

import standin.StandInServer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * A locale or time-zone change re-sends the device info to the push server, which picks the
 * push topics by it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LocaleChangedReceiverTest {

    @Test
    public void localeChangeSendsTheDeviceInfoToThePushServer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The server is started before the broadcast so that it can record the request the
        // receiver sends.
        StandInServer.start();

        new LocaleChangedReceiver().onReceive(app, new Intent(Intent.ACTION_LOCALE_CHANGED));

        StandInServer.Request request = null;
        // Polls up to 100 times with a 50 ms pause, about five seconds at most, because the
        // request need not be sent on the test thread; the inner loop keeps the last request
        // recorded.
        for (int i = 0; i < 100 && request == null; i++) {
            for (StandInServer.Request r : StandInServer.received("push.example", "/deviceinfo")) {
                request = r;
            }
            Thread.sleep(50);
        }
        assertNotNull("no device info sent", request);
        assertTrue(request.query, request.query.contains("appflag=cmbrowser"));
        // The zone ID's slash is expected percent-encoded, so Europe/Berlin must appear as
        // Europe%2FBerlin in the query.
        assertTrue(request.query, request.query.contains("timezone=" + TimeZone.getDefault().getID().replace("/", "%2F")));
        assertTrue(request.query, request.query.contains("sdkversion="));
    }
}
