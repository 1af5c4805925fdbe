package nativesdk.ad.common.report;

import android.content.Context;

import nativesdk.ad.common.common.support.Logger;

/**
 * Stand-in for the ad SDK's impression reporter (nativesdk.ad.common.report.ImpressionReporter,
 * not published). Plain: the impression URL is not sent to any ad network.
 */
public class ImpressionReporter {
    private static ImpressionReporter instance;

    public static synchronized ImpressionReporter getInstance(Context context) {
        if (instance == null) {
            instance = new ImpressionReporter();
        }
        return instance;
    }

    public void report(String url) {
        Logger.debug("ImpressionReporter", "not sent: " + url);
    }
}
