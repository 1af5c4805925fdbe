package com.drarivik.browser.core.apis;

/**
 * Clears the data the engine keeps for all web views: forms, passwords, storage, permissions and
 * cache.
 */
public interface IKWebViewDataClear {

	void clearFormData();

	void clearHttpAuthUsernamePassword();

	void clearUsernamePassword();

	void clearDatabases();

	void clearCache();

	void clearWebStorage();

	void clearGeolocationPermissions();

	/**
	 * Every one of the clears above.
	 */
	void clearAll();
}
