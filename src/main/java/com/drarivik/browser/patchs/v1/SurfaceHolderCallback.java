/*
 * SurfaceHolder callback that sits in front of the WebView full-screen video's own callback. When
 * its guard and the Html5VideoPatch switches allow, it does the surface setup and teardown itself
 * through reflection on hidden platform classes; otherwise it forwards to the delegate. If a
 * takeover fails, the matching switch is turned off and PatchManager is asked to revert patch 0.
 * Once both surface and prepare are off, the original callback is put back. After each
 * surfaceDestroyed the holder is handed back to the delegate, and the playing flag may be
 * restored.
 */
package com.drarivik.browser.patchs.v1;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.MediaController;

import com.drarivik.browser.model.impl.manager.CrashLogManager;
import com.drarivik.browser.patchs.Html5VideoPatch;
import com.drarivik.browser.patchs.PatchManager;
import com.drarivik.browser.utils.Logger;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class SurfaceHolderCallback implements SurfaceHolder.Callback {
    /**
     * The hidden full-screen object whose private fields are read and written;
     * Html5VideoPatch.apply supplies it.
     */
    protected Object fullScreenObject;

    /**
     * The platform's original callback; it receives events when the patch does not act and is
     * reinstalled afterwards.
     */
    protected SurfaceHolder.Callback delegate;
    /**
     * When false and a delegate exists, created and destroyed events are simply forwarded.
     */
    protected boolean guarded = false;

    public SurfaceHolderCallback(Object fullScreenObject,
            SurfaceHolder.Callback delegate, boolean guarded) {
        this.fullScreenObject = fullScreenObject;
        this.delegate = delegate;
        this.guarded = guarded;
    }

    /**
     * Looks the current full-screen object up again through VideoPlayer's static field rather than
     * using fullScreenObject, then swaps this wrapper for the delegate on its surface holder.
     * Errors are logged and not rethrown.
     */
    public void restoreCallback() {
        try {
            Class<?> videoPlayer = Class
                    .forName("android.webkit.HTML5VideoViewProxy$VideoPlayer");
            Field f = PatchManager.getField(videoPlayer, "mHTML5VideoView");
            Object h52FullScreen = f.get(videoPlayer);

            Class<?> H52FullScreenClass = Class
                    .forName("android.webkit.HTML5VideoFullScreen");

            Field mVSVField = PatchManager.getField(H52FullScreenClass,
                    "mVideoSurfaceView");
            SurfaceView ssv = (SurfaceView) mVSVField.get(h52FullScreen);
            ssv.getHolder().removeCallback(this);
            ssv.getHolder().addCallback(delegate);
        } catch (Exception e) {
            CrashLogManager.getInstance().onException(e, "1.0");
        }
    }

    /**
     * If the static video view's state equals 1 and its player is not playing, sets
     * mPlayingWhenDestroyed on the full-screen object to true. Reflection errors are ignored.
     */
    public void restorePlayingState() {
        // 仅在 SDK 16 以上处理
        if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            return;
        }
        try {
            Class<?> h52Clazz = Class.forName("android.webkit.HTML5VideoView");
            Field field = h52Clazz.getDeclaredField("mCurrentState");
            field.setAccessible(true);

            // mCurrentState and mPlayer are read as statics, with the class passed as the target
            // that Field.get ignores.
            int currentState = field.getInt(h52Clazz);
            final int MEDIA_PL_TARED = 1;
            if (currentState == MEDIA_PL_TARED) {
                Field mPlayerField = h52Clazz.getDeclaredField("mPlayer");
                mPlayerField.setAccessible(true);

                MediaPlayer mMediaPlayer = (MediaPlayer) mPlayerField
                        .get(h52Clazz); // 反射HTML5VideoView的mPlayer
                // Flags the full-screen object as playing when destroyed, although the player is
                // not playing now.
                if (!mMediaPlayer.isPlaying()) {

                    Class<?> h5fullClazz = Class
                            .forName("android.webkit.HTML5VideoFullScreen");
                    Field fullscreenfield;

                    fullscreenfield = h5fullClazz
                            .getDeclaredField("mPlayingWhenDestroyed");
                    fullscreenfield.setAccessible(true);
                    fullscreenfield.set(fullScreenObject, true);
                }

            }
        } catch (Exception e) {

        }

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
            int height) {
        // Size and format changes are forwarded unchanged; with no delegate they are dropped.
        if (delegate != null) {
            delegate.surfaceChanged(holder, format, width, height);
        }
    }

    @Override
	public void surfaceCreated(SurfaceHolder holder) {
        Logger.debug("videopatch", "[SurfaceHolderCallback::surfaceCreated] threadid=" + Thread.currentThread().getId() +" thread name="+Thread.currentThread().getName());
        // Forwards and returns when a delegate exists and either the guard or the surface switch
        // is off; with no delegate the takeover runs regardless.
        if (delegate != null
                && (!guarded || !Html5VideoPatch.isSurfaceEnabled())) {
            delegate.surfaceCreated(holder);
            return;
        }

        // Stays false unless the takeover completes, and the finally block then forwards the
        // event. The failure path below returns through that finally block, so the delegate still
        // gets surfaceCreated.
        boolean bCreatedCallbak = false;
        try {
            MediaPlayer mMediaPlayer;
            try {
                java.lang.Class<?> H52VideoProxyClass = java.lang.Class
                        .forName("android.webkit.HTML5VideoViewProxy");
                Class<?> h52Clazz = Class.forName("android.webkit.HTML5VideoView");

                Class<?> H52FullScreenClass = Class
                        .forName("android.webkit.HTML5VideoFullScreen");

                Class<?> mediaControllerClass = null;

                try {
                    mediaControllerClass = Class
                            .forName("android.webkit.HTML5VideoFullScreen$FullScreenMediaController");
                } catch (java.lang.ClassNotFoundException e) {
                    throw e;
                }

                Constructor<?> mConstructor = null;

                // The loop keeps the last public constructor found; only if there are none is a
                // declared (Context, View) constructor looked up.
                for (Constructor<?> constructor : mediaControllerClass
                        .getConstructors()) {
                    mConstructor = constructor;
                }

                if (mConstructor == null) {
                    mConstructor = mediaControllerClass.getDeclaredConstructor(
                            new Class<?>[] { Context.class, View.class });
                }

                // Only two- or three-argument constructors are accepted; anything else aborts the
                // takeover through the outer catch.
                if (mConstructor.getParameterTypes() != null) {
                    int num = mConstructor.getParameterTypes().length;
                    if (num != 2 && num != 3) {
                        throw new Exception("not find best constructor funtion");
                    }
                }

                // The player and proxy come from the hidden video view. The holder is stored and
                // full-screen mode is set to 2 on the full-screen object before the controller is
                // built.
                mMediaPlayer = (MediaPlayer) PatchManager
                        .getStaticFieldValue(h52Clazz, "mPlayer");

                Field mProxyField = PatchManager.getField(h52Clazz, "mProxy");

                Object mProxy = mProxyField.get(fullScreenObject);
                Field mSurfaceHolderField = PatchManager.getField(
                        H52FullScreenClass, "mSurfaceHolder");

                mSurfaceHolderField.set(fullScreenObject, holder);

                Field mFullScreenMode = PatchManager.getField(H52FullScreenClass,
                        "mFullScreenMode");

                mFullScreenMode.set(fullScreenObject, 2);
                Field mLayoutField = PatchManager.getField(H52FullScreenClass,
                        "mLayout");

                // mLayout is read with the class as the target, as a static field.
                FrameLayout mLayout = (FrameLayout) mLayoutField
                        .get(H52FullScreenClass);
                Method getContextMethod = PatchManager.getMethod(
                        H52VideoProxyClass, "getContext");

                Object context = getContextMethod.invoke(mProxy);
                Object mediaController = null;

                // A three-argument constructor must take a boolean last and is called with false;
                // otherwise the two-argument form receives the context and the layout.
                if (mConstructor.getParameterTypes() != null
                        && mConstructor.getParameterTypes().length == 3) {
                    if (!mConstructor.getParameterTypes()[2].getName().equals(
                            "boolean")) {
                        throw new Exception("not find best constructor funtion");
                    }

                    mediaController = mConstructor.newInstance(context, mLayout,
                            false);
                } else {
                    mediaController = mConstructor.newInstance(context, mLayout);
                }

                FrameLayout FLmediaController = (FrameLayout) mediaController;
                FLmediaController.setSystemUiVisibility(mLayout
                        .getSystemUiVisibility());
                Class<?> mediaControlClass = Class
                        .forName("android.widget.MediaController");

                Method setMediaControllerMethod = PatchManager.getMethod(
                        H52FullScreenClass, "setMediaController",
                        mediaControlClass);

                setMediaControllerMethod.invoke(fullScreenObject, mediaController);

                // Keeps the screen on during playback and routes video size changes to the
                // full-screen object's own size listener.
                mMediaPlayer.setScreenOnWhilePlaying(true);

                Field videoSizeChangedListenerField = H52FullScreenClass
                        .getDeclaredField("mSizeChangedListener");
                videoSizeChangedListenerField.setAccessible(true);
                mMediaPlayer.setOnVideoSizeChangedListener((android.media.MediaPlayer.OnVideoSizeChangedListener) videoSizeChangedListenerField
                        .get(fullScreenObject));

                // prepareDataAndDisplayMode is looked up on the video view class and invoked on
                // the full-screen object with the proxy. Reaching the next line marks the takeover
                // as done.
                Method preparedDataMethod = PatchManager.getMethod(h52Clazz,
                        "prepareDataAndDisplayMode", H52VideoProxyClass);

                preparedDataMethod.invoke(fullScreenObject, mProxy);
                bCreatedCallbak = true;

            } catch (Exception e) {
                // Turns off only the surface switch, then reverts patch 0. revert returns false
                // while prepare is still on, so the patch stays registered and the wrapper stays
                // installed until both switches are off. Errors while reverting or logging are
                // ignored.
                Html5VideoPatch.setSurfaceEnabled(false);
                try {
                    PatchManager.revertPatchById(0);
                    CrashLogManager.getInstance().onException(e, "1.0");
                    if (!Html5VideoPatch.isPrepareEnabled() && !Html5VideoPatch.isSurfaceEnabled()) {
                        restoreCallback();
                    }
                } catch (Exception e2) {
                }
                return;
            }

            // On 4.1.2 with the listener switch on, a prepared listener is attached after a
            // successful takeover; a failure here does not undo the takeover.
            try {
                if (android.os.Build.VERSION.RELEASE != null
                        && android.os.Build.VERSION.RELEASE.equals("4.1.2")
                        && Html5VideoPatch.isListenerEnabled()) {
                    mMediaPlayer
                            .setOnPreparedListener(new FullScreenVideoPreparedListener(
                                    fullScreenObject));
                }
            } catch (Exception e) {
                // 设置监听失败时不用上报
            }
        } finally {
            // 补丁未生效时交给原回调处理
            if (!bCreatedCallbak && delegate != null) {
                delegate.surfaceCreated(holder);
            }
        }
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        // Forwards when a delegate exists and either the guard or the prepare switch is off;
        // otherwise it tears the surface down itself.
        if (delegate != null
                && (!guarded || !Html5VideoPatch.isPrepareEnabled())) {
            delegate.surfaceDestroyed(holder);
        } else {
            boolean handled = false;
            try {
                try {
                    Class<?> H52VideoProxyClass = Class
                            .forName("android.webkit.HTML5VideoViewProxy");
                    Class<?> h52Clazz = Class.forName("android.webkit.HTML5VideoView");
                    Class<?> H52FullScreenClass = Class
                            .forName("android.webkit.HTML5VideoFullScreen");
                    Object mProxy = null;
                    MediaPlayer mMediaPlayer = (MediaPlayer) PatchManager
                            .getStaticFieldValue(h52Clazz, "mPlayer");
                    // Stores whether the player was playing into mPlayingWhenDestroyed before
                    // pausing. Errors here are ignored so that teardown continues.
                    if (mMediaPlayer != null) {
                        try {
                            boolean pa = mMediaPlayer.isPlaying();
                            Field pwdy = PatchManager.getField(H52FullScreenClass,
                                    "mPlayingWhenDestroyed");
                            pwdy.set(fullScreenObject, pa);
                        } catch (Exception e) {
                        }
                    }
                    Field mProxyField = PatchManager.getField(h52Clazz, "mProxy");
                    mProxy = mProxyField.get(fullScreenObject);

                    Method pauseAndDispatchMethod = PatchManager.getMethod(
                            h52Clazz, "pauseAndDispatch", H52VideoProxyClass);

                    // Pauses through the platform's pauseAndDispatch with the proxy, then detaches
                    // the player from the surface, clears the stored holder and hides the
                    // controller if one exists.
                    pauseAndDispatchMethod.invoke(fullScreenObject, mProxy);
                    if (mMediaPlayer != null) {
                        mMediaPlayer.setDisplay(null);
                    }

                    Field mSurfaceHolder = PatchManager.getField(
                            H52FullScreenClass, "mSurfaceHolder");

                    mSurfaceHolder.set(fullScreenObject, null);
                    Object controller = PatchManager.getFieldValue(
                            H52FullScreenClass, "mMediaController", fullScreenObject);
                    if (controller != null) {
                        MediaController mediaController = (MediaController) controller;
                        mediaController.hide();
                    }
                    // Set before the 4.1.1 layout step, whose own errors are swallowed, so a
                    // failure there does not also send the event to the delegate.
                    handled = true;

                    // 4.1.1 上把视频 SurfaceView 从布局中移除
                    if (android.os.Build.VERSION.RELEASE.equals("4.1.1")) {
                        try {
                            Object mLayout = PatchManager.getFieldValue(
                                    H52FullScreenClass, "mLayout", fullScreenObject);
                            Object mVideoSurfaceView = PatchManager
                                    .getFieldValue(H52FullScreenClass,
                                            "mVideoSurfaceView",
                                            fullScreenObject);

                            FrameLayout mLayoutFl = (FrameLayout) mLayout;
                            View mVideoSurfaceLayout = (View) mVideoSurfaceView;
                            mLayoutFl.removeView(mVideoSurfaceLayout);
                        } catch (Exception e) {
                        }
                    }

                } catch (Exception e) {
                    // Mirrors the surfaceCreated failure path, but turns off the prepare switch
                    // instead.
                    Html5VideoPatch.setPrepareEnabled(false);
                    try {
                        PatchManager.revertPatchById(0);
                        CrashLogManager.getInstance().onException(e, "1.0");
                        if (!Html5VideoPatch.isPrepareEnabled() && !Html5VideoPatch.isSurfaceEnabled()) {
                            restoreCallback();
                        }
                    } catch (Exception e2) {
                    }
                }
            } finally {
                // 补丁未生效时交给原回调处理
                if (!handled && delegate != null) {
                    delegate.surfaceDestroyed(holder);
                }
            }
        }

        // 换回原来的回调
        holder.removeCallback(this);
        holder.addCallback(delegate);
        // Finally, on API 17 and up, may set mPlayingWhenDestroyed to true when the state is 1 and
        // the player is not playing.
        restorePlayingState();
    }

}
