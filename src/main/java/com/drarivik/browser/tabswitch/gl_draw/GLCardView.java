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
 * The new-tab card under the gallery, light in normal mode and dark in incognito. It turns about
 * its horizontal centre line by its rotation. Its touches go to its OnTouchListener.
 */
public class GLCardView extends GLView {
    private final Resources res;
    private final float width;
    private final float height;
    private final float textSize;
    private boolean incognito = false;
    private float progress = 0f;

    public GLCardView(Resources res) {
        this.res = res;
        width = res.getDimension(R.dimen.tabgallery_newtab_width);
        height = res.getDimension(R.dimen.tabgallery_newtab_height);
        textSize = res.getDimension(R.dimen.tabgallery_label_text_size);
    }

    /**
     * Width and height of the card.
     */
    public float[] getSize() {
        return new float[] {width, height};
    }

    /**
     * The card takes the look of the given mode. progress runs between two resting values, 0 and
     * 1; in between, the label fades out and back in, so that it can change with the mode.
     */
    public void setIncognitoProgress(boolean incognito, float progress) {
        this.incognito = incognito;
        this.progress = progress;
        GLRender.requestRender();
    }

    @Override
    public void draw(GL10 gl) {
        RectF r = getRect();
        float alpha = getAlpha() * GLRender.getAlpha();
        if (r.isEmpty() || alpha <= 0f) {
            return;
        }
        int back = incognito ? 0xFF3C4146 : 0xFFFFFFFF;
        int text = incognito ? 0xFFFFFFFF : 0xFF00264C;
        GLBitmapData label = GLBitmapCache.getInstance().getLabel(
                res.getString(incognito ? R.string.tabgallery_new_incognito_tab : R.string.tabgallery_new_tab),
                textSize, text, back, Math.round(width), Math.round(height), false);
        gl.glPushMatrix();
        gl.glTranslatef(r.centerX(), r.centerY(), 0f);
        gl.glRotatef(getRotation(), 1f, 0f, 0f);
        RectF local = new RectF(-r.width() / 2f, -r.height() / 2f, r.width() / 2f, r.height() / 2f);
        fillRect(gl, local, back, alpha);
        drawBitmap(gl, label, local, alpha * Math.abs(1f - 2f * progress));
        gl.glPopMatrix();
        super.draw(gl);
    }
}
