package com.drarivik.browser.tabswitch.gl_draw;

import android.graphics.RectF;

import com.drarivik.browser.tabswitch.MultiWindowStateManager;
import com.drarivik.browser.tabswitch.gl_draw.data.GLBitmapData;
import com.drarivik.browser.tabswitch.gl_draw.gl_base.GLRender;
import com.drarivik.browser.tabswitch.gl_draw.glview.GLView;

import java.util.Collections;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/**
 * The tabs of one mode as a grid of thumbnails, three to a row, shown behind the preview during
 * an incognito mode switch: it fades in as the switch starts, stays while the colours change, and
 * fades out as it ends.
 */
public class GLGridView extends GLView {
    private static final int COLUMNS = 3;
    private List<GLBitmapData> items = Collections.emptyList();
    private MultiWindowStateManager stateManager;

    /**
     * items are the thumbnails; extras, their titles, are not drawn in the grid.
     */
    public void setData(List<GLBitmapData> items, List<String> extras) {
        this.items = items != null ? items : Collections.<GLBitmapData>emptyList();
        GLRender.requestRender();
    }

    public void setStateManager(MultiWindowStateManager stateManager) {
        this.stateManager = stateManager;
    }

    @Override
    public void draw(GL10 gl) {
        if (stateManager != null && stateManager.getState() == MultiWindowStateManager.State.IncognitoModeSwitch) {
            float shown = stateManager.getAction() == MultiWindowStateManager.Action.ModeSwitching
                    ? 1f : stateManager.getProgress();
            float alpha = getAlpha() * GLRender.getAlpha() * shown;
            RectF r = getRect();
            float gap = r.width() / 40f;
            float cellW = (r.width() - gap * (COLUMNS + 1)) / COLUMNS;
            float cellH = r.width() > 0 ? cellW * r.height() / r.width() : 0;
            for (int i = 0; i < items.size(); i++) {
                float left = r.left + gap + (i % COLUMNS) * (cellW + gap);
                float top = r.top + gap + (i / COLUMNS) * (cellH + gap);
                if (top > r.bottom) {
                    break;
                }
                RectF cell = new RectF(left, top, left + cellW, top + cellH);
                GLBitmapData item = items.get(i);
                if (item == null || item.isEmpty()) {
                    fillRect(gl, cell, 0xFFFFFFFF, alpha);
                } else {
                    drawBitmap(gl, item, cell, alpha);
                }
            }
        }
        super.draw(gl);
    }
}
