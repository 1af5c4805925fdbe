package com.drarivik.browser.tabswitch.gl_draw;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.drarivik.browser.tabswitch.gl_draw.gl_base.GLRender;
import com.drarivik.browser.tabswitch.gl_draw.glview.GLView;

import javax.microedition.khronos.opengles.GL10;

/**
 * The surface of the tab switcher. It renders the GL scene under getContentView() on demand, and
 * turns the touches it gets on the UI thread into gestures that it hands, in order, to the GL
 * thread, where the scene's views take them.
 */
public class GLUIView extends GLSurfaceView {
    private static final int DOWN = 0;
    private static final int PRESS = 1;
    private static final int TAP = 2;
    private static final int LONG_PRESS = 3;
    private static final int SCROLL = 4;
    private static final int FLING = 5;
    private static final int UP = 6;

    private final GLRender render;
    private final GLView contentView;
    private final GestureDetector detector;
    private float flingVelocityX = 0;
    private float flingVelocityY = 0;

    // GL thread only: the view that took the gesture, and whether it scrolled.
    private GLView touchTarget;
    private boolean scrolled = false;

    /**
     * The scene's root: its alpha fades everything drawn in it.
     */
    private static class ContentView extends GLView {
        @Override
        public void draw(GL10 gl) {
            beginDraw();
            super.draw(gl);
            endDraw();
        }
    }

    public GLUIView(Context context, AttributeSet attrs) {
        super(context, attrs);
        contentView = new ContentView();
        render = new GLRender(this, contentView);
        setPreserveEGLContextOnPause(true);
        setRenderer(render);
        setRenderMode(RENDERMODE_WHEN_DIRTY);
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public void onShowPress(MotionEvent e) {
                post(PRESS, e.getX(), e.getY(), 0, 0, 0, 0);
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                post(TAP, e.getX(), e.getY(), 0, 0, 0, 0);
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                post(LONG_PRESS, e.getX(), e.getY(), 0, 0, 0, 0);
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                float x = e1 != null ? e1.getX() : e2.getX();
                float y = e1 != null ? e1.getY() : e2.getY();
                post(SCROLL, x, y, e2.getX(), e2.getY(), distanceX, distanceY);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                float x = e1 != null ? e1.getX() : e2.getX();
                float y = e1 != null ? e1.getY() : e2.getY();
                flingVelocityX = velocityX;
                flingVelocityY = velocityY;
                post(FLING, x, y, e2.getX(), e2.getY(), velocityX, velocityY);
                return true;
            }
        });
    }

    public GLView getContentView() {
        return contentView;
    }

    public boolean isReady() {
        return render.isReady();
    }

    /**
     * Runs r on the GL thread once the surface has its size.
     */
    public void runWhenReady(Runnable r) {
        render.runWhenReady(r);
    }

    public void queueAction(Runnable r) {
        runOnGLThread(r);
    }

    public static void runOnGLThread(Runnable r) {
        GLRender.queueEvent(r);
    }

    /**
     * Starts a session on the GL thread: the scene covers the surface and no gesture is held.
     */
    public void prepare() {
        contentView.setBounds(0, 0, GLView.surfaceWidth, GLView.surfaceHeight);
        cancelTouch();
    }

    /**
     * The rest of the current gesture goes to nobody; GL thread.
     */
    public void cancelTouch() {
        touchTarget = null;
        scrolled = false;
    }

    /**
     * Touches are taken even while disabled, so that they do not reach the views underneath.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return true;
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            flingVelocityX = 0;
            flingVelocityY = 0;
            post(DOWN, event.getX(), event.getY(), 0, 0, 0, 0);
        }
        detector.onTouchEvent(event);
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            post(UP, 0, 0, 0, 0, flingVelocityX, flingVelocityY);
        }
        return true;
    }

    private void post(final int type, final float x, final float y, final float pointX, final float pointY,
                      final float dx, final float dy) {
        runOnGLThread(new Runnable() {
            @Override
            public void run() {
                dispatch(type, x, y, pointX, pointY, dx, dy);
            }
        });
    }

    private void dispatch(int type, float x, float y, float pointX, float pointY, float dx, float dy) {
        if (type == DOWN) {
            scrolled = false;
            touchTarget = contentView.findTouchTarget(x, y);
            return;
        }
        GLView target = touchTarget;
        if (target == null) {
            return;
        }
        switch (type) {
            case PRESS:
                target.onPressStart(x, y);
                break;
            case TAP:
                target.performClick(x, y);
                break;
            case LONG_PRESS:
                target.onLongPress(x, y);
                break;
            case SCROLL:
                scrolled = true;
                target.onScroll(x, y, pointX, pointY, dx, dy);
                break;
            case FLING:
                target.onFling(x, y, pointX, pointY, dx, dy);
                break;
            case UP:
                if (scrolled) {
                    target.onScrollEnd(dx, dy);
                }
                touchTarget = null;
                scrolled = false;
                break;
            default:
                break;
        }
        GLRender.requestRender();
    }
}
