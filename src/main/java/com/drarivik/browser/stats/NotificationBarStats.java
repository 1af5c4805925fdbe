/*
 * Sends one notification-bar event to StatsReporter, packing the caller's action code with fixed
 * notification and types values of 1, all as decimal strings.
 */
package com.drarivik.browser.stats;

import com.drarivik.browser.StatsReporter;

import java.util.HashMap;

public class NotificationBarStats {
    public static void reportNotification(int action) {
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("action", Integer.toString(action));
        data.put("notification", Integer.toString(1));
        data.put("types", Integer.toString(1));

        StatsReporter.reportEvent("armorfly_notification_bar", data);
    }
}
