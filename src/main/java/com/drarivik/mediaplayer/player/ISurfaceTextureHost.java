/*
 * Receives a SurfaceTexture to release; registered through ISurfaceTextureHolder.
 */
package com.drarivik.mediaplayer.player;

import android.graphics.SurfaceTexture;

public interface ISurfaceTextureHost {
	public void releaseSurfaceTexture(SurfaceTexture surfaceTexture);
}
