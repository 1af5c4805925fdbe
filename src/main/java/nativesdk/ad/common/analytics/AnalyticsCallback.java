/*
 * Receives each analytics event as an event name plus a serialized payload string.
 */
package nativesdk.ad.common.analytics;

public interface AnalyticsCallback {
	public void report(String eventName, String eventData);
}
