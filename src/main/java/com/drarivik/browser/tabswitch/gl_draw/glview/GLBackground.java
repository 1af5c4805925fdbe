package com.drarivik.browser.tabswitch.gl_draw.glview;

import android.graphics.RectF;

import com.drarivik.browser.tabswitch.gl_draw.data.GLBitmapData;
import com.drarivik.browser.tabswitch.gl_draw.gl_base.GLRender;

import javax.microedition.khronos.opengles.GL10;

/**
 * A bitmap drawn over the view's bounds, stretched (FitXY) or at its own size in the middle
 * (Center).
 */
public class GLBackground extends GLView {

    public enum ScaleType {
        FitXY, Center
    }

    private GLBitmapData bitmap;
    private ScaleType scaleType = ScaleType.FitXY;

    /**
     * With fitBounds the view takes the bitmap's size at its current position.
     */
    public void setBitmap(GLBitmapData bitmap, boolean fitBounds) {
        this.bitmap = bitmap;
        if (fitBounds && bitmap != null) {
            RectF r = getRect();
            setBounds(r.left, r.top, bitmap.getWidth(), bitmap.getHeight());
        }
        GLRender.requestRender();
    }

    public void setScaleType(ScaleType scaleType) {
        this.scaleType = scaleType;
    }

    /**
     * Room the background takes beside its content, left, top, right and bottom: the bitmap's
     * height above it.
     */
    public int[] getPadding() {
        return new int[] {0, bitmap != null ? bitmap.getHeight() : 0, 0, 0};
    }

    @Override
    public void draw(GL10 gl) {
        if (bitmap != null) {
            RectF r = getRect();
            if (scaleType == ScaleType.Center) {
                float w = bitmap.getWidth();
                float h = bitmap.getHeight();
                r = new RectF(r.centerX() - w / 2f, r.centerY() - h / 2f, r.centerX() + w / 2f, r.centerY() + h / 2f);
            }
            drawBitmap(gl, bitmap, r, getAlpha() * GLRender.getAlpha());
        }
        super.draw(gl);
    }
}
