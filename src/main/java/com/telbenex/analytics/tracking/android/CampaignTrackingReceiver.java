/*
 * Reads the Play install referrer broadcast, pulls its utm_source value, then saves it as the
 * channel and forwards it to KBrowserService. When the source is missing or empty, or parsing
 * fails, the fixed value "CMB" is saved and sent instead.
 */
package com.telbenex.analytics.tracking.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.drarivik.browser.KBrowserService;
import com.drarivik.browser.env.ChannelManager;

import java.net.URLDecoder;

public class CampaignTrackingReceiver extends BroadcastReceiver {

    private void sendChannel(Context context, String channel) {
        Intent it = new Intent(context, KBrowserService.class);
        it.setAction("SET_CHANNEL");
        it.putExtra("UTM_SOURCE", channel);

        // Below O a plain service start; from O on a foreground service start, whose exceptions
        // are swallowed so the receiver itself does not fail.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            context.startService(it);
        } else {
            try{
                context.startForegroundService(it);
            }catch (Exception e){
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("CampaignTracking", "Receive install referrer intent:" + intent);

        String referrer = intent.getStringExtra("referrer");
        // Another action or a missing referrer returns before the try, so nothing is saved or
        // sent.
        if (!"com.android.vending.INSTALL_REFERRER".equals(intent.getAction())
                || referrer == null) {
            return;
        }

        String source = null;
        try {
            // The referrer is URL-decoded as GBK and split on '&', so
            // "utm_source%3Dgoogle%26utm_medium%3Dcpc" gives "utm_source=google" and
            // "utm_medium=cpc", and the source becomes "google".
            String[] info = URLDecoder.decode(referrer, "GBK").split("&");
            if (info.length > 0) {
                for (String item : info) {
                    String[] itemKV = item.split("=");
                    // Items with no '=' or more than one, such as "a=b=c", are skipped.
                    if (itemKV.length == 2) {
                        // Only the key is trimmed and lowercased, so " UTM_Source" still matches
                        // while the value is kept as written; the first match ends the loop.
                        String key = itemKV[0].trim().toLowerCase();
                        if ("utm_source".equals(key)) {
                            source = itemKV[1];
                            break;
                        }
                    }
                }
            }

            Log.i("CampaignTracking", "Parse utm source from install referrer intent:" + source);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs after both success and failure, so once the action and referrer checks pass a
            // channel is saved and sent.
            if (TextUtils.isEmpty(source)) {
                source = "CMB";
            }
            Log.i("CampaignTracking", "Set channel_1 value into preference:" + source);
            ChannelManager.saveChannel(context, source);
            sendChannel(context, source);
        }

    }

}
