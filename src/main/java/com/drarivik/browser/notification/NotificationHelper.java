package com.drarivik.browser.notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.armorfly.premium.R;
import com.drarivik.browser.BrowserEngine;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.browser.screen.BrowserActivity;

import org.chromium.base.ApiCompatibilityUtils;

/**
 * The notification-bar search: an ongoing notification that opens the browser's search input
 * (action ACTION_SEARCH_ON_NOTIFICATION_BAR). It shows while the notification-search setting is on.
 */
public class NotificationHelper {
    private static final int NOTIFICATION_ID = 0x5EA4;
    private static final String CHANNEL = "CM Browser";
    /** The action the main screen opens its search input for. */
    private static final String ACTION_SEARCH = "com.drarivik.browser.ACTION_SEARCH_ON_NOTIFICATION_BAR";

    /** Posts the search notification when the setting is on. */
    public static void init() {
        Context context = BrowserEngine.getAppContext();
        if (context == null || !PrefSettingsModel.getInstance().isNotificationSearch()) {
            return;
        }
        ApiCompatibilityUtils.ensureNotificationChannelCreated(CHANNEL);
        Intent intent = new Intent(context, BrowserActivity.class);
        intent.setAction(ACTION_SEARCH);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pi = PendingIntent.getActivity(context, NOTIFICATION_ID, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(context.getString(R.string.notification_search_guide))
                .setContentIntent(pi)
                .setOngoing(true);
        manager(context).notify(NOTIFICATION_ID, builder.build());
    }

    /** Takes the search notification down, then shows it again if the setting is on. */
    public static void clearNotification() {
        Context context = BrowserEngine.getAppContext();
        if (context == null) {
            return;
        }
        manager(context).cancel(NOTIFICATION_ID);
        init();
    }

    private static NotificationManager manager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
