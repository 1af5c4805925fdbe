package com.drarivik.browser.tabswitch.gl_draw;

import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.text.TextPaint;

import com.drarivik.browser.tabswitch.gl_draw.data.GLBitmapCache;
import com.drarivik.browser.tabswitch.gl_draw.data.GLBitmapData;
import com.drarivik.browser.tabswitch.gl_draw.gl_base.GLRender;
import com.drarivik.browser.tabswitch.gl_draw.glview.GLView;

import javax.microedition.khronos.opengles.GL10;

/**
 * One tab in the gallery: the card face with the tab's thumbnail (or, folded, the card's edge)
 * and the title bar above it, whose right end is the close button. Its bounds are in the
 * gallery's card space: x from the gallery's horizontal centre, y up from the gallery's bottom line
 * (so negative). Away from the centre a card turns and recedes as if on a circle of radius
 * focusDistance.
 */
public class GLTabCard extends GLView {
    private static final long TITLE_FADE = 150;

    private final Rect thumbSize;
    private final int cardWidth;
    private final RectF bounds = new RectF();
    private boolean inView = true;
    private float scale = 1f;
    private float depth = 1f;
    private float focusDistance = 0f;
    private boolean folded = false;

    private GLBitmapData face;
    private float[] vertices;
    private float[] texCoords;
    private GLBitmapData thumbnail;
    private GLBitmapData foldedBitmap;

    private GLBitmapData titleLabel;
    private float titleHeight = 0;
    private int titleColor = 0xff202830;
    private String title = "";
    private float titleTextSize;
    private float titleWidth;
    private float titleFrom = 1f;
    private float titleTo = 1f;
    private long titleStart = 0;

    /**
     * thumbSize is the gallery's area, viewSize the card's width and height.
     */
    public GLTabCard(Rect thumbSize, int[] viewSize) {
        this.thumbSize = new Rect(thumbSize);
        this.cardWidth = viewSize[0];
    }

    public void setBitmap(GLBitmapData face, float[] vertices, float[] texCoords) {
        this.face = face;
        this.vertices = vertices;
        this.texCoords = texCoords;
    }

    public void setThumbnail(GLBitmapData thumbnail) {
        this.thumbnail = thumbnail;
    }

    public void setFoldedBitmap(GLBitmapData foldedBitmap) {
        this.foldedBitmap = foldedBitmap;
    }

    /**
     * The title bar is paddingY, a line of textSize text and paddingY high; the text is cut to
     * width or to the card, whichever is narrower.
     */
    public void setTitle(String title, float paddingY, float textSize, float width) {
        this.title = title != null ? title : "";
        TextPaint paint = new TextPaint();
        paint.setTextSize(textSize);
        Rect textBounds = new Rect();
        paint.getTextBounds("H", 0, 1, textBounds);
        titleHeight = paddingY * 2f + textBounds.height();
        titleTextSize = textSize;
        titleWidth = Math.min(width, cardWidth);
        makeTitleLabel();
    }

    public void setTitleColor(int[] colors) {
        titleColor = colors[0];
        makeTitleLabel();
    }

    private void makeTitleLabel() {
        if (titleHeight > 0) {
            titleLabel = GLBitmapCache.getInstance().getLabel(title, titleTextSize, titleColor, 0xFFF2F4F7,
                    Math.round(titleWidth), Math.round(titleHeight), true);
        }
        GLRender.requestRender();
    }

    /**
     * Shows or hides the title bar, fading it when animate is set.
     */
    public void setTitleState(boolean visible, boolean animate) {
        float target = visible ? 1f : 0f;
        titleFrom = animate ? getTitleAlpha() : target;
        titleTo = target;
        titleStart = SystemClock.uptimeMillis();
        GLRender.requestRender();
    }

    private float getTitleAlpha() {
        float f = Math.min(1f, (SystemClock.uptimeMillis() - titleStart) / (float) TITLE_FADE);
        return titleFrom + (titleTo - titleFrom) * f;
    }

    public void setFocusDistance(float focusDistance) {
        this.focusDistance = focusDistance;
    }

    public RectF getBounds() {
        return new RectF(bounds);
    }

    /**
     * inView false skips the card when drawing and touching.
     */
    public void setBounds(RectF bounds, boolean inView) {
        this.bounds.set(bounds);
        this.inView = inView;
        GLRender.requestRender();
    }

    /**
     * 0 to 1 about the card's centre; larger values count as 1.
     */
    public void setScale(float scale) {
        this.scale = Math.max(0f, Math.min(1f, scale));
        GLRender.requestRender();
    }

    /**
     * How much of the turn and recess away from the centre is applied, 0 (flat) to 1.
     */
    public void setDepth(float depth) {
        this.depth = Math.max(0f, Math.min(1f, depth));
    }

    public void setFolded(boolean folded) {
        this.folded = folded;
    }

    /**
     * How far the card is shown: its alpha.
     */
    public float getProgress() {
        return getAlpha();
    }

    private RectF getScreenRect() {
        GLView parent = getParent();
        RectF area = parent != null ? parent.getRect() : new RectF(thumbSize);
        float cx = area.centerX() + bounds.centerX();
        float cy = area.bottom + bounds.centerY();
        float w = bounds.width() * scale / 2f;
        float h = bounds.height() * scale / 2f;
        return new RectF(cx - w, cy - h, cx + w, cy + h);
    }

    public boolean containsPoint(float x, float y) {
        return inView && scale > 0f && getAlpha() > 0f && getScreenRect().contains(x, y);
    }

    /**
     * True on the close button at the right end of a shown title bar.
     */
    public boolean containsTitlePoint(float x, float y) {
        if (!inView || titleTo <= 0f || titleHeight <= 0f || getAlpha() <= 0f) {
            return false;
        }
        RectF r = getScreenRect();
        float h = titleHeight * scale;
        return new RectF(r.right - h, r.top - h, r.right, r.top).contains(x, y);
    }

    @Override
    public void draw(GL10 gl) {
        float alpha = (GLBitmapCache.getInstance().isInLayer() ? 1f : getAlpha()) * GLRender.getAlpha();
        if (!inView || scale <= 0f || alpha <= 0f) {
            return;
        }
        RectF r = getScreenRect();
        float x = bounds.centerX();
        float angle = 0f;
        float z = 0f;
        if (focusDistance > 0f && Math.abs(x) < focusDistance) {
            angle = (float) Math.toDegrees(Math.asin(x / focusDistance)) * depth;
            z = -(focusDistance - (float) Math.sqrt(focusDistance * focusDistance - x * x)) * depth;
        }
        float w = r.width() / 2f;
        float h = r.height() / 2f;
        RectF local = new RectF(-w, -h, w, h);
        gl.glPushMatrix();
        gl.glTranslatef(r.centerX(), r.centerY(), z);
        gl.glRotatef(-angle, 0f, 1f, 0f);
        drawMesh(gl, face, local, vertices, texCoords, alpha);
        GLBitmapData content = folded ? foldedBitmap : thumbnail;
        if (content != null && !content.isEmpty()) {
            drawMesh(gl, content, local, vertices, texCoords, alpha);
        }
        float titleAlpha = getTitleAlpha();
        if (titleAlpha > 0f && titleLabel != null) {
            drawBitmap(gl, titleLabel, new RectF(-w, -h - titleHeight * scale, w, -h), alpha * titleAlpha);
        }
        gl.glPopMatrix();
        if (titleAlpha != titleTo) {
            GLRender.requestRender();
        }
    }
}
