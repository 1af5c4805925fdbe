/*
 * Keeps a toolbar state and one full-surface GL view, Bar, that places, draws and hit-tests the
 * controls. init stores the controller, parent view and resources; setGallery, called later on the
 * GL thread, creates Bar once and attaches it, so init must come first because Bar's fields read
 * resources when it is built. setState may be called from another thread (the field is volatile)
 * and asks for a redraw; Bar reads the state on every draw and touch, together with the state
 * manager's state and action, to decide what shows and what can be tapped.
 */
package com.drarivik.browser.tabswitch;

import android.content.res.Resources;
import android.graphics.RectF;

import com.armorfly.premium.R;
import com.drarivik.browser.tabswitch.gl_draw.GLTabGallery;
import com.drarivik.browser.tabswitch.gl_draw.data.GLBitmapCache;
import com.drarivik.browser.tabswitch.gl_draw.gl_base.GLRender;
import com.drarivik.browser.tabswitch.gl_draw.glview.GLView;

import javax.microedition.khronos.opengles.GL10;

/**
 * The switcher's controls, drawn in its GL scene. The mode button, right of the new-tab card,
 * slides the gallery to the other mode; it shows while the gallery rests in Normal. Above the
 * cards the state adds the "Close all" button (close_all_window) or, over a folded stack, the hint
 * that swiping it up closes every tab (close_arrow); none, incognito and normal add nothing.
 */
public class TabToolbar {

    public enum ToolbarState {
        none, incognito, normal, close_arrow, close_all_window
    }

    private MultiWindowController controller;
    private GLView mainView;
    private Resources resources;
    private GLTabGallery gallery;
    private volatile ToolbarState state = ToolbarState.none;
    private Bar bar;

    /**
     * The controls are added to mainView, or with none to the controller's scene.
     */
    public void init(MultiWindowController controller, GLView mainView, Resources resources) {
        this.controller = controller;
        this.mainView = mainView;
        this.resources = resources;
    }

    /**
     * Called on the GL thread once the scene is built; the controls go on top of it.
     */
    public void setGallery(GLTabGallery gallery) {
        this.gallery = gallery;
        // The null check keeps a second setGallery from adding a second Bar; later calls only
        // replace the gallery.
        if (bar == null) {
            bar = new Bar();
            (mainView != null ? mainView : controller.contentView).addChild(bar);
        }
    }

    public void setState(ToolbarState state) {
        this.state = state;
        GLRender.requestRender();
    }

    private class Bar extends GLView {
        /**
         * Read when Bar is constructed, so resources must already be set.
         */
        private final float buttonWidth = resources.getDimension(R.dimen.tabgallery_button_width);
        private final float buttonHeight = resources.getDimension(R.dimen.tabgallery_button_height);
        private final float margin = resources.getDimension(R.dimen.tabgallery_button_margin);
        private final float textSize = resources.getDimension(R.dimen.tabgallery_label_text_size);

        @Override
        public RectF getRect() {
            // Bar spans the whole surface so every touch reaches it; onTouchDown decides which
            // ones it keeps.
            return new RectF(0, 0, surfaceWidth, surfaceHeight);
        }

        private boolean isModeShown() {
            MultiWindowStateManager manager = controller.stateManager;
            // The mode button hides while the fold hint shows and whenever the gallery is not
            // resting: any state but Normal, or any action but None.
            return state != ToolbarState.close_arrow && manager != null
                    && manager.getState() == MultiWindowStateManager.State.Normal
                    && manager.getAction() == MultiWindowStateManager.Action.None;
        }

        private RectF getModeButton() {
            RectF card = controller.cardView != null ? controller.cardView.getRect() : new RectF();
            // Centred on the new-tab card; with no card or an empty card rect it sits margin above
            // the surface bottom.
            float centerY = card.isEmpty() ? surfaceHeight - margin - buttonHeight / 2f : card.centerY();
            return new RectF(surfaceWidth - margin - buttonWidth, centerY - buttonHeight / 2f,
                    surfaceWidth - margin, centerY + buttonHeight / 2f);
        }

        private RectF getTopButton() {
            // The bottom edge sits margin above the gallery's indicator, or at a quarter of the
            // surface height without a gallery; with indicator top 900, margin 20 and button
            // height 80 the button spans 800 to 880, 1.6 button widths wide and centred.
            float bottom = gallery != null ? gallery.getIndicatorTop() - margin : surfaceHeight / 4f;
            float width = buttonWidth * 1.6f;
            return new RectF((surfaceWidth - width) / 2f, bottom - buttonHeight, (surfaceWidth + width) / 2f, bottom);
        }

        @Override
        public boolean onTouchDown(float x, float y) {
            // Only close_all_window makes the top control touchable; the fold hint is drawn but
            // takes no touch.
            return isModeShown() && getModeButton().contains(x, y)
                    || state == ToolbarState.close_all_window && getTopButton().contains(x, y);
        }

        @Override
        public boolean onClick(float x, float y) {
            if (isModeShown() && getModeButton().contains(x, y)) {
                controller.toggleIncognito();
            } else if (state == ToolbarState.close_all_window && getTopButton().contains(x, y) && gallery != null) {
                gallery.closeAllCards();
            }
            // Returns true whether or not a button was hit.
            return true;
        }

        @Override
        public void draw(GL10 gl) {
            // The view's own alpha is scaled by the render-wide alpha, so fades of the whole scene
            // reach the controls.
            float alpha = getAlpha() * GLRender.getAlpha();
            GLBitmapCache cache = GLBitmapCache.getInstance();
            if (isModeShown()) {
                boolean incognito = MultiWindowController.isIncognito();
                RectF r = getModeButton();
                // The button wears the colours of the mode it leads to, the same pair GLCardView
                // uses for that mode's card.
                drawBitmap(gl, cache.getLabel(resources.getString(incognito ? R.string.tabgallery_go_normal
                                : R.string.tabgallery_go_incognito), textSize, incognito ? 0xFF00264C : 0xFFFFFFFF,
                        incognito ? 0xFFFFFFFF : 0xFF3C4146, Math.round(r.width()), Math.round(r.height()), false),
                        r, alpha);
            }
            if (state == ToolbarState.close_all_window || state == ToolbarState.close_arrow) {
                boolean closeAll = state == ToolbarState.close_all_window;
                RectF r = getTopButton();
                drawBitmap(gl, cache.getLabel(resources.getString(closeAll ? R.string.tabgallery_close_all
                                : R.string.tabgallery_fold_hint), textSize, closeAll ? 0xFFD32F2F : 0xFFFFFFFF,
                        closeAll ? 0xFFFFFFFF : 0x00000000, Math.round(r.width()), Math.round(r.height()), false),
                        r, alpha);
            }
            // Children draw after, and so over, the controls.
            super.draw(gl);
        }
    }
}
