/*
 * Turns news-channel push messages into broadcasts to PushNotificationMgrReceiver. process runs
 * preprocess, then passes news-channel messages to dispatch, which checks the required parameters
 * and picks a send method by action type. Each send method builds the intent with buildIntent,
 * adds the registration id from PushConfig and broadcasts it. News items are also filtered by
 * device language.
 */
package com.drarivik.browser.push;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.cmcm.push.PushConfig;
import com.cmcm.push.pushapi.PushMessage;
import com.drarivik.browser.KApplication;
import com.drarivik.browser.utils.Logger;

class NewsPushHandler
        extends PushHandlerBase {

    NewsPushHandler(Context context) {
        super(context);
    }

    /**
     * message_type is 0 for URL, 1 for NEWS and 2 for YOUTUBE; any other action type gets no
     * message_type and only the shared extras. Parameters are copied as returned, so an absent one
     * is put as a null extra.
     */
    private Intent buildIntent(PushTypes.ActionType actionType, PushMessage msg) {
        Intent intent = new Intent(context, PushNotificationMgrReceiver.class);
        intent.setAction("com.drarivik.browser.ACTION_NOTIFY_NOTIFICATION");

        // 推送消息唯一id
        intent.putExtra("pushid", msg.getParam("pushid"));

        switch (actionType) {
            case URL_ACTION:
                intent.putExtra("message_type", 0);
                intent.putExtra("news_url", msg.getParam("news_url"));
                break;
            case NEWS_ACTION:
                //////////////////////////////////////////////////////////////////////////
                // 通知栏里新闻内容包括5项
                //
                // NEWSID: 新闻ID
                // CTYPE: 分类ID
                // NEWSSOURCE: 来源（新闻源）
                // PUBTIME: 发布时间
                // ORIGINALURL: 原文链接
                //////////////////////////////////////////////////////////////////////////

                intent.putExtra("message_type", 1);
                intent.putExtra("news_id", msg.getParam("news_id"));
                intent.putExtra("ctype", msg.getParam("ctype"));
                intent.putExtra("news_source", msg.getParam("news_source"));
                intent.putExtra("pubtime", msg.getParam("pubtime"));
                intent.putExtra("original_url", msg.getParam("original_url"));
                break;
            case YOUTUBE_ACTION:
                intent.putExtra("message_type", 2);
                intent.putExtra("youtube_video_id",
                        msg.getParam("youtube_video_id"));
                intent.putExtra("youtube_video_url",
                        msg.getParam("youtube_video_url"));
                break;
            default:
                break;
        }

        // 消息图片url
        intent.putExtra("big_pic_url", msg.getParam("big_pic_url"));
        intent.putExtra("small_pic_url", msg.getParam("small_pic_url"));
        // 是否在通知栏显示
        intent.putExtra("display_in_notification_bar",
                msg.getParam("display_in_notification_bar"));
        // 滚动条消息
        intent.putExtra("top_message", msg.getParam("top_message"));
        // title
        intent.putExtra("title",
                msg.getParam("title"));
        // desc
        intent.putExtra("content",
                msg.getParam("content"));
        return intent;
    }

    /**
     * The registration id is read through the application context, not the handler's own context,
     * at the moment each broadcast is built.
     */
    private void attachRegId(Intent intent) {
        intent.putExtra(
                "regid",
                PushConfig.getInstance(KApplication.getInstance()
                        .getApplicationContext()).getRegId());
    }

    private void sendUrlNotification(PushMessage msg) {
        Intent intent = buildIntent(PushTypes.ActionType.URL_ACTION, msg);
        attachRegId(intent);
        context.sendBroadcast(intent);
    }

    private void sendNewsNotification(PushMessage msg) {
        // 先判断语言是否匹配,不匹配的不显示。
        String language_family = msg.getParam("language_family");
        // Exact, case-sensitive match: a device locale language of "en" with language_family "en"
        // is broadcast, while "EN" or a missing language_family drops the message silently.
        if (language_family != null
                &&
                context.getResources().getConfiguration().locale.getLanguage()
                        .equals(language_family)) {
            Intent intent = buildIntent(PushTypes.ActionType.NEWS_ACTION, msg);
            attachRegId(intent);
            context.sendBroadcast(intent);
        }
    }

    private void sendYoutubeNotification(PushMessage msg) {
        Intent intent = buildIntent(PushTypes.ActionType.YOUTUBE_ACTION, msg);
        attachRegId(intent);
        context.sendBroadcast(intent);
    }

    /**
     * The channel number as a decimal string.
     */
    @Override
    public String getChannelId() {
        return String.valueOf(PushTypes.Channel.NEWS_CHANNEL.getValue());
    }

    /**
     * preprocess runs before the null and channel checks, so it receives every message passed in,
     * including null and those of other channels.
     */
    @Override
    public void process(PushMessage msg) {
        Logger.debug("MsgNewsHandler", "process");
        // 先调用基类逻辑
        preprocess(msg);

        // 解析, 投递
        if (msg != null && msg.getChannel() == PushTypes.Channel.NEWS_CHANNEL.getValue()) {
            dispatch(msg);
        }
    }

    /**
     * msg must be non-null here. pushid and title are mandatory, and each action needs its own
     * key: news_url and news_id only need to be non-null, while youtube_video_id must also be
     * non-empty, so "" passes for the first two but not for YouTube. Unknown action types are
     * dropped.
     */
    public void dispatch(PushMessage msg) {
        if (msg.getParam("pushid") == null
                ||
                msg.getParam("title") == null) {
            return;
        }

        int actionType = msg.getActionType();

        if (actionType == PushTypes.ActionType.URL_ACTION.getValue()) {
            if (msg.getParam("news_url") != null) {
                sendUrlNotification(msg);
            }
        } else if (actionType == PushTypes.ActionType.NEWS_ACTION.getValue()) {
            if (msg.getParam("news_id") != null) {
                sendNewsNotification(msg);
            }
        } else if (actionType == PushTypes.ActionType.YOUTUBE_ACTION.getValue()) {
            if (!TextUtils.isEmpty(msg.getParam("youtube_video_id"))) {
                sendYoutubeNotification(msg);
            }
        }
    }
}
