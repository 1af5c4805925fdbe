/*
 * A RelativeLayout that paints its own background fill, a state-aware transparent drawable under
 * its children, and a TouchRipple effect, and that hands its click listener to that TouchRipple.
 * Touch events go through RelativeLayout's own handling first; when it reports them handled and
 * click animation is on, they are also passed to the TouchRipple. init turns dispatchDraw drawing
 * on, so the effect is drawn above the children by default; with it off, onDraw draws the effect
 * instead.
 */
package com.drarivik.browser.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.armorfly.premium.R;
import com.drarivik.browser.utils.ScreenMetrics;

public class RectClickRelativeLayout extends RelativeLayout {
    public TouchRipple touchHelper = null;
    private Drawable transparentDrawable;
    protected boolean needClickAnim = true;
    private Rect padRect = new Rect();
    private boolean drawEffect = true;
    private int backColor = defaultBackColor;
    /**
     * Being static, this is initialized before any instance exists, so backColor starts at
     * 0x14FFFFFF even though it is declared first.
     */
    private static int defaultBackColor = 0x14FFFFFF;
    private boolean dispatchDrawEnabled = false;

    public RectClickRelativeLayout(Context context) {
        this(context, null);
        init();
    }

    public RectClickRelativeLayout(Context context, AttributeSet attrs) {

        super(context, attrs);
        setWillNotDraw(false);
        touchHelper = new TouchRipple(this, false);
        touchHelper.setImmediateClick();
        // An empty listener on super makes the view clickable, so super.onTouchEvent handles and
        // returns true for touches. The caller's real listener goes to touchHelper through the
        // overridden setOnClickListener.
        super.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            }
        });
        init();
    }

    private void init() {
        transparentDrawable = getResources().getDrawable(R.drawable.transparent);
        getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

            public boolean onPreDraw() {
                // Recomputed before every draw: the rect extends 2dp beyond the left and right
                // padding and 3dp below the bottom padding.
                padRect.set(getPaddingLeft() - ScreenMetrics.dpToPx(2.0F), getPaddingTop(), getWidth() - getPaddingRight() + ScreenMetrics.dpToPx(2.0F), getHeight() - getPaddingBottom()
                        + ScreenMetrics.dpToPx(3.0F));
                return true;
            }
        });
        setBackMoveColor(0, 0);
        setTouchEffectBounds(18, 0, 4, 5);
        setIsDispatchDraw(true);
    }

    public void setTouchEffectBounds(int i, int j, int k, int l) {
        touchHelper.setAlphas(i, j, k, l);
    }

    /**
     * Clears no flags and adds anti-aliasing, bitmap filtering and dithering to every paint used
     * on the canvas.
     */
    private PaintFlagsDrawFilter drawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);

    protected void dispatchDraw(Canvas canvas) {
        try {
            canvas.setDrawFilter(drawFilter);
            // A backColor of 0 means use the default, so setBackgroundColor(0) paints 0x14FFFFFF,
            // not a fully transparent fill.
            if (backColor != 0) {
                canvas.drawColor(backColor);
            } else {
                canvas.drawColor(defaultBackColor);
            }
            transparentDrawable.setBounds(padRect);
            // Below ICE_CREAM_SANDWICH the canvas is clipped to padRect, and the clip stays in
            // force for the children and the ripple drawn later in this pass.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                canvas.clipRect(padRect);
                transparentDrawable.draw(canvas);
            } else {
                transparentDrawable.draw(canvas);
            }
            super.dispatchDraw(canvas);
            if (touchHelper != null) {
                if (drawEffect && dispatchDrawEnabled)
                    touchHelper.draw(canvas);
            }

        } catch (Exception e) {
            // Any exception during drawing is printed, and the rest of that frame's drawing is
            // skipped.
            e.printStackTrace();
        }
    }

    protected void drawableStateChanged() {
        super.drawableStateChanged();
        Drawable drawable = this.transparentDrawable;
        if (drawable != null && drawable.isStateful()) {
            // Only the pressed state is forwarded; every other state is sent as an empty set.
            int[] iState = isPressed() ? new int[] { android.R.attr.state_pressed } : new int[] {};
            drawable.setState(iState);
            invalidate();
        }
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Used only when dispatchDraw drawing is off, so the effect is drawn once per frame either
        // way.
        if (!dispatchDrawEnabled) {
            touchHelper.draw(canvas);
        }
    }

    public boolean onInterceptTouchEvent(MotionEvent event) {
        return super.onInterceptTouchEvent(event);
    }

    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Sizes are passed only when both are positive, which skips zero-size layouts.
        if (h > 0 && w > 0 && touchHelper != null) {

            touchHelper.setSize(h, w);
        }

        if (h > 0 && w > 0 && touchHelper != null) {
            touchHelper.setClipBounds(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom());
            touchHelper.setSize(h, w);
        }
    }

    public boolean onTouchEvent(MotionEvent event) {
        // The ripple only sees events that RelativeLayout reported handled; the empty click
        // listener set in the constructor makes that the usual case.
        boolean isClicked = super.onTouchEvent(event);
        if (needClickAnim) {
            if (isClicked) {
                touchHelper.handleTouch(event);
            }
        }
        return isClicked;
    }

    public void setBackMoveColor(int par1, int parInt) {
        if (touchHelper != null) {
            touchHelper.setColors(par1, parInt);
        }
    }

    public void setBackgroundColor(int par1) {
        // Kept for dispatchDraw only; the View background itself is left unchanged.
        backColor = par1;
    }

    public void setIsDispatchDraw(boolean par1) {
        this.dispatchDrawEnabled = par1;
    }

    public void setIsNeedClickAnim(boolean par1) {
        needClickAnim = par1;
    }

    public void setOnClickListener(OnClickListener par1) {
        // The listener is stored in touchHelper, which was set to click immediately in the
        // constructor; super's empty listener stays in place.
        touchHelper.setClickListener(par1);
    }

}
