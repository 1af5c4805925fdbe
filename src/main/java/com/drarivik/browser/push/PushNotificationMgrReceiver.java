/*
 * Handles one broadcast action: it checks the action and the display flag, builds the intent a tap
 * will start, wraps it in a PendingIntent and posts the notification. buildOpenIntent chooses the
 * target from message_type; an unknown type or an empty link gives null, and then nothing is
 * shown. The push id's hash is both the PendingIntent request code and the notification id, so a
 * repeat of the same push replaces its earlier notification and extras, while pushes with other
 * ids stack.
 */
package com.drarivik.browser.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.armorfly.premium.R;
import com.drarivik.browser.screen.BrowserActivity;

import org.chromium.base.ApiCompatibilityUtils;

/**
 * Shows the notification of a news push (NewsPushHandler). message_type 0 opens news_url, 1 the
 * news article's original_url, 2 the YouTube video; a tap starts BrowserActivity with the push id
 * and registration id, which MainController reports as the click.
 */
public class PushNotificationMgrReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only an explicit "0" hides the notification; a missing extra shows it.
        if (!"com.drarivik.browser.ACTION_NOTIFY_NOTIFICATION".equals(intent.getAction())
                || "0".equals(intent.getStringExtra("display_in_notification_bar"))) {
            return;
        }
        Intent open = buildOpenIntent(context, intent);
        if (open == null) {
            return;
        }
        String pushId = intent.getStringExtra("pushid");
        // A push without an id gets 0, so all such pushes share one notification slot.
        int id = pushId == null ? 0 : pushId.hashCode();
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, open,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // The channel is created before the builder uses the same channel id, which Android 8 and
        // later require before notify.
        ApiCompatibilityUtils.ensureNotificationChannelCreated("CM Browser");
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "CM Browser");
        builder.setSmallIcon(R.drawable.dummy_ae_db);
        builder.setContentTitle(intent.getStringExtra("title"));
        builder.setContentText(intent.getStringExtra("content"));
        builder.setTicker(intent.getStringExtra("top_message"));
        // Removes the notification when it is tapped.
        builder.setAutoCancel(true);
        builder.setContentIntent(pendingIntent);
        Notification notification = builder.build();

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(id, notification);
    }

    private Intent buildOpenIntent(Context context, Intent push) {
        Intent open = new Intent(context, BrowserActivity.class);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        open.putExtra("pushid", push.getStringExtra("pushid"));
        open.putExtra("regid", push.getStringExtra("regid"));
        String url;
        // A missing message_type reads as -1 and falls to default, so no notification.
        switch (push.getIntExtra("message_type", -1)) {
            case 0:
                url = push.getStringExtra("news_url");
                break;
            case 1:
                url = push.getStringExtra("original_url");
                break;
            case 2:
                open.setAction("com.drarivik.intent.action.OPEN_YOUTUBE_VIDEO");
                open.putExtra("youtube_video_id", push.getStringExtra("youtube_video_id"));
                open.putExtra("youtube_video_url", push.getStringExtra("youtube_video_url"));
                // Returns before the link check, so this type is posted even when the video extras
                // are empty.
                return open;
            default:
                return null;
        }
        // For types 0 and 1 an empty link leaves nothing to open, so no notification.
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        open.setAction(Intent.ACTION_VIEW);
        open.setData(Uri.parse(url));
        open.putExtra("news_url", url);
        // A boolean extra keyed by the action string marks this launch as coming from the
        // notification.
        open.putExtra("com.drarivik.browser.ACTION_NOTIFY_NOTIFICATION", true);
        return open;
    }
}
