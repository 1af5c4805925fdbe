/*
 * Hosts the downloads screen and closes itself when an ACTION_FINISH_ACTIVITY broadcast arrives.
 * onCreate registers the receiver and onDestroy unregisters it, so these two calls must stay
 * paired. The activity also reports a notification statistic when it is launched with a download
 * notification id.
 */
package com.drarivik.toolkit.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.armorfly.premium.R;
import com.drarivik.browser.stats.NotificationBarStats;
import com.drarivik.toolkit.ToolkitActivity;

public class DownloadActivity extends ToolkitActivity {

    private BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
            return;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            // A RuntimeException from the superclass onCreate is swallowed, and the finally block
            // sets the content view in either case.
            super.onCreate(savedInstanceState);
        } catch (RuntimeException e) {
            // Ignored; the layout is still set below
        } finally {
            setContentView(R.layout.downloads_files_view);
        }
        Intent intent = getIntent();
        // -1 is the default when the extra is absent, so only launches that carry the id are
        // reported.
        if (intent != null && intent.getIntExtra("download_notification_key_id", -1) != -1) {
            NotificationBarStats.reportNotification(7);
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_FINISH_ACTIVITY");
        registerReceiver(finishReceiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(finishReceiver);
    }

}
