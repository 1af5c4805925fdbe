/*
 * Callbacks for the start, success or failure of a market jump; MarketJumper both implements and
 * relays them.
 */
package nativesdk.ad.common.app;

public interface AdJumpListener {
	void onJumpToMarketSuccess(String packageName, int actionType);

	void onJumpToMarketFail(int errorCode, String url, int actionType);
	
	void onJumpToMarketStart();
}
