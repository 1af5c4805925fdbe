/*
 * An expandable list with a pinned group header drawn over its top edge. The scroll listener and
 * onLayout both find the group and child of the first visible row and call updateHeader.
 * updateHeader asks the adapter for a header state and then hides the header, shows it fully, or
 * pushes it up and fades it as the next group arrives. onMeasure sizes the header, dispatchDraw
 * paints it after the rows, and the touch methods let a tap on a fully shown header collapse the
 * top group.
 */
package com.drarivik.toolkit.download;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

public class DownloadListView extends ExpandableListView implements
        AbsListView.OnScrollListener {
    /**
     * Not a child of the list: this class measures, lays out and draws it by hand.
     */
    private View headerView;
    private int headerWidth;
    private int headerHeight;
    /**
     * Holds the last state from HeaderAdapter.getHeaderState: 0 hidden, 1 fully shown, 2 pushed
     * up. The touch methods treat the header as tappable only in state 1.
     */
    private int headerState;
    private HeaderAdapter headerAdapter;
    private AdapterView.OnItemLongClickListener childLongClickListener;
    /**
     * Controls whether the header is drawn and whether it takes touches; only updateHeader changes
     * it.
     */
    private boolean headerVisible = false;

    public DownloadListView(Context context) {
        super(context);
        initScrollListener();
    }

    public DownloadListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScrollListener();
    }

    public DownloadListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initScrollListener();
    }

    private void initScrollListener() {
        // The list listens to its own scrolling, so the header is updated on every scroll.
        setOnScrollListener(this);
    }

    /**
     * Adjust the header view position based on a few parameters. Here we are interested in the visibility
     * of the given group and the visibility of its first child (which can be different from 0 if the list
     * is scrolled).
     */
    public void updateHeader(int groupPosition, int childPosition) {
        // Without a header view, an adapter or at least one group, nothing happens, and
        // headerVisible keeps its previous value.
        if (headerView != null && headerAdapter != null
                && ((ExpandableListAdapter) headerAdapter).getGroupCount() != 0) {
            headerState = headerAdapter.getHeaderState(groupPosition, childPosition);
            switch (headerState) {
                case 0:
                    // header hidden
                    headerVisible = false;
                    break;

                case 1:
                    // header fully shown at the top
                    headerAdapter.configureHeader(headerView, groupPosition,
                            childPosition, 255);
                    // Measured within the AT_MOST limits recorded in onMeasure, then laid out
                    // flush with the top edge.
                    headerView.measure(MeasureSpec.makeMeasureSpec(headerWidth,
                            MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(headerHeight,
                            MeasureSpec.AT_MOST));
                    headerView.layout(0, 0, headerWidth, headerHeight);
                    headerVisible = true;
                    break;

                case 2:
                    // header pushed up by the next group
                    View firstView = getChildAt(0);
                    // If no row is on screen, the new state is stored but headerVisible is left as
                    // it was.
                    if (firstView != null) {
                        int bottom = firstView.getBottom();
                        int viewHeight = headerView.getHeight();
                        int y;
                        int alpha;
                        // When the first row's bottom is above the header's height, the header
                        // moves up by the difference and fades in proportion. For example, a
                        // height of 60 and a bottom of 45 give y = -15 and alpha = 255 * 45 / 60 =
                        // 191; at a bottom of 0, alpha reaches 0.
                        if (bottom < viewHeight) {
                            y = (bottom - viewHeight);
                            alpha = 255 * (viewHeight + y) / viewHeight;
                        } else {
                            y = 0;
                            alpha = 255;
                        }
                        headerAdapter.configureHeader(headerView, groupPosition,
                                childPosition, alpha);
                        // The header is laid out again only when its offset has changed, which
                        // avoids a measure pass on scroll frames where it has not moved.
                        if (headerView.getTop() != y) {
                            headerView.measure(MeasureSpec.makeMeasureSpec(headerWidth,
                                    MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(headerHeight,
                                    MeasureSpec.AT_MOST));
                            headerView.layout(0, y, headerWidth, headerHeight + y);
                        }
                        headerVisible = true;
                    }
                    break;
            }
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Drawing the header after the rows puts it on top of them.
        super.dispatchDraw(canvas);
        if (headerVisible) {
            drawChild(canvas, headerView, getDrawingTime());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        // A down event inside a fully shown header is intercepted, so the gesture goes to this
        // list's onTouchEvent. Outside the header, or in state 2, normal interception applies.
        if (ev.getAction() == MotionEvent.ACTION_DOWN && headerVisible) {
            Rect rect = new Rect();
            headerView.getDrawingRect(rect);
            if (!rect.contains((int) ev.getX(), (int) ev.getY())
                    || 1 != headerState) {
                return super.onInterceptTouchEvent(ev);
            }
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // Get the group and child indices of the first visible item.
        long pos = getExpandableListPosition(getFirstVisiblePosition());
        int groupPosition = ExpandableListView.getPackedPositionGroup(pos);
        int childPosition = ExpandableListView.getPackedPositionChild(pos);

        if (headerAdapter != null && headerView != null) {
            headerAdapter.getHeaderState(groupPosition, childPosition);

            headerView.layout(0, 0, headerWidth, headerHeight);
        }

        updateHeader(groupPosition, childPosition);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (headerView != null) {
            // Measured with the list's own specs; these sizes limit the header in updateHeader and
            // onLayout.
            measureChild(headerView, widthMeasureSpec, heightMeasureSpec);
            headerWidth = headerView.getMeasuredWidth();
            headerHeight = headerView.getMeasuredHeight();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        long pos = getExpandableListPosition(firstVisibleItem);
        int groupPosition = ExpandableListView.getPackedPositionGroup(pos);
        int childPosition = ExpandableListView.getPackedPositionChild(pos);

        updateHeader(groupPosition, childPosition);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (headerVisible) {
            Rect rect = new Rect();
            headerView.getDrawingRect(rect);
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Consuming the down event keeps the gesture away from the rows under the
                    // header.
                    if (rect.contains((int) ev.getX(), (int) ev.getY())) {
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // On an up event inside a fully shown header, the group at the first visible
                    // row is collapsed if it is expanded, and the event is consumed in both cases.
                    long pos = getExpandableListPosition(getFirstVisiblePosition());
                    int groupPosition = ExpandableListView.getPackedPositionGroup(pos);
                    if (rect.contains((int) ev.getX(), (int) ev.getY())
                            && 1 == headerState) {
                        if (isGroupExpanded(groupPosition)) {
                            collapseGroup(groupPosition);
                        }
                        return true;
                    }
                    break;
            }
        }
        return super.onTouchEvent(ev);
    }

    public void setAdapter(BaseExpandableListAdapter adapter) {
        super.setAdapter(adapter);
        // The cast throws ClassCastException if the adapter does not also implement HeaderAdapter.
        headerAdapter = (HeaderAdapter) adapter;
    }

    public void setChildLongClickListener(AdapterView.OnItemLongClickListener listener) {
        this.childLongClickListener = listener;
    }

    public void setHeaderView(View view) {
        headerView = view;

        if (headerView != null) {
            // Sets the fading edge to zero length while a header is set; requestLayout then
            // measures and places the new header.
            setFadingEdgeLength(0);
        }
        requestLayout();
    }

    /**
     * Implemented by the list's adapter. getHeaderState returns 0, 1 or 2 for a group and child,
     * and configureHeader fills the header for that group using the given alpha, from 0 to 255.
     */
    public interface HeaderAdapter {
        void configureHeader(View header, int groupPosition, int childPosition,
                             int alpha);

        int getHeaderState(int groupPosition, int childPosition);
    }

}
