package com.drarivik.browser.tabswitch.gl_draw.glview;

import android.graphics.RectF;

import com.drarivik.browser.tabswitch.gl_draw.gl_base.GLRender;

import javax.microedition.khronos.opengles.GL10;

/**
 * The page indicator under the cards: a thin track across the view and, on it, the segment of the
 * card in front, at offset from the left and size wide.
 */
public class GLIndicator extends GLView {
    private float offset = 0;
    private float size = 0;
    private boolean indicatorVisible = true;
    private int[] inactiveColors = {0x2fffffff};
    private int[] activeColors = {0xffffffff};

    public void setScroll(float offset, float size) {
        this.offset = offset;
        this.size = size;
        GLRender.requestRender();
    }

    public void setIndicatorVisible(boolean visible) {
        indicatorVisible = visible;
        GLRender.requestRender();
    }

    /**
     * The track takes the first colour of the array.
     */
    public void setInactiveColors(int[] colors) {
        inactiveColors = colors;
    }

    /**
     * The segment takes the first colour of the array.
     */
    public void setActiveColors(int[] colors) {
        activeColors = colors;
    }

    @Override
    public void draw(GL10 gl) {
        if (indicatorVisible) {
            RectF r = getRect();
            float thickness = Math.max(2f, r.height() / 12f);
            RectF track = new RectF(r.left, r.centerY() - thickness / 2f, r.right, r.centerY() + thickness / 2f);
            float a = getAlpha() * GLRender.getAlpha();
            fillRect(gl, track, inactiveColors[0], a);
            RectF segment = new RectF(r.left + offset, track.top, r.left + offset + size, track.bottom);
            fillRect(gl, segment, activeColors[0], a);
        }
        super.draw(gl);
    }
}
