package com.drarivik.browser.tabswitch.gl_draw;

import android.graphics.RectF;

import com.drarivik.browser.tabswitch.MultiWindowStateManager;
import com.drarivik.browser.tabswitch.gl_draw.data.GLBitmapData;
import com.drarivik.browser.tabswitch.gl_draw.gl_base.GLRender;
import com.drarivik.browser.tabswitch.gl_draw.glview.GLView;

import javax.microedition.khronos.opengles.GL10;

/**
 * A page moving between two rectangles with the state manager's value (0 at the first, 1 at the
 * second): the new tab growing from the new-tab card to the page while a tab is created, and the
 * current tab shrinking into the middle of the screen and back during an incognito mode switch.
 * It draws only in those two states.
 */
public class GLPreviewView extends GLView {
    private MultiWindowStateManager stateManager;
    private final RectF from = new RectF();
    private final RectF to = new RectF();
    private GLBitmapData bitmap;
    private boolean switchMode = true;
    private int[] indices = {0};

    public void setStateManager(MultiWindowStateManager stateManager) {
        this.stateManager = stateManager;
    }

    /**
     * The preview rests on rect until a transition is set.
     */
    public void setSourceRect(RectF rect) {
        from.set(rect);
        to.set(rect);
    }

    public void setTransition(RectF src, RectF dst) {
        from.set(src);
        to.set(dst);
        GLRender.requestRender();
    }

    public void setBitmap(GLBitmapData bitmap) {
        this.bitmap = bitmap;
    }

    /**
     * In a mode switch the page grows back as the switch ends; otherwise it fades where it is.
     */
    public void setSwitchMode(boolean switchMode) {
        this.switchMode = switchMode;
    }

    /**
     * The slots the page is drawn in: 0 is the rectangle itself, each further slot one page width
     * (and a small gap) to the right, negative ones to the left.
     */
    public void setIndices(int[] indices) {
        this.indices = indices;
    }

    /**
     * Starts a new blank page: the preview is shown with no bitmap.
     */
    public void start() {
        bitmap = null;
        setVisible(true);
    }

    @Override
    public void draw(GL10 gl) {
        if (stateManager != null) {
            MultiWindowStateManager.State state = stateManager.getState();
            float p = stateManager.getProgress();
            float fade = 1f;
            if (state == MultiWindowStateManager.State.IncognitoModeSwitch) {
                MultiWindowStateManager.Action action = stateManager.getAction();
                if (action == MultiWindowStateManager.Action.ModeSwitching) {
                    p = 1f;
                } else if (action == MultiWindowStateManager.Action.SwitchModeOut && !switchMode) {
                    fade = p;
                    p = 1f;
                }
                drawPage(gl, p, fade);
            } else if (state == MultiWindowStateManager.State.Createing) {
                drawPage(gl, p, fade);
            }
        }
        super.draw(gl);
    }

    private void drawPage(GL10 gl, float p, float fade) {
        float alpha = getAlpha() * GLRender.getAlpha() * fade;
        RectF r = new RectF(from.left + (to.left - from.left) * p, from.top + (to.top - from.top) * p,
                from.right + (to.right - from.right) * p, from.bottom + (to.bottom - from.bottom) * p);
        float step = r.width() * 1.05f;
        for (int index : indices) {
            RectF slot = new RectF(r);
            slot.offset(index * step, 0f);
            fillRect(gl, slot, 0xFFFFFFFF, alpha);
            if (bitmap != null && !bitmap.isEmpty()) {
                drawBitmap(gl, bitmap, slot, alpha);
            }
        }
    }
}
