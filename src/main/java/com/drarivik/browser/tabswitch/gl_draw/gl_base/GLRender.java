package com.drarivik.browser.tabswitch.gl_draw.gl_base;

import android.opengl.GLSurfaceView;

import com.drarivik.browser.tabswitch.gl_draw.data.GLResourceManager;
import com.drarivik.browser.tabswitch.gl_draw.glview.GLView;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The renderer of the tab switcher's GLSurfaceView (OpenGL ES 1.x). Each frame runs the work
 * queued for the GL thread, then the frame callbacks (animation steps among them), then draws the
 * view tree. The view renders only when asked; while a frame callback is registered the next frame
 * is asked for at once. Coordinates are pixels with y down on the plane z = 0, seen in perspective
 * so that views can tilt.
 */
public class GLRender implements GLSurfaceView.Renderer {

    public interface IRenderFrame {
        void onFrame(GL10 gl);
    }

    private static final ArrayList<Runnable> glQueue = new ArrayList<Runnable>();
    private static final CopyOnWriteArrayList<IRenderFrame> frameCallbacks = new CopyOnWriteArrayList<IRenderFrame>();
    private static volatile GLSurfaceView surfaceView;
    private static volatile boolean renderEnabled = false;
    private static volatile boolean paused = false;
    private static GL10 currentGL;
    private static final float[] alphaStack = new float[64];
    private static int alphaDepth = 0;
    private static float alpha = 1f;

    private final GLView root;
    private final ArrayList<Runnable> readyActions = new ArrayList<Runnable>();
    private volatile boolean ready = false;
    private float eyeDistance = 1f;

    /**
     * A new surface starts clean: work queued for an earlier one is dropped.
     */
    public GLRender(GLSurfaceView view, GLView root) {
        synchronized (glQueue) {
            glQueue.clear();
        }
        frameCallbacks.clear();
        renderEnabled = false;
        paused = false;
        surfaceView = view;
        this.root = root;
    }

    public static void requestRender() {
        requestRender(false);
    }

    /**
     * force asks for the frame even while rendering is paused.
     */
    public static void requestRender(boolean force) {
        GLSurfaceView view = surfaceView;
        if (view != null && (force || !paused)) {
            view.requestRender();
        }
    }

    public static void queueEvent(Runnable r) {
        synchronized (glQueue) {
            glQueue.add(r);
        }
        requestRender(true);
    }

    public static void addFrameCallback(IRenderFrame callback) {
        if (!frameCallbacks.contains(callback)) {
            frameCallbacks.add(callback);
        }
        requestRender(true);
    }

    public static void removeFrameCallback(IRenderFrame callback) {
        frameCallbacks.remove(callback);
    }

    /**
     * Without rendering enabled a frame only clears the surface.
     */
    public static void setRenderEnabled(boolean enabled) {
        renderEnabled = enabled;
        requestRender(true);
    }

    /**
     * While paused, frame callbacks do not run and no frame is asked for on their behalf.
     */
    public static void setPaused(boolean pause) {
        paused = pause;
        if (!pause) {
            requestRender();
        }
    }

    public static GL10 getGL() {
        return currentGL;
    }

    /**
     * Alpha multiplies down the drawing tree: push a view's alpha before drawing its children.
     */
    public static void pushAlpha(float a) {
        alphaStack[alphaDepth++] = alpha;
        alpha *= a;
    }

    public static void popAlpha() {
        if (alphaDepth > 0) {
            alpha = alphaStack[--alphaDepth];
        }
    }

    public static float getAlpha() {
        return alpha;
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Runs r on the GL thread once the surface has its size, at once if it has.
     */
    public void runWhenReady(Runnable r) {
        synchronized (readyActions) {
            if (!ready) {
                readyActions.add(r);
                return;
            }
        }
        queueEvent(r);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        currentGL = gl;
        // A new context holds none of the old textures.
        GLResourceManager.getInstance().forget();
        gl.glDisable(GL10.GL_DITHER);
        gl.glDisable(GL10.GL_DEPTH_TEST);
        gl.glEnable(GL10.GL_BLEND);
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
        gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glClearColor(0f, 0f, 0f, 1f);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        currentGL = gl;
        gl.glViewport(0, 0, width, height);
        // The plane z = 0 sits eyeDistance in front of the eye and maps one pixel to one pixel.
        eyeDistance = Math.max(width, height) * 2f;
        float near = eyeDistance / 8f;
        float ratio = near / eyeDistance;
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        gl.glFrustumf(-width / 2f * ratio, width / 2f * ratio, -height / 2f * ratio, height / 2f * ratio,
                near, eyeDistance * 4f);
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        GLView.surfaceWidth = width;
        GLView.surfaceHeight = height;
        root.setBounds(0, 0, width, height);
        ArrayList<Runnable> actions;
        synchronized (readyActions) {
            ready = true;
            actions = new ArrayList<Runnable>(readyActions);
            readyActions.clear();
        }
        for (Runnable r : actions) {
            r.run();
        }
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        currentGL = gl;
        ArrayList<Runnable> work;
        synchronized (glQueue) {
            work = new ArrayList<Runnable>(glQueue);
            glQueue.clear();
        }
        for (Runnable r : work) {
            r.run();
        }
        if (!paused) {
            for (IRenderFrame callback : frameCallbacks) {
                callback.onFrame(gl);
            }
        }

        gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
        if (renderEnabled) {
            gl.glMatrixMode(GL10.GL_MODELVIEW);
            gl.glLoadIdentity();
            gl.glTranslatef(0f, 0f, -eyeDistance);
            gl.glScalef(1f, -1f, 1f);
            gl.glTranslatef(-GLView.surfaceWidth / 2f, -GLView.surfaceHeight / 2f, 0f);
            alphaDepth = 0;
            alpha = 1f;
            root.draw(gl);
        }

        if (!paused && !frameCallbacks.isEmpty()) {
            requestRender();
        }
    }
}
