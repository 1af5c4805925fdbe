/*
 * Callback pair for SDK setup: readiness, or failure with a message.
 */
package nativesdk.ad.common;

public interface IAdSdkListener {

    public void onReady();

    public void onFailed(String errorMsg);

}
