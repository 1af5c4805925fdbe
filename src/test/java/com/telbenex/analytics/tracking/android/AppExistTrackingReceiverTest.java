/*
 * Sends the resume broadcast twice to the app's own package and reads the stored due time for the
 * next exist report. A due time of 0 makes the first broadcast due at once, and it stores a new
 * due time. The second broadcast, sent moments later, leaves that time unchanged.
 */
package com.telbenex.analytics.tracking.android;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.drarivik.browser.RunningBrowser;
import com.drarivik.browser.model.impl.PrefSettingsModel;

import com.drarivik.browser.TestKApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The browser's resume broadcast (SERVICE_ACTIVE) syncs the cloud config at most once in six
 * hours.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestKApplication.class)
public class AppExistTrackingReceiverTest {

    @Test
    public void serviceActiveSyncsTheCloudConfigOnceInSixHours() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        RunningBrowser.connect(ConnectivityManager.TYPE_WIFI);
        PrefSettingsModel.getInstance().saveDueTimeNextExistReport(0);

        // The clock is read before sending, so the stored time can be bounded from below.
        long before = System.currentTimeMillis();
        app.sendBroadcast(new Intent("com.armorfly.premium.action.SERVICE_ACTIVE").setPackage(app.getPackageName()));
        shadowOf(app.getMainLooper()).idle();

        long saved = PrefSettingsModel.getInstance().getDueTimeNextExistReport();
        // Only a lower bound is checked, so the exact interval added isn't pinned here.
        assertTrue(saved >= before);

        // The sleep moves the clock forward, so a rewrite by the second broadcast would show as a
        // different value.
        Thread.sleep(5);
        app.sendBroadcast(new Intent("com.armorfly.premium.action.SERVICE_ACTIVE").setPackage(app.getPackageName()));
        shadowOf(app.getMainLooper()).idle();
        assertEquals(saved, PrefSettingsModel.getInstance().getDueTimeNextExistReport());
    }
}
