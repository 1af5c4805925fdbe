package com.drarivik.browser.push;

import android.content.Context;
import android.text.TextUtils;

import com.cmcm.push.pushapi.PushMessage;
import com.drarivik.browser.utils.BackgroundExecutor;

/**
 * A handler of one push channel. PushManager hands each message to the handler whose
 * getChannelId() is the message's channel.
 */
abstract class PushHandlerBase extends BasePushNotifier {

    PushHandlerBase(Context context) {
        super(context);
    }

    public abstract String getChannelId();

    public abstract void process(PushMessage msg);

    /**
     * Reports the arrival of a message (report action 1) to the push server, off the calling
     * thread. Messages without a push id are not reported.
     */
    protected void preprocess(PushMessage msg) {
        if (msg == null) {
            return;
        }
        final String pushId = msg.getParam("pushid");
        if (TextUtils.isEmpty(pushId)) {
            return;
        }
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                ReportUrlBuilder.create(context).setPushId(pushId).setAction(1).send();
            }
        });
    }

    /**
     * A message is skipped when there is none or it belongs to another channel.
     */
    protected boolean shouldSkip(PushMessage msg) {
        return msg == null || !getChannelId().equals(String.valueOf(msg.getChannel()));
    }
}
