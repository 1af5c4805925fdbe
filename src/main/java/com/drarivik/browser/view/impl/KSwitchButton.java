/*
 * Custom on/off switch drawn from bitmaps: a thumb image over a rounded track whose background
 * slides along with the thumb. thumbX, the thumb's left edge, is the one position that both
 * drawing and the state test read. onDraw places everything from it, and isChecked compares its
 * centre with the middle of the view. A tap starts a stepped animation that flips the state, and a
 * drag makes the thumb follow the finger. Releasing a drag snaps the thumb to one end, chosen by
 * fling direction or by position. Bitmaps are recycled on detach and decoded again on attach.
 */
package com.drarivik.browser.view.impl;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

import com.armorfly.premium.R;
import com.drarivik.browser.utils.Logger;

public class KSwitchButton extends View {

    private boolean checked = false;
    private boolean pressed = false;
    private Bitmap backgroundBitmap;
    private Bitmap thumbBitmap;
    private Bitmap thumbPressedBitmap;
    private Bitmap borderBitmap;

    private Bitmap roundedBitmap;
    private Bitmap frameBitmap;

    private float bgWidth;
    private float thumbWidth;
    private float borderWidth;

    private float bgHeight;
    private float borderHeight;

    private float touchX;
    private float touchY;

    private RectF checkedRect, uncheckedRect;

    private OnKCheckBoxOnCheckListener checkListener;

    private VelocityTracker velocityTracker = VelocityTracker.obtain();
    private int touchSlop;
    private int minFlingVelocity;
    private float dragOffset;

    /**
     * touchMode goes from IDLE to DOWN on an accepted press, and from DOWN to DRAGGING once the
     * finger moves past touchSlop. It returns to IDLE on release or cancel.
     */
    private static final int TOUCH_MODE_IDLE = 0;
    private static final int TOUCH_MODE_DOWN = 1;
    private static final int TOUCH_MODE_DRAGGING = 2;
    private int touchMode;
    private float density;
    private float thumbScrollRange;
    /**
     * spacing and trackTop are static, so every instance shares them and each init overwrites
     * them. They are 2.5 and 12.5 times the display density.
     */
    private static float spacing;

    private static float trackTop;

    /**
     * Left edge of the thumb in view pixels. Snapping and animation move it between
     * uncheckedRect.left and checkedRect.left; dragging keeps it between 0 and
     * getThumbScrollRange().
     */
    float thumbX;

    private boolean animating = false;
    private int animStep = 0;
    /**
     * Thumb positions for the tap animation. Index 0 is the unchecked end, and index i (1 to 10)
     * is i tenths of the scroll range, so index 10 is the checked end.
     */
    private float[] animPositions = new float[11];

    private Paint paint;

    public KSwitchButton(Context context) {
        super(context);
        paint = new Paint();
        init();
    }

