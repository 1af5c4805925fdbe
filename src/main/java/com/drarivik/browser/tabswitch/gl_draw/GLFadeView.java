/*
 * Draws one label from the shared bitmap cache, as wide as the view and three text sizes tall,
 * vertically centred in its bounds; reset reads surfaceWidth and surfaceHeight, so it needs the
 * surface size already known.
 */
package com.drarivik.browser.tabswitch.gl_draw;

import android.content.res.Resources;
import android.graphics.RectF;

import com.armorfly.premium.R;
import com.drarivik.browser.tabswitch.gl_draw.data.GLBitmapCache;
import com.drarivik.browser.tabswitch.gl_draw.data.GLBitmapData;
import com.drarivik.browser.tabswitch.gl_draw.gl_base.GLRender;
import com.drarivik.browser.tabswitch.gl_draw.glview.GLView;

import javax.microedition.khronos.opengles.GL10;

/**
 * The empty incognito gallery: "No incognito tabs" in the middle of the surface, shown as far as
 * its alpha.
 */
public class GLFadeView extends GLView {
    private final Resources res;
    private final float textSize;

    public GLFadeView(Resources res) {
        this.res = res;
        textSize = res.getDimension(R.dimen.tabgallery_label_text_size);
    }

    /**
     * Covers the surface, hidden.
     */
    public void reset() {
        setBounds(0, 0, surfaceWidth, surfaceHeight);
        setAlpha(0f);
    }

    @Override
    public void draw(GL10 gl) {
        float alpha = getAlpha() * GLRender.getAlpha();
        RectF r = getRect();
        // Nothing is drawn while hidden or before bounds are set, yet children still draw below.
        if (alpha > 0f && !r.isEmpty()) {
            int w = Math.round(r.width());
            int h = Math.round(textSize * 3f);
            GLBitmapData label = GLBitmapCache.getInstance().getLabel(
                    res.getString(R.string.tabgallery_incognito_empty), textSize * 1.2f, 0xFFFFFFFF, 0x00000000, w, h, false);
            drawBitmap(gl, label, new RectF(r.left, r.centerY() - h / 2f, r.left + w, r.centerY() + h / 2f), alpha);
        }
        super.draw(gl);
    }
}
