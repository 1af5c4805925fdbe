package com.drarivik.browser.push;

import android.content.Context;

import com.cmcm.push.pushapi.PushMessage;
import com.drarivik.browser.utils.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs in the push process (":gcm_service", see KApplication): holds the channel handlers and
 * hands each message the push library delivers to the handler of its channel.
 */
public class PushManager {
    private static final List<PushHandlerBase> handlers = new ArrayList<PushHandlerBase>();

    public static synchronized void init(Context context) {
        if (!handlers.isEmpty()) {
            return;
        }
        Context appContext = context.getApplicationContext();
        handlers.add(new NewsPushHandler(appContext));
        handlers.add(new UpdatePushHandler(appContext));
    }

    /**
     * Called for every message the push library receives. A message of a channel without a handler
     * is dropped.
     */
    public static synchronized void dispatch(PushMessage msg) {
        if (msg == null) {
            return;
        }
        String channel = String.valueOf(msg.getChannel());
        for (PushHandlerBase handler : handlers) {
            if (handler.getChannelId().equals(channel)) {
                handler.process(msg);
                return;
            }
        }
        Logger.debug("PushManager", "no handler for channel %s", channel);
    }
}
