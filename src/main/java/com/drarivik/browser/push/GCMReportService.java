package com.drarivik.browser.push;

import android.content.Context;
import android.content.Intent;

/**
 * Tells the push server about a changed locale or time zone (LocaleChangedReceiver): the device
 * info report carries both, so the server picks the push topics again.
 */
public class GCMReportService {
    /**
     * Does network I/O on the calling thread.
     */
    public static void report(Intent intent, Context context) {
        DeviceInfoUrlBuilder.create(context.getApplicationContext()).send();
    }
}
