/*
 * Grid view that measures itself tall enough to show every item without scrolling, so it can sit
 * inside a scrolling parent. It also hides the soft keyboard when a touch gesture starts on it.
 * Each constructor calls init to fetch the input method service before any touch arrives.
 */
package com.drarivik.browser.home.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.GridView;

/**
 * @see android.widget.GridView
 */
public class NoScrollGridView extends GridView {
    private InputMethodManager mImm = null;

    private static final int MAX_COLUMNS = 1;
    private static final int VERTICAL_SPACE = 1;

    public NoScrollGridView(Context context) {
        super(context);
        init();
    }

    public NoScrollGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public NoScrollGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Ceiling division of items over columns. For example, 7 items in 3 columns give 7/3+1 = 3
     * rows, and a zero or negative argument gives 0.
     */
    public static int getRows(int cols, int itemCount) {
        if (cols <= 0 || itemCount <= 0) {
            return 0;
        }
        return itemCount % cols != 0 ? itemCount / cols + 1 : itemCount / cols;
    }

    private void init() {
        mImm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean ret = super.onInterceptTouchEvent(ev);
        // Only the first touch of a gesture hides the keyboard. The superclass result is returned
        // unchanged, so scrolling and item clicks still work.
        if (mImm.isActive()) {
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                mImm.hideSoftInputFromWindow(getWindowToken(), 0);
            }
        }
        return ret;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measure with an unspecified height so the grid reports its full content height
        int measuredWidth = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

        super.onMeasure(widthMeasureSpec, measuredWidth);

        int paddingTop = getListPaddingTop();
        int paddingBottom = getListPaddingBottom();
        int verticalFadingEdgeLength = getVerticalFadingEdgeLength();
        int totalVerticalFadingEdge = 2 * verticalFadingEdgeLength;
        // With an unspecified height the superclass measures one row plus list padding and both
        // fading edges, so removing those leaves the height of one row.
        int childHeight = getMeasuredHeight() - (paddingTop + paddingBottom)
                - totalVerticalFadingEdge;

        int itemCount = getCount();
        int rowCount = getRows(MAX_COLUMNS, itemCount);

        // With one column the row count equals the item count. For example, 3 rows of 100 px at
        // density 2 with no padding give 300 - 2 + 2 = 300 px.
        int count = rowCount * childHeight + paddingTop + paddingBottom
                - (int) (VERTICAL_SPACE * getResources().getDisplayMetrics().density) + 2;
        setMeasuredDimension(getMeasuredWidth(), count);
    }
}
