/*
 * Lets the user reorder list rows by dragging them. A down touch on a row's handle is taken in
 * onInterceptTouchEvent, which snapshots and hides the row through startDrag. onTouchEvent then
 * receives the rest of the gesture: it moves the copy and, on release, reports the drop.
 * dispatchDraw paints the copy over the rows, and stopDrag shows the row again and clears every
 * drag field.
 */
package com.drarivik.browser.ui.widget.drag;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.armorfly.premium.R;

/**
 * ListView whose rows can be dragged to a new place while dragging is enabled: a touch that
 * starts on a row's drag_handle picks the row up, a copy of it follows the finger, and on release
 * the DropListener hears moveItem(from, to, before, after), where before and after are the
 * positions next to the new place (-1 at either end).
 */
public class DragSortListView extends ListView {

    public interface DropListener {
        void moveItem(int from, int to, int before, int after);
    }

    private DropListener dropListener;
    private boolean dragEnabled;
    /**
     * INVALID_POSITION means no drag is in progress; onTouchEvent checks it to choose between
     * dragging and normal list scrolling.
     */
    private int dragFrom = INVALID_POSITION;
    private View draggedRow;
    private Bitmap dragImage;
    /**
     * Distance from the row's top to the touch point, so the copy keeps the same grip while dragY
     * follows the finger.
     */
    private int dragOffsetY;
    private int dragY;
    private final Paint dragPaint = new Paint();

    public DragSortListView(Context context) {
        super(context);
    }

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dragPaint.setAlpha(200);
    }

    public void setDropListener(DropListener listener) {
        dropListener = listener;
    }

    public void setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
        if (!enabled) {
            stopDrag();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Only a down event can start a drag; returning true takes the gesture from the rows so
        // the following events reach onTouchEvent.
        if (dragEnabled && ev.getAction() == MotionEvent.ACTION_DOWN && startDrag((int) ev.getX(), (int) ev.getY())) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (dragFrom == INVALID_POSITION) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                dragY = (int) ev.getY();
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                // The target is the row under the list's horizontal centre at the release height;
                // a release above the list falls back to the first visible row, any other miss to
                // the last.
                int to = pointToPosition(getWidth() / 2, (int) ev.getY());
                if (to == INVALID_POSITION) {
                    to = ev.getY() < 0 ? getFirstVisiblePosition() : getLastVisiblePosition();
                }
                // Read before stopDrag, which resets dragFrom.
                int from = dragFrom;
                stopDrag();
                if (dropListener != null && to != INVALID_POSITION) {
                    int count = getCount();
                    // With count 5: to 0 gives before -1 and after 1; to 4 gives before 3 and
                    // after -1.
                    dropListener.moveItem(from, to, to > 0 ? to - 1 : -1, to < count - 1 ? to + 1 : -1);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                stopDrag();
                break;
        }
        return true;
    }

    private boolean startDrag(int x, int y) {
        int position = pointToPosition(x, y);
        if (position == INVALID_POSITION) {
            return false;
        }
        // pointToPosition returns an adapter position, while child indexes count from the first
        // visible row.
        View row = getChildAt(position - getFirstVisiblePosition());
        View handle = row.findViewById(R.id.drag_handle);
        if (handle == null || !handle.isShown() || row.getWidth() == 0 || row.getHeight() == 0) {
            return false;
        }
        Rect handleRect = new Rect();
        handle.getDrawingRect(handleRect);
        ((ViewGroup) row).offsetDescendantRectToMyCoords(handle, handleRect);
        // The handle's bounds go from handle to row to list coordinates so they compare with the
        // touch point.
        handleRect.offset(row.getLeft(), row.getTop());
        if (!handleRect.contains(x, y)) {
            return false;
        }
        dragImage = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
        row.draw(new Canvas(dragImage));
        dragFrom = position;
        draggedRow = row;
        dragOffsetY = y - row.getTop();
        dragY = y;
        row.setVisibility(INVISIBLE);
        invalidate();
        return true;
    }

    private void stopDrag() {
        if (draggedRow != null) {
            draggedRow.setVisibility(VISIBLE);
        }
        draggedRow = null;
        dragImage = null;
        dragFrom = INVALID_POSITION;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (dragImage != null) {
            // Touching 30 px below a row's top and moving the finger to y 200 draws the copy's top
            // at 170.
            canvas.drawBitmap(dragImage, 0, dragY - dragOffsetY, dragPaint);
        }
    }
}
