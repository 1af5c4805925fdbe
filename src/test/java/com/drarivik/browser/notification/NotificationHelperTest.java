/*
 * Checks the notification-bar search against Robolectric's notification manager. setUp gives the
 * application context to BrowserEngine and PrefSettingsModel before any setting is read, then the
 * test flips the notification-search setting, calls NotificationHelper.init or clearNotification,
 * and inspects what the shadow manager holds after each call.
 */
package com.drarivik.browser.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.drarivik.browser.BrowserEngine;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.browser.screen.BrowserActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * Notification-bar search: with the setting on, an ongoing notification opens the main screen's
 * search; with it off, taking the notification down leaves none.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NotificationHelperTest {
    private Context context;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // BrowserEngine and PrefSettingsModel both get the context before the test reaches the
        // settings through PrefSettingsModel.getInstance.
        BrowserEngine.setAppContext(context);
        PrefSettingsModel.init(context);
        // The shadow records the notifications posted through the real manager, so
        // getAllNotifications shows what NotificationHelper posted or cancelled.
        notifications = Shadows.shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void theSearchNotificationOpensTheSearchInputWhileTheSettingIsOn() {
        PrefSettingsModel.getInstance().saveNotificationSearch(true);
        NotificationHelper.init();
        assertEquals(1, notifications.getAllNotifications().size());
        Notification n = notifications.getAllNotifications().get(0);
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // getSavedIntent recovers the Intent wrapped in the PendingIntent, so the action and
        // target activity of a tap can be checked.
        Intent opened = Shadows.shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("com.drarivik.browser.ACTION_SEARCH_ON_NOTIFICATION_BAR", opened.getAction());
        assertEquals(BrowserActivity.class.getName(), opened.getComponent().getClassName());

        PrefSettingsModel.getInstance().saveNotificationSearch(false);
        NotificationHelper.clearNotification();
        assertTrue(notifications.getAllNotifications().isEmpty());
        // Calling init again with the setting off shows that init reads the setting rather than
        // reposting the notification.
        NotificationHelper.init();
        assertTrue(notifications.getAllNotifications().isEmpty());
    }
}
