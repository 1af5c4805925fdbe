/*
 * Lets a component expose and replace its SurfaceTexture and register the host that releases it.
 */
package com.drarivik.mediaplayer.player;

import android.graphics.SurfaceTexture;

public interface ISurfaceTextureHolder {
	public SurfaceTexture getSurfaceTexture();
	public void setSurfaceTexture(SurfaceTexture surfaceTexture);
	public void setSurfaceTextureHost(ISurfaceTextureHost surfaceTextureHost);
}
