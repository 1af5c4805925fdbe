package com.drarivik.browser.tabswitch.gl_draw.glview;

import android.graphics.Color;
import android.graphics.RectF;

import com.drarivik.browser.tabswitch.gl_draw.data.GLBitmapData;
import com.drarivik.browser.tabswitch.gl_draw.gl_base.GLRender;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

/**
 * A node of the tab switcher's GL scene: a rectangle in surface pixels with children drawn after
 * it, an alpha, and touch callbacks. Everything here runs on the GL thread. A touch goes to the
 * topmost visible view under the finger whose onTouchDown accepts it, and the whole gesture stays
 * with that view; a tap it does not handle in onClick goes to its OnTouchListener.
 */
public class GLView {

    public static int surfaceWidth = 0;
    public static int surfaceHeight = 0;

    public interface OnTouchListener {
        boolean onTouch(GLView view);
    }

    private GLView parent;
    private final ArrayList<GLView> children = new ArrayList<GLView>();
    private final RectF rect = new RectF();
    private boolean visible = true;
    private boolean paused = false;
    private float alpha = 1f;
    private float rotation = 0f;
    private boolean hasGradient = false;
    private int gradientTop;
    private int gradientBottom;
    private OnTouchListener onTouchListener;

    private static final FloatBuffer vertexBuffer = newBuffer(8);
    private static final FloatBuffer texBuffer = newBuffer(8);
    private static final FloatBuffer colorBuffer = newBuffer(16);
    private static final float[] quadTex = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};

    public GLView() {
    }

    private static FloatBuffer newBuffer(int floats) {
        return ByteBuffer.allocateDirect(floats * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    }

    public void addChild(GLView child) {
        addChild(child, true);
    }

    /**
     * onTop adds the child above the others, else below them.
     */
    public void addChild(GLView child, boolean onTop) {
        child.parent = this;
        if (onTop) {
            children.add(child);
        } else {
            children.add(0, child);
        }
        GLRender.requestRender();
    }

    public void removeChild(GLView child) {
        if (children.remove(child)) {
            child.parent = null;
        }
        GLRender.requestRender();
    }

    public GLView getParent() {
        return parent;
    }

    /**
     * The root of the scene this view is drawn in; its alpha fades the whole scene.
     */
    public GLView getOverlay() {
        GLView view = this;
        while (view.parent != null) {
            view = view.parent;
        }
        return view;
    }

    public void setBounds(float x, float y, float width, float height) {
        rect.set(x, y, x + width, y + height);
        GLRender.requestRender();
    }

    public void setBounds(RectF bounds) {
        rect.set(bounds);
        GLRender.requestRender();
    }

    public RectF getRect() {
        return new RectF(rect);
    }

    public RectF getContentRect() {
        return getRect();
    }

    public float getContentHeight() {
        return getContentRect().height();
    }

    public float getWidth() {
        return rect.width();
    }

    public float getHeight() {
        return rect.height();
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        GLRender.requestRender();
    }

    public boolean isVisible() {
        return visible;
    }

    public void setAlpha(float alpha) {
        this.alpha = Math.max(0f, Math.min(1f, alpha));
        GLRender.requestRender();
    }

    public float getAlpha() {
        return alpha;
    }

    /**
     * Degrees about the view's horizontal centre line.
     */
    public void setRotation(float degrees) {
        rotation = degrees;
        GLRender.requestRender();
    }

    public float getRotation() {
        return rotation;
    }

    /**
     * Fills the view with a vertical gradient under its children.
     */
    public void setGradientColors(int top, int bottom) {
        hasGradient = true;
        gradientTop = top;
        gradientBottom = bottom;
        GLRender.requestRender();
    }

    public void setOnTouchListener(OnTouchListener listener) {
        onTouchListener = listener;
    }

    public void refreshLayout() {
        GLRender.requestRender();
    }

    /**
     * A paused view takes no touches until resumed.
     */
    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
        GLRender.requestRender();
    }

    /**
     * Releases the children and then this view.
     */
    public void release() {
        for (GLView child : new ArrayList<GLView>(children)) {
            child.release();
            child.parent = null;
        }
        children.clear();
        onDestroy();
    }

    public void onDestroy() {
    }

    public void draw(GL10 gl) {
        if (hasGradient) {
            fillGradient(gl, rect, gradientTop, gradientBottom, GLRender.getAlpha());
        }
        for (GLView child : new ArrayList<GLView>(children)) {
            if (child.isVisible()) {
                child.draw(gl);
            }
        }
    }

    /**
     * Brackets the drawing of this view's children with its alpha.
     */
    protected void beginDraw() {
        GLRender.pushAlpha(alpha);
    }

    protected void endDraw() {
        GLRender.popAlpha();
    }

    // Touch callbacks, with the gesture's start point (x, y) and its current point where given.
    // dx and dy are the last move's distance, positive leftward and upward.

    public boolean onTouchDown(float x, float y) {
        return onTouchListener != null;
    }

    public boolean onPressStart(float x, float y) {
        return false;
    }

    public boolean onClick(float x, float y) {
        return false;
    }

    public boolean onLongPress(float x, float y) {
        return false;
    }

    public boolean onScroll(float x, float y, float pointX, float pointY, float dx, float dy) {
        return false;
    }

    public boolean onFling(float x, float y, float pointX, float pointY, float velocityX, float velocityY) {
        return false;
    }

    public boolean onScrollEnd(float velocityX, float velocityY) {
        return false;
    }

    /**
     * The view that takes a touch starting at (x, y): children first, topmost first.
     */
    public GLView findTouchTarget(float x, float y) {
        if (!visible || paused) {
            return null;
        }
        for (int i = children.size() - 1; i >= 0; i--) {
            GLView target = children.get(i).findTouchTarget(x, y);
            if (target != null) {
                return target;
            }
        }
        if (getRect().contains(x, y) && onTouchDown(x, y)) {
            return this;
        }
        return null;
    }

    public boolean performClick(float x, float y) {
        if (onClick(x, y)) {
            return true;
        }
        return onTouchListener != null && onTouchListener.onTouch(this);
    }

    // Drawing, in surface pixels. Colours are ARGB; textures hold premultiplied alpha.

    protected static void fillRect(GL10 gl, RectF r, int color, float alpha) {
        fillGradient(gl, r, color, color, alpha);
    }

    protected static void fillGradient(GL10 gl, RectF r, int top, int bottom, float alpha) {
        if (alpha <= 0f || r.isEmpty()) {
            return;
        }
        setQuad(r.left, r.top, r.right, r.bottom);
        colorBuffer.position(0);
        for (int i = 0; i < 4; i++) {
            int c = i < 2 ? top : bottom;
            float a = Color.alpha(c) / 255f * alpha;
            colorBuffer.put(Color.red(c) / 255f * a).put(Color.green(c) / 255f * a)
                    .put(Color.blue(c) / 255f * a).put(a);
        }
        colorBuffer.position(0);
        gl.glDisable(GL10.GL_TEXTURE_2D);
        gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
        gl.glColorPointer(4, GL10.GL_FLOAT, 0, colorBuffer);
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexBuffer);
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
        gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
    }

    protected static void drawBitmap(GL10 gl, GLBitmapData data, RectF r, float alpha) {
        drawMesh(gl, data, r, null, null, alpha);
    }

    /**
     * Draws the texture over r. vertices and texCoords are a triangle strip in the unit square;
     * null means the whole quad.
     */
    protected static void drawMesh(GL10 gl, GLBitmapData data, RectF r, float[] vertices,
                                   float[] texCoords, float alpha) {
        if (data == null || alpha <= 0f || r.isEmpty()) {
            return;
        }
        int texture = data.bindTexture(gl);
        if (texture == 0) {
            return;
        }
        float[] v = vertices != null ? vertices : quadTex;
        float[] t = texCoords != null ? texCoords : quadTex;
        int count = Math.min(v.length, 8) / 2;
        vertexBuffer.position(0);
        texBuffer.position(0);
        for (int i = 0; i < count; i++) {
            vertexBuffer.put(r.left + v[i * 2] * r.width()).put(r.top + v[i * 2 + 1] * r.height());
            texBuffer.put(t[i * 2]).put(t[i * 2 + 1]);
        }
        vertexBuffer.position(0);
        texBuffer.position(0);
        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, texture);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glColor4f(alpha, alpha, alpha, alpha);
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexBuffer);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texBuffer);
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, count);
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glDisable(GL10.GL_TEXTURE_2D);
        gl.glColor4f(1f, 1f, 1f, 1f);
    }

    private static void setQuad(float l, float t, float r, float b) {
        vertexBuffer.position(0);
        vertexBuffer.put(l).put(t).put(r).put(t).put(l).put(b).put(r).put(b);
        vertexBuffer.position(0);
    }
}
