/*
 * Builds one equal-width text tab per adapter page and keeps their selected state and an underline
 * in step with the pager. setViewPager creates the tabs and registers this view as the pager's
 * page change listener. onPageScrolled stores the left page and its offset for onDraw,
 * onPageSelected moves the selected state, and all three callbacks go on to the listener set with
 * setOnPageChangeListener, which may be set before or after the pager.
 */
package com.drarivik.browser.widget.tablayout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.armorfly.premium.R;

/**
 * Tab strip of a ViewPager: one tab per page with the page's title, the current one selected and
 * underlined. A tap on a tab shows its page; page changes are passed on to the listener set with
 * setOnPageChangeListener.
 */
public class TabLayout extends LinearLayout implements ViewPager.OnPageChangeListener {

    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener pageChangeListener;
    private final Paint indicatorPaint = new Paint();
    private final int indicatorHeight;
    private int position;
    private float offset;

    public TabLayout(Context context) {
        this(context, null);
    }

    public TabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        // ViewGroups skip onDraw by default, so without this the underline would never be drawn.
        setWillNotDraw(false);
        indicatorPaint.setColor(getResources().getColor(R.color.tab_layout_indicator));
        // Underline thickness of 2 dp in pixels, truncated to an int: at density 3 it is 6 px.
        indicatorHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2,
                getResources().getDisplayMetrics());
    }

    public void setViewPager(ViewPager pager) {
        viewPager = pager;
        removeAllViews();
        // The pager needs its adapter before this call, and the tabs reflect the page count and
        // titles only as they are at this moment.
        PagerAdapter adapter = pager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            // The color state list changes with the selected state that selectTab sets.
            tab.setTextColor(getResources().getColorStateList(R.color.tab_layout_text));
            final int page = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(page);
                }
            });
            // Width 0 with weight 1 splits the strip evenly among the tabs.
            addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        pager.addOnPageChangeListener(this);
        position = pager.getCurrentItem();
        offset = 0;
        selectTab(position);
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        pageChangeListener = listener;
    }

    private void selectTab(int selected) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i == selected);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        this.position = position;
        this.offset = positionOffset;
        invalidate();
        if (pageChangeListener != null) {
            pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        selectTab(position);
        if (pageChangeListener != null) {
            pageChangeListener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (pageChangeListener != null) {
            pageChangeListener.onPageScrollStateChanged(state);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        View tab = getChildAt(position);
        // When there is no tab at that index, as with an empty adapter, nothing is drawn.
        if (tab == null) {
            return;
        }
        // The underline slides with the drag: tab 1 at left 100 and 100 px wide, with offset 0.5,
        // gives a rect from 150 to 250, halfway to tab 2.
        float left = tab.getLeft() + offset * tab.getWidth();
        canvas.drawRect(left, getHeight() - indicatorHeight, left + tab.getWidth(), getHeight(), indicatorPaint);
    }
}
