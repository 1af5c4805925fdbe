/*
 * Loads a library by name, so callers can supply their own loading mechanism.
 */
package com.drarivik.mediaplayer.player;

public interface IjkLibLoader {
	public void loadLibrary(String libName);
}
