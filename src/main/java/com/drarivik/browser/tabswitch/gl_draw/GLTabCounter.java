/*
 * Draws the tab counts as two text labels in the header's rectangle: normal tabs in the left half,
 * incognito tabs in the right half. The labels come from GLBitmapCache. Each count setter stores
 * its number and asks for a new frame. During the Sliding state, the state manager's progress
 * blends the two labels' brightness.
 */
package com.drarivik.browser.tabswitch.gl_draw;

import android.content.Context;
import android.graphics.RectF;

import com.armorfly.premium.R;
import com.drarivik.browser.tabswitch.MultiWindowController;
import com.drarivik.browser.tabswitch.MultiWindowStateManager;
import com.drarivik.browser.tabswitch.gl_draw.data.GLBitmapCache;
import com.drarivik.browser.tabswitch.gl_draw.data.GLBitmapData;
import com.drarivik.browser.tabswitch.gl_draw.gl_base.GLRender;
import com.drarivik.browser.tabswitch.gl_draw.glview.GLView;

import javax.microedition.khronos.opengles.GL10;

/**
 * The header over the gallery with the number of normal and of incognito tabs, side by side; the
 * shown mode's count is bright, the other dim, and they trade places while the gallery slides from
 * one mode to the other.
 */
public class GLTabCounter extends GLView {
    private final Context context;
    private final float textSize;
    private int normalCount = 0;
    private int incognitoCount = 0;
    private MultiWindowStateManager stateManager;

    public GLTabCounter(Context context) {
        this.context = context;
        // The text size is read once here, so every label drawn later uses this size.
        textSize = context.getResources().getDimension(R.dimen.tabgallery_label_text_size);
    }

    public void setNormalCount(int count) {
        normalCount = count;
        GLRender.requestRender();
    }

    public void setIncognitoCount(int count) {
        incognitoCount = count;
        GLRender.requestRender();
    }

    public void setStateManager(MultiWindowStateManager stateManager) {
        this.stateManager = stateManager;
    }

    public float getViewHeight() {
        return getHeight();
    }

    @Override
    public void draw(GL10 gl) {
        RectF r = getRect();
        float alpha = getAlpha() * GLRender.getAlpha();
        // An empty rectangle or zero alpha skips only the labels; super.draw still draws the
        // children.
        if (!r.isEmpty() && alpha > 0f) {
            // How incognito the header looks, 0 to 1; it follows the slide between the modes.
            float incognito = MultiWindowController.isIncognito() ? 1f : 0f;
            if (stateManager != null && stateManager.getState() == MultiWindowStateManager.State.Sliding) {
                // Progress is clamped, so the label alphas stay within 0.4 to 1. With isIncognito
                // true and p 0.25, incognito is 0.25; with isIncognito false, it is 0.75.
                float p = Math.max(0f, Math.min(1f, stateManager.getProgress()));
                incognito = MultiWindowController.isIncognito() ? p : 1f - p;
            }
            int w = Math.round(r.width() / 2f);
            int h = Math.round(r.height());
            // Labels are cached by text, size, colours and dimensions, so each new count adds a
            // cache entry that stays until clear().
            GLBitmapData normal = GLBitmapCache.getInstance().getLabel(
                    context.getString(R.string.tabgallery_tabs_count, normalCount), textSize, 0xFFFFFFFF, 0x00000000, w, h, false);
            GLBitmapData incognitoLabel = GLBitmapCache.getInstance().getLabel(
                    context.getString(R.string.tabgallery_incognito_count, incognitoCount), textSize, 0xFFFFFFFF, 0x00000000, w, h, false);
            // At incognito 0 the normal label has full alpha and the incognito label has 0.4; at
            // incognito 1 the two swap.
            drawBitmap(gl, normal, new RectF(r.left, r.top, r.left + w, r.bottom), alpha * (1f - 0.6f * incognito));
            drawBitmap(gl, incognitoLabel, new RectF(r.left + w, r.top, r.right, r.bottom), alpha * (0.4f + 0.6f * incognito));
        }
        super.draw(gl);
    }
}
