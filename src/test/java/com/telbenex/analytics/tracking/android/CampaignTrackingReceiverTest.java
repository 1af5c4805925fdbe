/*
 * Sends the referrer broadcast on fresh settings and checks two places the channel lands. One is
 * the "channel" preferences file. The other is the UTM_SOURCE extra of the SET_CHANNEL start for
 * KBrowserService. The first test then runs that very intent through the service to see it enter
 * and leave the foreground.
 */
package com.telbenex.analytics.tracking.android;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.drarivik.browser.KBrowserService;

import com.drarivik.browser.TestKApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The store's install-referrer broadcast sets the install channel: utm_source is stored and handed
 * to the background service, which answers its foreground start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestKApplication.class)
public class CampaignTrackingReceiverTest {

    private Application setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Fresh settings for each test keep one test's stored channel from reaching the other.
        TestKApplication.newSettings(app);
        return app;
    }

    private static Intent referrer(String value) {
        return new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", value);
    }

    @Test
    public void referrerBroadcastStoresTheChannelAndTheServiceTakesItInTheForeground() throws Exception {
        Application app = setUp();
        // The referrer is URL-encoded: %3D and %26 decode to = and &, so utm_source can only be
        // read after decoding, which gives partner_x.
        app.sendBroadcast(referrer("utm_source%3Dpartner_x%26utm_medium%3Dcpc"));
        shadowOf(app.getMainLooper()).idle();

        assertEquals("partner_x", app.getSharedPreferences("channel", Context.MODE_PRIVATE).getString("channel", null));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("SET_CHANNEL", started.getAction());
        assertEquals("partner_x", started.getStringExtra("UTM_SOURCE"));
        assertEquals(KBrowserService.class.getName(), started.getComponent().getClassName());

        ServiceController<KBrowserService> service = Robolectric.buildService(KBrowserService.class, started)
                .create().startCommand(0, 1);
        // The service must post a foreground notification with id 13 and must have left the
        // foreground by the end of the command.
        assertEquals(13, shadowOf(service.get()).getLastForegroundNotificationId());
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        service.destroy();
    }

    @Test
    public void referrerWithoutUtmSourceStoresTheDefaultChannel() throws Exception {
        Application app = setUp();
        // This referrer is not encoded, and utm_source is present but empty; the empty value falls
        // back to CMB.
        app.sendBroadcast(referrer("utm_medium=cpc&utm_source="));
        shadowOf(app.getMainLooper()).idle();

        assertEquals("CMB", app.getSharedPreferences("channel", Context.MODE_PRIVATE).getString("channel", null));
        // The service start carries the same fallback channel.
        assertEquals("CMB", shadowOf(app).getNextStartedService().getStringExtra("UTM_SOURCE"));
    }
}
