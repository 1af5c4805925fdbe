package com.drarivik.browser.core.apis;

/**
 * The engine's persistent storage: flush writes pending data to disk, suspend stops background
 * writes while the files are changed by hand.
 */
public interface IKWebStorage {

	void flush();

	void suspend();
}
