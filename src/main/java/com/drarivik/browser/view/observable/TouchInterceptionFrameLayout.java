/*
 * Lets a listener take over touch gestures from the layout's children, deciding event by event.
 * When it takes over mid-gesture, the listener receives a synthetic down at the current position
 * and children receive one cancel. Moves then reach the listener with deltas from the takeover
 * point. When the listener lets go, children get a replayed down before the next event so they can
 * resume. The flags and saved down event are shared by onInterceptTouchEvent and onTouchEvent and
 * are reset on each ACTION_DOWN.
 */
package com.drarivik.browser.view.observable;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class TouchInterceptionFrameLayout extends FrameLayout {

    private TouchInterceptionListener mListener;
    /**
     * Latest answer from shouldInterceptMotionEvent.
     */
    private boolean mIntercepting;
    /**
     * True while children still need a replayed down before further events; set on down and after
     * each intercepted move.
     */
    private boolean mPendingDown;
    /**
     * True once the listener has received a down for the current takeover.
     */
    private boolean mDragStarted;
    /**
     * True once children have received a cancel or final event, so neither is sent twice.
     */
    private boolean mCancelSent;
    private PointF mDownPoint; // reference point for the drag deltas
    private MotionEvent mDownEvent; // actual ACTION_DOWN event

    public TouchInterceptionFrameLayout(Context context) {
        this(context, null);
    }

    public TouchInterceptionFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TouchInterceptionFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle) ;
    }

    /**
     * On down the listener is asked with moving false and zero deltas; on move, with deltas from
     * the down point. Once this returns true, the framework routes the rest of the gesture to
     * onTouchEvent.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        boolean intercept = false;
        if (mListener != null) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    mDownPoint = new PointF(event.getX(), event.getY());
                    // A copy is kept because the framework recycles the event after dispatch; it
                    // is later replayed as the down for the listener or the children.
                    mDownEvent = MotionEvent.obtainNoHistory(event);
                    mPendingDown = true;
                    mIntercepting = mListener.shouldInterceptMotionEvent(event, false, 0, 0);
                    mDragStarted = mIntercepting;
                    mCancelSent = false;
                    intercept = mIntercepting;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (mDownPoint == null) {
                        mDownPoint = new PointF(event.getX(), event.getY());
                    }
                    float dx = event.getX() - mDownPoint.x;
                    float dy = event.getY() - mDownPoint.y;
                    mIntercepting = mListener.shouldInterceptMotionEvent(event, true, dx, dy);
                    if (mIntercepting) {
                        intercept = mIntercepting;
                    }
                    break;
            }
        }
        return intercept;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mListener != null) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    if (mIntercepting) {
                        mListener.onDownMotionEvent(event);
                        dispatchToChildren(event);
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (mDownPoint == null) {
                        mDownPoint = new PointF(event.getX(), event.getY());
                    }

                    float dx = event.getX() - mDownPoint.x;
                    float dy = event.getY() - mDownPoint.y;
                    // The listener is asked again on every move, so a gesture can pass back and
                    // forth between the listener and the children.
                    mIntercepting = mListener.shouldInterceptMotionEvent(event, true, dx, dy);
                    if (mIntercepting) {
                        if (!mDragStarted) {
                            mDragStarted = true;
                            // Example: a down at y 100 and a takeover at y 130 give the listener a
                            // down at 130 and a move with dy 0; the next move at 140 gives dy 10.
                            MotionEvent e = MotionEvent.obtainNoHistory(mDownEvent);
                            e.setLocation(event.getX(), event.getY());
                            mListener.onDownMotionEvent(e);
                            mDownPoint = new PointF(event.getX(), event.getY());
                            dx = 0;
                            dy = 0;
                        }
                        if (!mCancelSent) {
                            mCancelSent = true;
                            dispatchToChildren(cloneWithAction(event, MotionEvent.ACTION_CANCEL));
                        }
                        mListener.onMoveMotionEvent(event, dx, dy);
                        // Set so that, if the listener lets go, children get a fresh down before
                        // the next move.
                        mPendingDown = true;
                        return true;
                    } else {
                        if (mPendingDown) {
                            mPendingDown = false;
                            MotionEvent e = MotionEvent.obtainNoHistory(mDownEvent);
                            e.setLocation(event.getX(), event.getY());
                            // The replayed down is dispatched before the move, so the child sees a
                            // new gesture start where the finger is.
                            dispatchToChildren(event, e);
                        } else {
                            dispatchToChildren(event);
                        }
                        mDragStarted = false;
                        mCancelSent = false;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    mDragStarted = false;
                    if (mIntercepting) {
                        mListener.onUpMotionEvent(event);
                    }
                    // If a cancel was already sent, the children's gesture ended then, and they
                    // get no up.
                    if (!mCancelSent) {
                        mCancelSent = true;
                        if (mPendingDown) {
                            mPendingDown = false;
                            MotionEvent e = MotionEvent.obtainNoHistory(mDownEvent);
                            e.setLocation(event.getX(), event.getY());
                            dispatchToChildren(event, e);
                        } else {
                            dispatchToChildren(event);
                        }
                    }
                    return true;
            }
        }
        return super.onTouchEvent(event);
    }

    public void setScrollInterceptionListener(TouchInterceptionListener listener) {
        mListener = listener;
    }

    /**
     * Works on a copy so the event held by the framework keeps its action.
     */
    private MotionEvent cloneWithAction(MotionEvent event, int action) {
        MotionEvent e = MotionEvent.obtainNoHistory(event);
        e.setAction(action);
        return e;
    }

    /**
     * Walks children from last to first, hit-testing against each child's rectangle in this
     * layout's coordinates, and shifts copies by the child's left and top: for a child at top 200,
     * y 250 becomes 50. Extra events go first, and the loop stops at the first child that consumes
     * any of them.
     */
    private void dispatchToChildren(MotionEvent event, MotionEvent... others) {
        if (event == null) {
            return;
        }
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (child == null) {
                continue;
            }
            Rect childRect = new Rect();
            child.getHitRect(childRect);
            MotionEvent transformedEvent = MotionEvent.obtainNoHistory(event);
            if (childRect.contains((int) transformedEvent.getX(), (int) transformedEvent.getY())) {
                float childX = -child.getLeft();
                float childY = -child.getTop();
                boolean consumed = false;
                if (others != null) {
                    for (MotionEvent e : others) {
                        if (e == null) {
                            continue;
                        }
                        e = MotionEvent.obtainNoHistory(e);
                        e.offsetLocation(childX, childY);
                        consumed |= child.dispatchTouchEvent(e);
                    }
                }
                transformedEvent.offsetLocation(childX, childY);
                if (consumed | child.dispatchTouchEvent(transformedEvent)) {
                    return;
                }
            }
        }
    }

    public interface TouchInterceptionListener {

        /**
         * moving is false on down, with both deltas 0.
         */
        public boolean shouldInterceptMotionEvent(MotionEvent ev, boolean moving, float diffX, float diffY);

        public void onDownMotionEvent(MotionEvent ev);

        public void onMoveMotionEvent(MotionEvent ev, float diffX, float diffY);

        public void onUpMotionEvent(MotionEvent ev);
    }
}
