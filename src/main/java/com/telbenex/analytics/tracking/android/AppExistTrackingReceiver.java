/*
 * A receiver that, on screen unlock, a connectivity change or the app's service-active action,
 * starts a cloud config sync and, below Android O, asks KBrowserService to upload an app-exist
 * report. A stored timestamp limits this to once every six hours, and only while a network is
 * available.
 */
package com.telbenex.analytics.tracking.android;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;

import com.drarivik.browser.CloudConfig;
import com.drarivik.browser.KApplication;
import com.drarivik.browser.KBrowserService;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.browser.utils.NetworkUtils;

public class AppExistTrackingReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_USER_PRESENT.equals(intent.getAction()) || ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())
                || "com.armorfly.premium.action.SERVICE_ACTIVE".equals(intent.getAction())) {
            // Read as the time of the last run in milliseconds; the check below subtracts it from
            // the current time.
            long lastTime = PrefSettingsModel.getInstance().getDueTimeNextExistReport();
            //6h间隔
            if (System.currentTimeMillis()-lastTime>6*3600*1000L && NetworkUtils.isNetworkAvailable(context)) {
                // Reached only when more than 21,600,000 ms (6*3600*1000) have passed since the
                // stored time; with stored time t, a broadcast at t plus five hours does nothing
                // and one at t plus seven hours runs. The config is initialized with the
                // application before the sync starts.
                CloudConfig.getInstance().initialize(KApplication.getInstance());
                CloudConfig.getInstance().startDeepCloudSync();
                // On O and later a background service may not be started, so only the sync runs.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    // The explicit component delivers this action to KBrowserService alone.
                    Intent i = new Intent("UPLOAD_APP_EXIST");
                    i.setComponent(new ComponentName(context, KBrowserService.class));
                    context.startService(i);
                }
                // Saved after the service start, so the next report is due six hours from now.
                PrefSettingsModel.getInstance().saveDueTimeNextExistReport(System.currentTimeMillis());
            }
        }
    }
}
