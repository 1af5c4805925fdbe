package com.cmcm.support;

/**
 * Stand-in for the event-reporting client library (com.cmcm.support): its storage names and
 * limits.
 */
public class KSupportEnv {
    public interface Environment {
        String getFormatFileName();

        String getControlFileName();

        /** File, in the app's files directory, that holds the queued events. */
        String getCacheName();

        String getPrefName();

        /** Most events the queue keeps; older ones are dropped. */
        int getCacheLimit();

        int getBatchLimit();

        int getMinReportInterval();

        int getMaxReportInterval();
    }
}
