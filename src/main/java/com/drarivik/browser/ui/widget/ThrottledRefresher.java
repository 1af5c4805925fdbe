package com.drarivik.browser.ui.widget;

/**
 * Limits onRefresh to once per 15 ms unless forced. Forced calls skip the check and don't update
 * lastRefreshTime. Dropped requests are not replayed; callers force a final refresh when an
 * animation ends.
 */
public class ThrottledRefresher {

	/** min time between refresh (ms) */ 
	private static final int MIN_REFRESH_TIME = 15;

	private long lastRefreshTime = 0;

        protected void onRefresh() {
	}

	/**
         * Requests a refresh, which results in a call to onRefresh if enough time has elapsed
         * since the previous one.
         *
         * @param force Whether to force a refresh even if not enough time has elapsed since
         *              the last refresh.
	 */
	public synchronized void requestRefresh(boolean force) {
		if (force) {
			onRefresh();
		}
		else {
			// refresh only if enough time has passed, then update the time
			if (System.currentTimeMillis() - lastRefreshTime >= MIN_REFRESH_TIME) {
				lastRefreshTime = System.currentTimeMillis();
				onRefresh();
			}
		}
	}
}