    public KSwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint();
        init();
    }

    private void recycleBitmap(Bitmap bitmap) {
        if (null != bitmap && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * Ends a drag. Only an ACTION_UP on an enabled view decides a new state. A cancel, or a
     * disabled view, just snaps the thumb to whichever end isChecked reports for its current spot.
     */
    private void commitChange(MotionEvent event) {
        touchMode = TOUCH_MODE_IDLE;
        final boolean commitChange = event.getAction() == MotionEvent.ACTION_UP
                && isEnabled();
        cancelEvent(event);
        Logger.debug("KSwitchButton", "commitChange--->" + commitChange);
        if (commitChange) {
            // Velocity is in pixels per second. A fling faster than the system minimum is decided
            // by direction alone: rightward means checked, wherever the thumb is.
            velocityTracker.computeCurrentVelocity(1000);
            float xVelocity = velocityTracker.getXVelocity();
            if (Math.abs(xVelocity) > minFlingVelocity) {
                checked = xVelocity > 0f;
            } else {
                // On a slow release, the switch is checked when the thumb centre is at or past the
                // view's middle. Example: with borderWidth 80, spacing 5 and thumbWidth 40, the
                // middle is at 45. thumbX 30 (centre 50) becomes checked, and thumbX 20 (centre
                // 40) becomes unchecked.
                if (thumbX + thumbWidth / 2 >= borderWidth / 2 + spacing) {
                    checked = true;
                } else {
                    checked = false;
                }
            }
            setThumbPosition(checked);
            if (null != checkListener) {
                checkListener.onCheckChanged(this, checked);
            }
        } else {
            setThumbPosition(isChecked());
        }
    }

    /**
     * Called with the current state. onDraw flips checked once the animation runs past its last
     * step. From unchecked, the steps count up from 0; from checked, they count down from 10.
     */
    private void startAnimation(boolean curchecked) {
        animating = true;
        checked = curchecked;
        if (!checked) {
            animStep = 0;
        } else {
            animStep = 10;
        }
    }

    /**
     * The hit box is the whole measured area widened by touchSlop on every side, so a press
     * anywhere on the control counts, not only a press on the thumb.
     */
    private boolean hitThumb(float x, float y) {
        final int thumbTop = 0 - touchSlop;
        final int thumbLeft = 0 - touchSlop;
        final int thumbRight = (int) (borderWidth + 2 * spacing + touchSlop);
        final float thumbBottom = borderHeight + touchSlop;
        boolean hit = x > thumbLeft && x < thumbRight && y > thumbTop
                && y < thumbBottom;
        return hit;
    }

    private void init() {
        Logger.debug("KSwitchButton", "initUI");
        Resources resources = getResources();
        // Each image is down-sampled toward the given size while decoding. The dimensions read
        // below come from the decoded bitmaps, so measuring and drawing follow the actual sample
        // size.
        backgroundBitmap = decodeSampledBitmap(resources,
                R.drawable.setting_switch_bg, 165, 38);
        borderBitmap = decodeSampledBitmap(resources,
                R.drawable.setting_switch_border2, 83, 75);
        thumbBitmap = decodeSampledBitmap(resources,
                R.drawable.setting_switch_handler, 45, 45);
        thumbPressedBitmap = decodeSampledBitmap(resources,
                R.drawable.setting_switch_handler_pressed, 45, 45);
        bgWidth = backgroundBitmap.getWidth();
        borderWidth = borderBitmap.getWidth();
        thumbWidth = thumbBitmap.getWidth();
        bgHeight = backgroundBitmap.getHeight();
        borderHeight = borderBitmap.getHeight();
        density = getResources().getDisplayMetrics().density;
        spacing = 2.5f * density;
        trackTop = 12.5f * getResources().getDisplayMetrics().density;
        // checkedRect.left equals the scroll range (borderWidth + 2*spacing - thumbWidth), which
        // puts the thumb flush with the right edge. uncheckedRect starts half a density unit left
        // of 0.
        checkedRect = new RectF((int) (borderWidth + spacing * 2 - thumbWidth),
                0, (int) (borderWidth + spacing * 2), thumbWidth);
        uncheckedRect = new RectF(0 - density / 2f, 0, thumbWidth - density
                / 2f, thumbWidth);
        ViewConfiguration config = ViewConfiguration.get(mContext);
        touchSlop = config.getScaledTouchSlop();
        minFlingVelocity = config.getScaledMinimumFlingVelocity();
        // Needs borderWidth, spacing and thumbWidth, so it must come after their assignments. The
        // animation table below depends on this value.
        thumbScrollRange = getThumbScrollRange();

        animPositions[0] = 0 - density / 2f;
        for (int i = 1; i <= 10; i++) {
            animPositions[i] = thumbScrollRange / 10f * i;
        }
    }

    private void cancelEvent(MotionEvent event) {
        // Gives View.onTouchEvent a cancel copy of the event so the base class drops any press or
        // click it was tracking. The copy is then recycled.
        MotionEvent cancel = MotionEvent.obtain(event);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.onTouchEvent(cancel);
        cancel.recycle();
    }

    private int getThumbScrollRange() {
        return (int) (borderWidth + 2 * spacing - thumbWidth);
    }

    private void setThumbPosition(boolean checkd) {
        if (checkd) {
            thumbX = checkedRect.left;
        } else {
            thumbX = uncheckedRect.left;
        }
    }

    /**
     * Takes the smaller of the rounded height and width ratios, and returns 1 when the image
     * already fits. Example: a 90x100 image for a 45x45 target gives ratios 2 and round(2.22) = 2,
     * so the result is 2.
     */
    public int calculateInSampleSize(BitmapFactory.Options options,
                                     int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            final int heightRatio = Math.round((float) height
                    / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }
        return inSampleSize;
    }

    public Bitmap decodeSampledBitmap(Resources res, int resId, int reqWidth,
                                      int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth,
                reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }

    /**
     * Returns a new bitmap the size of the source. It keeps only the columns x to y of the
     * background, at full height, inside a rounded rectangle with corner radius pivotX; SRC_IN
     * keeps source pixels only where that shape was painted. The result is also held in
     * roundedBitmap, and onDraw recycles the previous frame before each call.
     */
    public Bitmap cropRoundedBitmap(Bitmap bitmap, int x, int y, float pivotX,
                                    float pivotY) {
        // 创建一个原始Bitmap一样大的新Bitmap
        roundedBitmap = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(roundedBitmap);
        Paint paint = new Paint();
        Rect rect = new Rect(x, 0, y, backgroundBitmap.getHeight());
        RectF rectF = new RectF(rect);
        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawRoundRect(rectF, pivotX, pivotX, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return roundedBitmap;
    }

    public boolean isChecked() {
        // Uses the same middle boundary as commitChange: thumbX >= borderWidth/2 + spacing -
        // thumbWidth/2.
        return thumbX >= borderWidth / 2 + spacing - thumbWidth / 2;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Bitmaps are recycled on detach, so attaching again rebuilds them through init. thumbX is
        // left unchanged.
        if (null == backgroundBitmap || backgroundBitmap.isRecycled()) {
            init();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        recycleBitmap(frameBitmap);
        recycleBitmap(roundedBitmap);
        recycleBitmap(backgroundBitmap);
        recycleBitmap(thumbBitmap);
        recycleBitmap(thumbPressedBitmap);
        recycleBitmap(borderBitmap);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Logger.debug("KSwitchButton", "onDraw");
        // During a tap animation, each frame moves the thumb one table step and calls invalidate
        // to request the next frame. One frame after the last step, the animation stops, flips
        // checked and notifies the listener. Example: starting unchecked, steps 0 to 10 draw
        // eleven positions, and the twelfth frame commits checked = true.
        if (animating) {
            if (!checked) {
                if (animStep >= 0 && animStep <= 10) {
                    thumbX = animPositions[animStep++];// 0~10
                } else {
                    animStep = 10;
                    animating = false;
                    checked = true;
                    if (null != checkListener) {
                        checkListener.onCheckChanged(this, true);
                    }
                }
            } else {
                // checked
                if (animStep >= 0 && animStep <= 10) {
                    Logger.debug("KSwitchButton", "mCurPosition--->" + animStep);
                    thumbX = animPositions[animStep--];// 10~0
                } else {
                    animStep = 0;
                    animating = false;
                    checked = false;
                    if (null != checkListener) {
                        checkListener.onCheckChanged(this, false);
                    }

                }
            }
            // 绘制开关背景----start
            recycleBitmap(frameBitmap);
            // thumbX cancels out between the crop window and the draw offset, so the visible track
            // stays at x = spacing while the image slides. Example: with bgWidth 160, thumbWidth
            // 40, spacing 5 and thumbX 0, the crop starts at 65 and is drawn at -60. With thumbX
            // 50, the crop starts at 15 and is drawn at -10. Both land at 5.
            frameBitmap = cropRoundedBitmap(
                    backgroundBitmap,
                    (int) (-thumbX + bgWidth / 2 - thumbWidth / 2 + spacing),
                    (int) (-thumbX + bgWidth / 2 - thumbWidth / 2 + spacing + borderWidth),
                    bgHeight / 2, bgHeight / 2);
            canvas.drawBitmap(frameBitmap, thumbWidth / 2 - bgWidth / 2 + thumbX,
                    trackTop, paint);
            // 绘制开关背景----end
            if (pressed) {
                canvas.drawBitmap(thumbPressedBitmap, thumbX, trackTop - spacing, paint);
            } else {
                canvas.drawBitmap(thumbBitmap, thumbX, trackTop - spacing, paint);
            }
            invalidate();

        } else {// animating 停止执行,通过改变thumbPositon使开关动起来
            // Outside the animation, the same drawing runs once for each invalidate, using
            // whatever thumbX dragging, snapping or setSwitchState left.
            recycleBitmap(frameBitmap);
            frameBitmap = cropRoundedBitmap(
                    backgroundBitmap,
                    (int) (-thumbX + bgWidth / 2 - thumbWidth / 2 + spacing),
                    (int) (-thumbX + bgWidth / 2 - thumbWidth / 2 + spacing + borderWidth),
                    bgHeight / 2, bgHeight / 2);
            canvas.drawBitmap(frameBitmap, thumbWidth / 2 - bgWidth / 2 + thumbX,
                    trackTop, paint);
            Logger.debugFormat("KSwitchButton", "is pressed:%s", pressed);
            if (pressed) {
                canvas.drawBitmap(thumbPressedBitmap, thumbX, trackTop - spacing, paint);
            } else {
                canvas.drawBitmap(thumbBitmap, thumbX, trackTop - spacing, paint);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The measure specs are ignored. The size is always the border image width plus spacing on
        // each side, by the border image height.
        setMeasuredDimension((int) (borderWidth + 2 * spacing),
                (int) borderHeight);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        velocityTracker.addMovement(event);

        final int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                float x = event.getX();
                float y = event.getY();
                // A press counts only when the view is enabled and the touch is inside the hit
                // box. Otherwise later moves only clear pressed.
                if (isEnabled() && hitThumb(x, y)) {
                    pressed = true;
                    touchMode = TOUCH_MODE_DOWN;
                    touchX = x;
                    touchY = y;
                }
                Logger.debug("KSwitchButton",
                        "ACTION_DOWN");
                Logger.debug("KSwitchButton",
                        "hitThumb(x, y)--->" + hitThumb(x, y));

                Logger.debug("KSwitchButton",
                        "mTouchX--->" + touchX);
                Logger.debug("KSwitchButton",
                        "mTouchY--->" + touchY);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                switch (touchMode) {
                    case TOUCH_MODE_IDLE: {
                        pressed = false;
                        Logger.debug("KSwitchButton",
                                "ACTION_MOVE");
                        Logger.debug("KSwitchButton",
                                "TOUCH_MODE_IDLE");
                        break;
                    }
                    case TOUCH_MODE_DOWN: {
                        pressed = true;
                        final float x = event.getX();
                        final float y = event.getY();
                        // Once past the slop, the gesture becomes a drag. The current thumbX is
                        // kept as the drag origin, and the parent is told not to intercept, so a
                        // scrolling container cannot take over the gesture.
                        if (Math.abs(x - touchX) > touchSlop
                                || Math.abs(y - touchY) > touchSlop) {
                            touchMode = TOUCH_MODE_DRAGGING;
                            dragOffset = thumbX;
                            getParent()
                                    .requestDisallowInterceptTouchEvent(true);
                            touchX = x;
                            touchY = y;
                            return true;
                        }
                        Logger.debug("KSwitchButton",
                                "ACTION_MOVE");
                        Logger.debug("KSwitchButton",
                                "TOUCH_MODE_DOWN");
                        Logger.debug("KSwitchButton",
                                "mTouchX--->" + touchX);
                        Logger.debug("KSwitchButton",
                                "mTouchY--->" + touchY);
                        break;
                    }
                    case TOUCH_MODE_DRAGGING: {
                        pressed = true;
                        final float x = event.getX();
                        // The new position adds the finger's movement since touchX and is clamped
                        // to the range [0, scroll range]. touchX is updated only when the position
                        // changes. A finger that overshoots an end must therefore come back past
                        // where the thumb stopped before the thumb moves again.
                        final float newPos = Math.max(0,
                                Math.min( // 移动拖动条
                                        x - touchX + dragOffset,
                                        getThumbScrollRange()));
                        Logger.info("KSwitchButton", "newPos--->" + newPos);
                        if (newPos != dragOffset) {
                            dragOffset = newPos;
                            thumbX = dragOffset;
                            touchX = x;
                            invalidate();
                        }
                        Logger.debug("KSwitchButton",
                                "ACTION_MOVE");
                        Logger.debug("KSwitchButton",
                                "TOUCH_MODE_DRAGGING");
                        Logger.debug("KSwitchButton",
                                "mTouchX--->" + touchX);
                        Logger.debug("KSwitchButton",
                                "mTouchY--->" + touchY);
                        Logger.debug("KSwitchButton",
                                "mThumbPosition--->" + dragOffset);
                        return true;
                    }
                }
                invalidate();
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                Logger.debug("KSwitchButton",
                        "ACTION_CANCEL");
                Logger.debug("KSwitchButton",
                        "mTouchMode--->" + touchMode);
                Logger.debug("KSwitchButton",
                        "isChecked()--->" + isChecked());
                pressed = false;
                invalidate();
                // Release after a drag is settled by commitChange. A release from DOWN within the
                // slop is a tap, which starts the flip animation when the view is enabled. Any
                // other release or cancel only resets the mode.
                if (touchMode == TOUCH_MODE_DRAGGING) {
                    commitChange(event);
                    return true;
                } else {
                    if (action == MotionEvent.ACTION_UP && touchMode == TOUCH_MODE_DOWN
                            && isEnabled()) {
                        startAnimation(isChecked());
                    }
                    touchMode = TOUCH_MODE_IDLE;
                    velocityTracker.clear();
                    invalidate();
                }
                break;
            }
        }

        Logger.debug("KSwitchButton",
                "mIsPressed--->" + pressed);
        invalidate();
        // Always returns true, so the view keeps receiving the rest of each gesture.
        return true;
    }

    public void setKCheckBoxOnCheckListener(OnKCheckBoxOnCheckListener onCheckListener) {
        this.checkListener = onCheckListener;
    }

    /**
     * Jumps the thumb to the matching end without animation and without notifying the listener. It
     * does not request a redraw itself.
     */
    protected void setSwitchState(boolean isChecked) {
        Logger.debug("KSwitchButton", "setSwitchState");
        checked = isChecked;

        if (checked) {
            thumbX = checkedRect.left;
        } else {
            thumbX = uncheckedRect.left;
        }
    }

    public interface OnKCheckBoxOnCheckListener {

        public void onCheckChanged(View buttonView, boolean isChecked);
    }

}
