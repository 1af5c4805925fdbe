package com.cmcm.support;

import android.net.Uri;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the event-reporting client library (com.cmcm.support): one event with its fields,
 * queued by report() in the client's queue (see SupportClient).
 */
public class SupportEvent {
    private final SupportClient client;
    private final String name;
    private final boolean isLocal;
    private final Map<String, String> fields = new LinkedHashMap<String, String>();

    public SupportEvent(SupportClient client, String name, boolean isLocal) {
        this.client = client;
        this.name = name;
        this.isLocal = isLocal;
    }

    public SupportEvent putAll(Map<String, String> values) {
        if (values != null) {
            fields.putAll(values);
        }
        return this;
    }

    public SupportEvent put(String key, int value) {
        fields.put(key, Integer.toString(value));
        return this;
    }

    /** Queues the event; false when the client cannot take it. */
    public boolean report() {
        StringBuilder line = new StringBuilder(name);
        if (isLocal) {
            line.append(" local");
        }
        line.append('?').append(client.getPublicData());
        for (Map.Entry<String, String> e : fields.entrySet()) {
            line.append('&').append(Uri.encode(e.getKey())).append('=')
                    .append(Uri.encode(e.getValue() == null ? "" : e.getValue()));
        }
        return client.enqueue(line.toString());
    }
}
