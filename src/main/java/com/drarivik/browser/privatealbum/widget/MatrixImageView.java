/*
 * Draws the image through one Matrix that every gesture edits in place: fitImage resets it and
 * records fitScale, while zoom and onScroll post changes, let keepInBounds correct the
 * translation, then apply it with setImageMatrix. onTouchEvent feeds each event first to the scale
 * detector and then to the gesture detector, and ends the moving state on finger-up or cancel. The
 * matrix's x scale is read as the zoom level, which holds because only uniform scales are applied.
 * Setting a drawable or resizing the view runs fitImage again, dropping any zoom.
 */
package com.drarivik.browser.privatealbum.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView for the full-screen viewer: the image is fitted to the view, a double tap zooms
 * in or back, two fingers zoom, and a zoomed image is dragged. While it is being dragged it tells
 * its OnMovingListener, so a pager around it does not turn the page.
 */
public class MatrixImageView extends ImageView {
    /**
     * Upper zoom limit as a multiple of fitScale, not of the image's own pixel size.
     */
    private static final float MAX_SCALE = 4f;
    private static final float DOUBLE_TAP_SCALE = 2f;

    public interface OnSingleTapListener {
        void onSingleTap();
    }

    public interface OnMovingListener {
        void onMovingStart();

        void onMovingEnd();
    }

    private final Matrix matrix = new Matrix();
    /**
     * Scale at which the whole image fits; the lower bound for zoom and the reference for "zoomed
     * in". Stays 1 until fitImage succeeds.
     */
    private float fitScale = 1f;
    /**
     * Kept so the listener hears one start and one end per drag, not one per scroll event.
     */
    private boolean moving = false;
    private OnSingleTapListener singleTapListener;
    private OnMovingListener movingListener;
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;

    public MatrixImageView(Context context) {
        this(context, null);
    }

    public MatrixImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // MATRIX scale type is needed for setImageMatrix to take effect.
        setScaleType(ScaleType.MATRIX);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (singleTapListener != null) {
                    singleTapListener.onSingleTap();
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // The 1% margin absorbs float rounding. Example: fitScale 0.5 means any scale
                // above 0.505 counts as zoomed and a double tap refits; otherwise zoom doubles the
                // scale to 1.0.
                if (getScale() > fitScale * 1.01f) {
                    fitImage();
                } else {
                    zoom(DOUBLE_TAP_SCALE, e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // At fitted size nothing moves and setMoving is not called, so the listener is not
                // started.
                if (getScale() > fitScale * 1.01f) {
                    setMoving(true);
                    // dx and dy are the distance scrolled since the last call, opposite to the
                    // finger's motion, so they are negated to move the image with the finger.
                    matrix.postTranslate(-dx, -dy);
                    keepInBounds();
                    setImageMatrix(matrix);
                    return true;
                }
                return false;
            }
        });
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoom(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
    }

    public void setOnSingleTapListener(OnSingleTapListener listener) {
        this.singleTapListener = listener;
    }

    public void setOnMovingListener(OnMovingListener listener) {
        this.movingListener = listener;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    /**
     * MSCALE_X serves as the zoom level because setRectToRect with CENTER and postScale with equal
     * factors keep x and y scale equal.
     */
    private float getScale() {
        float[] values = new float[9];
        matrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    /**
     * Shows the whole image centred in the view.
     */
    private void fitImage() {
        Drawable d = getDrawable();
        // Returns early before layout or for a drawable with no intrinsic size; the matrix stays
        // as it was, and onSizeChanged retries once the view has a size.
        if (d == null || getWidth() == 0 || getHeight() == 0 || d.getIntrinsicWidth() <= 0
                || d.getIntrinsicHeight() <= 0) {
            return;
        }
        // CENTER keeps the aspect ratio: a 1000x500 image in a 500x500 view gets scale 0.5 and
        // shows 500x250, offset 125 from the top.
        matrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        fitScale = getScale();
        setImageMatrix(matrix);
    }

    /**
     * Zooms by factor around the point, between the fitted size and MAX_SCALE times it.
     */
    private void zoom(float factor, float x, float y) {
        float scale = getScale();
        // Clamps to [fitScale, fitScale*MAX_SCALE]. Example: fitScale 0.5 gives 0.5 to 2.0; at 1.5
        // a pinch factor of 2 asks for 3.0, which is cut to 2.0.
        float target = Math.max(fitScale, Math.min(scale * factor, fitScale * MAX_SCALE));
        // Posting target/scale makes the result exactly target (2.0/1.5 in the example), and
        // scaling about (x, y) keeps the point under the fingers in place.
        matrix.postScale(target / scale, target / scale, x, y);
        keepInBounds();
        setImageMatrix(matrix);
    }

    /**
     * Keeps the image over the view: a side smaller than the view is centred, a larger one may
     * not leave a gap at its edges.
     */
    private void keepInBounds() {
        Drawable d = getDrawable();
        if (d == null) {
            return;
        }
        RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        matrix.mapRect(rect);
        float dx = 0;
        float dy = 0;
        if (rect.width() <= getWidth()) {
            // Example: view 500 wide, image mapped 300 wide with left 40: dx = (500 - 300) / 2 -
            // 40 = 60, so left becomes 100.
            dx = (getWidth() - rect.width()) / 2 - rect.left;
        } else if (rect.left > 0) {
            // Image wider than the view with a gap on the left: it is pulled left until its left
            // edge is at 0.
            dx = -rect.left;
        } else if (rect.right < getWidth()) {
            dx = getWidth() - rect.right;
        }
        if (rect.height() <= getHeight()) {
            dy = (getHeight() - rect.height()) / 2 - rect.top;
        } else if (rect.top > 0) {
            dy = -rect.top;
        } else if (rect.bottom < getHeight()) {
            dy = getHeight() - rect.bottom;
        }
        // Only the matrix is changed here; each caller applies it with setImageMatrix afterwards.
        matrix.postTranslate(dx, dy);
    }

    private void setMoving(boolean moving) {
        // Notifies only on a real change of state.
        if (this.moving != moving) {
            this.moving = moving;
            if (movingListener != null) {
                if (moving) {
                    movingListener.onMovingStart();
                } else {
                    movingListener.onMovingEnd();
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event, scale first; returning true keeps the rest of the
        // gesture coming to this view.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            setMoving(false);
        }
        return true;
    }
}
