package com.cmcm.support;

import android.content.Context;

/**
 * Stand-in for the event-reporting client library (com.cmcm.support): what the host app gives
 * the client.
 */
public interface ISupportContext {
    /** The query string of fields every event carries. */
    String getPublicData();

    Context getContext();

    Boolean isDebug();

    KSupportEnv.Environment getEnvironment();
}
