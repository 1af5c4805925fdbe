/*
 * Lays a full-size night-mode mask over all children and keeps it on top while night mode is on.
 * The on/off state starts from PrefSettingsModel and is then updated by NotificationService
 * channel-one notifications, which the view receives only while attached to a window. Adding a
 * child or bringing one to the front raises the mask again. The view can also report each draw
 * pass to an OnDrawListener.
 */
package com.drarivik.browser.ui;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.armorfly.premium.R;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.browser.service.NotificationService;

/**
 * 日夜间模式覆盖View
 *
 */
public class BrowserRootView extends FrameLayout implements NotificationService.Listener {

    /**
     * Read once at construction; later changes arrive only through notify.
     */
    private boolean nightModeEnabled = PrefSettingsModel.getInstance().isNightMode();
    private View maskView;
    private Animator fadeAnimator = null;
    private OnDrawListener drawListener;

    public BrowserRootView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public BrowserRootView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BrowserRootView(Context context) {
        super(context);
    }

    /**
     * Creates the mask on first use and detaches it from any current parent, so calling this while
     * the mask is attached re-adds it as the last, topmost child instead of failing.
     */
    private void addMaskView() {
        if (maskView == null) {
            maskView = new View(getContext());
            maskView.setBackgroundColor(getResources().getColor(R.color.night_mode_mask));
        }
        try {
            if (maskView.getParent() != null) {
                ((ViewGroup) maskView.getParent()).removeView(maskView);
            }
        } catch (Exception ex) {
            Log.d("BrowserRootView", ex.toString());
        }

        // super.addView routes back into the addView override below, which recognises the mask by
        // identity.
        super.addView(maskView, new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        if (nightModeEnabled) {
            // The identity check keeps the mask's own addition from recursing; the mask is created
            // on the first other child added while night mode is on, such as during inflation.
            if (child != maskView) {
                if (maskView == null) {
                    addMaskView();
                }
                super.bringChildToFront(maskView); // 遮罩一直保持最顶层
            }
        }
    }

    @Override
    public void bringChildToFront(View child) {
        super.bringChildToFront(child);
        // Raising a mask that is not currently a child has no effect, so this is harmless after
        // night mode is turned off.
        if (maskView != null) {
            super.bringChildToFront(maskView);// 遮罩一直保持最顶层
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Called at the start of every draw pass while a listener is set, not only the first.
        if (drawListener != null) {
            drawListener.onFirstDraw();
        }
        try {
            // A missing resource while drawing children is ignored, so the rest of the frame still
            // completes.
            super.dispatchDraw(canvas);
        } catch (android.content.res.Resources.NotFoundException ignore) {
        }
    }

    @Override
    public void notify(int channelId, Object oldValue, Object object) { // 日夜间模式切换通知
        if (channelId == NotificationService.CHANNEL_ONE) {
            // The on/off flag is taken from the second argument, oldValue, which must be a
            // Boolean.
            boolean enable = (Boolean) oldValue;
            if (enable) {
                addMaskView();
            } else {
                if (maskView != null) {
                    removeView(maskView);
                }
            }
            nightModeEnabled = enable;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registration is tied to window attachment, so a detached view receives no mode changes.
        NotificationService.getInstance().addListener(NotificationService.CHANNEL_ONE, this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        NotificationService.getInstance().removeListener(NotificationService.CHANNEL_ONE, this);
    }

    public void setOnFirstDrawListener(OnDrawListener listener) {
        this.drawListener = listener;
    }

    public interface OnDrawListener {
        void onFirstDraw();
    }
}
