package com.cmcm.push.pushapi;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the push library's message (com.cmcm.push.pushapi): a channel, an action type and
 * named string parameters.
 */
public class PushMessage {
    private final int channel;
    private final int actionType;
    private final Map<String, String> params;

    public PushMessage(int channel, int actionType, Map<String, String> params) {
        this.channel = channel;
        this.actionType = actionType;
        this.params = params == null ? new HashMap<String, String>() : new HashMap<String, String>(params);
    }

    public int getChannel() {
        return channel;
    }

    public int getActionType() {
        return actionType;
    }

    /** The parameter's value, or null when the message has none of that name. */
    public String getParam(String name) {
        return params.get(name);
    }
}
