/*
 * Interface that declares no methods of its own.
 */
package nativesdk.ad.common.app;

public interface FetchRawDataListener {
}
