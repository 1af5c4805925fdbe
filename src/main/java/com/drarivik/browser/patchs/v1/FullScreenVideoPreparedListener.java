/*
 * Handles the media player's prepared event for a full-screen HTML5 video owner by reaching into
 * android.webkit.HTML5VideoView and HTML5VideoFullScreen through reflection. It first runs
 * HTML5VideoView's onPrepared on the owner. It then copies the pause and seek abilities from the
 * player metadata into the owner, may start playback, shows the media controller, hides the
 * progress view and stores the video size, sizing the surface to match. If any Exception occurs,
 * it clears the Html5VideoPatch listener flag, reverts patch 0, reports to CrashLogManager and
 * passes the event to the owner's own onPrepared, making the owner the player's listener; an Error
 * gets the same handoff and is then rethrown.
 */
package com.drarivik.browser.patchs.v1;

import android.media.MediaPlayer;
import android.media.Metadata;
import android.view.SurfaceView;
import android.view.View;
import android.widget.MediaController;

import com.drarivik.browser.model.impl.manager.CrashLogManager;
import com.drarivik.browser.patchs.Html5VideoPatch;
import com.drarivik.browser.patchs.PatchManager;
import com.drarivik.browser.utils.Logger;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class FullScreenVideoPreparedListener implements
		MediaPlayer.OnPreparedListener {

	/**
	 * Used as an HTML5VideoFullScreen for field reads and writes, as an HTML5VideoView for method
	 * calls, and cast to View.OnTouchListener and MediaPlayer.OnPreparedListener; a type mismatch
	 * throws and ends in the fallback below.
	 */
	private Object owner;

	public FullScreenVideoPreparedListener(Object owner) {
		this.owner = owner;

	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		try {
			Class classHtml5VideoView = Class
					.forName("android.webkit.HTML5VideoView");
			Class classFullScreen = Class
					.forName("android.webkit.HTML5VideoFullScreen");
			Method                  onPreparedMethod = PatchManager.getMethod(classHtml5VideoView, "onPrepared",
                    new Class[] {MediaPlayer.class});
			// Runs the base video view's prepared logic on the owner before any full-screen state
			// is set.
			onPreparedMethod.invoke(owner, mediaPlayer);

			Field mVideoSurfaceView = PatchManager.getField(classFullScreen, "mVideoSurfaceView");
			SurfaceView surface = (SurfaceView)mVideoSurfaceView.get(owner);
			// Touches on the video surface go to the owner, which must implement
			// View.OnTouchListener.
			surface.setOnTouchListener((View.OnTouchListener)this.owner);
			
			boolean canPause = true;
			boolean canSeekBack = true;
			boolean canSeekFoward = true;
			// Each flag stays true unless the metadata has its key set to false; e.g. metadata
			// without PAUSE_AVAILABLE leaves canPause true, while PAUSE_AVAILABLE false makes it
			// false. Null metadata leaves all three true.
			Metadata data = mediaPlayer.getMetadata(false, false);
			if (null != data) {
				canPause = !data.has(Metadata.PAUSE_AVAILABLE)|| data.getBoolean(Metadata.PAUSE_AVAILABLE);
				canSeekBack = !data.has(Metadata.SEEK_BACKWARD_AVAILABLE)|| data.getBoolean(Metadata.SEEK_BACKWARD_AVAILABLE);
				canSeekFoward = !data.has(Metadata.SEEK_FORWARD_AVAILABLE)|| data.getBoolean(Metadata.SEEK_FORWARD_AVAILABLE);
			}

			Field fieldCanPause = PatchManager.getField(classFullScreen, "mCanPause");
			fieldCanPause.set(owner, canPause);
			
			Field fieldCanSeekBack = PatchManager.getField(classFullScreen, "mCanSeekBack");
			fieldCanSeekBack.set(owner, canSeekBack);
			
			Field fieldCanSeekForward = PatchManager.getField(classFullScreen, "mCanSeekForward");
			fieldCanSeekForward.set(owner, canSeekFoward);
		
			Method				   getStartWhenPreparedMethod = PatchManager.getMethod(classHtml5VideoView, "getStartWhenPrepared", new Class[]{});
			// A null or false result skips the automatic start.
			Boolean startWhenPrepared = (Boolean)getStartWhenPreparedMethod.invoke(owner);
			if (startWhenPrepared != null && startWhenPrepared == true) {
				mediaPlayer.start();
			}

			Field   fieldMediaController = PatchManager.getField(classFullScreen, "mMediaController");
			// The field is read as a plain View, so it may hold the webkit inner controller or a
			// standard MediaController; each is shown in a different way below.
			View fullScreenMediaController = (View) fieldMediaController.get(owner);
			Logger.log("lovexinyue", null == fullScreenMediaController ? "null" : fullScreenMediaController.getClass().getName());
			
			if (null != fullScreenMediaController) {
				fullScreenMediaController.setEnabled(true);
				// The inner class is matched by its name suffix and its show() is called
				// reflectively, because it is reached only by name.
				if (fullScreenMediaController.getClass().getName().endsWith("$FullScreenMediaController")) {

					Class innerClass = Class
							.forName("android.webkit.HTML5VideoFullScreen$FullScreenMediaController");
					if (null != innerClass) {
						Method showMethod = PatchManager.getMethod(innerClass, "show",
                                new Class[] {});
						showMethod.invoke(fullScreenMediaController);
					}

				} else if (fullScreenMediaController instanceof MediaController) {
					
					((MediaController) fullScreenMediaController).show();
				}
			}

			Field   fieldProgressView = PatchManager.getField(classFullScreen, "mProgressView");
			View fieldProgressViewObj = (View) (fieldProgressView.get(owner));

			if(fieldProgressViewObj != null) {
				fieldProgressViewObj.setVisibility(View.GONE);
			}

			    // The size is written into the owner's fields and set as the surface's fixed
			    // buffer size, so the surface matches the decoded frames.
			    int	videoWidth = mediaPlayer.getVideoWidth();
			    int	videoHeight = mediaPlayer.getVideoHeight();
			
			    Field   fieldVideoWidth = PatchManager.getField(classFullScreen, "mVideoWidth");
			    fieldVideoWidth.set(owner, videoWidth);
			
			    Field   fieldVideoHeight = PatchManager.getField(classFullScreen, "mVideoHeight");
			    fieldVideoHeight.set(owner, videoHeight);
			
			
			surface.getHolder().setFixedSize(videoWidth, videoHeight);
			
			Logger.log("lovexinyue", "[MediaPreparedListener:onPrepared]threadid="
					+ Thread.currentThread().getId() + " thread name="
					+ Thread.currentThread().getName());
		} catch (Exception e) {
			// Errors during this cleanup are swallowed so that the handoff in finally still runs.
			try {
				Html5VideoPatch.setListenerEnabled(false);
				com.drarivik.browser.patchs.PatchManager.revertPatchById(0);
				CrashLogManager.getInstance().onException(e,"1.0");
			} catch (Exception ex) {

			} finally {
				//FIXME 重新调用
				try {
					// Hands the event to HTML5VideoFullScreen's own onPrepared. It then sets the
					// owner as the listener, so later prepared events on this player skip this
					// class.
					java.lang.reflect.Method onPreparedMethod = Class.forName("android.webkit.HTML5VideoFullScreen").getDeclaredMethod("onPrepared", MediaPlayer.class);
					onPreparedMethod.invoke(owner, mediaPlayer);
					mediaPlayer.setOnPreparedListener((MediaPlayer.OnPreparedListener) owner);
				} catch (Exception ex) {

				}
			}
		} catch (Error error) {
			// Fall back to the original handler before passing the error on.
			try {
				java.lang.reflect.Method onPreparedMethod = Class.forName("android.webkit.HTML5VideoFullScreen").getDeclaredMethod("onPrepared", MediaPlayer.class);
				onPreparedMethod.invoke(owner, mediaPlayer);
				mediaPlayer.setOnPreparedListener((MediaPlayer.OnPreparedListener) owner);
			} catch (Exception ex) {

			}
			// Rethrown after the handoff so the Error still reaches the caller.
			throw error;
		}
	}
}
