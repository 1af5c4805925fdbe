/*
 * Shows update-channel push messages as a system notification whose tap opens PushMsgActivity with
 * the update details. process returns early when shouldSkip says so, then runs preprocess. For
 * update-channel messages it builds the activity intent through createPendingIntent and posts it
 * with show.
 */
package com.drarivik.browser.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.armorfly.premium.R;
import com.cmcm.push.pushapi.PushMessage;

import org.chromium.base.ApiCompatibilityUtils;

class UpdatePushHandler extends PushHandlerBase {
	public UpdatePushHandler(Context context) {
		super(context);
	}

	/**
	 * Each parameter is copied under the same key, including "udpate_version", with null replaced
	 * by "", so PushMsgActivity gets a string for every key even when the message lacks it.
	 */
	private Intent buildUpdateIntent(PushMessage msg) {
		Intent intent = new Intent(context, PushMsgActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		String paramTitle = msg.getParam("title");
		intent.putExtra("title", paramTitle == null ? "" : paramTitle);
		String paramVersion = msg.getParam("udpate_version");
		intent.putExtra("udpate_version", paramVersion == null ? "" : paramVersion);
		String paramSubtitle = msg.getParam("update_subtitle");
		intent.putExtra("update_subtitle", paramSubtitle == null ? "" : paramSubtitle);

		String paramContent = msg.getParam("content");
		intent.putExtra("content", paramContent == null ? "" : paramContent);
		String paramBtnLeft = msg.getParam("update_btn_left");
		intent.putExtra("update_btn_left", paramBtnLeft == null ? "" : paramBtnLeft);
		String paramBtnRight = msg.getParam("update_btn_right");
		intent.putExtra("update_btn_right", paramBtnRight == null ? "" : paramBtnRight);

		String paramUpdateUrl = msg.getParam("update_url");
		intent.putExtra("update_url", paramUpdateUrl == null ? "" : paramUpdateUrl);

		String paramPushID = msg.getParam("pushid");
		intent.putExtra("pushid", paramPushID == null ? "" : paramPushID);

		String paramRatio = msg.getParam("report_ratio");
		intent.putExtra("report_ratio", paramRatio == null ? "" : paramRatio);
		return intent;
	}

	@Override
	public String getChannelId() {
		return String.valueOf(PushTypes.Channel.UPDATE_CHANNEL.getValue());
	}

	@Override
	public void process(PushMessage msg) {
		if (shouldSkip(msg)) {
			return;
		}
		// 先调用基类逻辑
		preprocess(msg);

		// 解析, 投递
		if (msg.getChannel() == PushTypes.Channel.UPDATE_CHANNEL
				.getValue()) {
			show(msg, createPendingIntent(msg));
		}
	}

	@Override
	public void show(PushMessage msg,
			PendingIntent pendingIntent) {
		// The same channel id string goes to both calls; on API 26 and later a notification is
		// shown only on a channel that already exists.
		ApiCompatibilityUtils.ensureNotificationChannelCreated("CM Browser");
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "CM Browser");
		builder.setAutoCancel(true);
		builder.setSmallIcon(R.drawable.dummy_ae_db);
		builder.setContentTitle(msg.getParam("title"));
		builder.setContentText(msg.getParam("update_subtitle"));
		builder.setSound(RingtoneManager
				.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		builder.setContentIntent(pendingIntent);
		// Built once, after every setter, so the flags and priority below are on the posted one.
		Notification n = builder.build();
		// FLAG_ONGOING_EVENT keeps the notification from being swiped away, while FLAG_AUTO_CANCEL
		// still removes it once tapped.
		n.flags |= Notification.FLAG_SHOW_LIGHTS
				| Notification.FLAG_ONGOING_EVENT
				| Notification.FLAG_AUTO_CANCEL;
		// The priority field is set only from API 16; on API 26 and later the channel's importance
		// governs instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			n.priority = Notification.PRIORITY_HIGH;
		}

		NotificationManager manager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Fixed id 12, so a newer update notification replaces the one already shown instead of
		// adding a second.
		manager.notify(12, n);
	}

	protected PendingIntent createPendingIntent(PushMessage msg) {
		Intent intent = buildUpdateIntent(msg);
		if (intent == null) {
			return super.createPendingIntent();
		} else {
			// Request code 1 with FLAG_UPDATE_CURRENT: the extras of an existing matching
			// PendingIntent are replaced by the newest message's.
			return PendingIntent.getActivity(context, 1, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
		}
	}
}
