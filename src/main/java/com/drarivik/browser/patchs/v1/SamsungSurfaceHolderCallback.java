/*
 * Wrapper variant that lets the original callback create the surface first, then uses reflection
 * to attach a prepared listener to the static player of the hidden video view. Its surfaceCreated
 * does not consult the guard or the switches that the base version checks, and surfaceChanged and
 * surfaceDestroyed are inherited.
 */
package com.drarivik.browser.patchs.v1;

import android.media.MediaPlayer;
import android.view.SurfaceHolder;

import com.drarivik.browser.patchs.PatchManager;
import com.drarivik.browser.utils.Logger;

public class SamsungSurfaceHolderCallback extends SurfaceHolderCallback{
    public SamsungSurfaceHolderCallback(Object fullScreenObject,
            SurfaceHolder.Callback delegate, boolean guarded) {
        super(fullScreenObject, delegate, guarded);
    }

	public void surfaceCreated(SurfaceHolder holder) {
        Logger.debug("videopatch", "[SurfaceHolderCallback::surfaceCreated] threadid=" + Thread.currentThread().getId() +" thread name="+Thread.currentThread().getName());
        delegate.surfaceCreated(holder);

        try {
            Class<?> h52Clazz = Class.forName("android.webkit.HTML5VideoView");

            // mPlayer is read as a static field; a null player leaves the listener unset, and
            // reflection failures are ignored.
            MediaPlayer mediaPlayer = (MediaPlayer) PatchManager
                    .getStaticFieldValue(h52Clazz, "mPlayer");
            if (mediaPlayer != null) {
                mediaPlayer
                        .setOnPreparedListener(new FullScreenVideoPreparedListener(
                                fullScreenObject));
            }
        } catch (Exception e) {
            // 反射失败时不用上报
        }
	}
}
