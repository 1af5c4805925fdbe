/*
 * Horizontal tab strip with a sliding underline: a row of equally weighted text tabs sits above a
 * thin row holding one indicator view. setHeader rebuilds both rows from a string array. A tab
 * click finds that tab's index in the row and passes it to setCurrentTab. setCurrentTab marks the
 * chosen tab as selected, slides the indicator and notifies the OnTabIndexChangedListener.
 * currentTab holds the selection; it survives rebuilds and is applied to the indicator again on
 * every layout pass.
 */
package com.drarivik.browser.view.impl;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.armorfly.premium.R;
import com.drarivik.browser.utils.ScreenMetrics;

public class KTabHeader extends LinearLayout {

    private static final LayoutParams fullWidthParams = new LayoutParams(
            LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    private View indicatorView;
    private LinearLayout tabContainer;
    private String[] headers;
    private int securityResult;
    private boolean isPrivate;
    private boolean isNightMode;
    private int currentTab = 0;
    private Context context;
    private LinearLayout indicatorContainer;
    private OnTabIndexChangedListener tabListener;
    private View.OnClickListener tabClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // indexOfChild returns -1 for a view outside the row, and setCurrentTab's range check
            // ignores that value.
            int index = tabContainer.indexOfChild(v);
            setCurrentTab(index);
        }
    };

    public KTabHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The vertical orientation stacks the tab row above the indicator row, and both rows span
        // the full width.
        setOrientation(LinearLayout.VERTICAL);
        this.context = context;
        LinearLayout.LayoutParams tabLp = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, ScreenMetrics.dpToPx(41));
        tabLp.gravity = Gravity.CENTER_VERTICAL;
        tabContainer = new LinearLayout(context);
        this.addView(tabContainer, tabLp);

        LinearLayout.LayoutParams indicatorLp = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, ScreenMetrics.dpToPx(2));

        indicatorContainer = new LinearLayout(context);
        addView(indicatorContainer, indicatorLp);
    }

    /**
     * A null or empty array leaves the existing tabs in place. The indicator is one tab wide, the
     * display width divided by the tab count; for example, 1080 px over 3 tabs gives 360 px.
     */
    private void updateTabs() {
        if (headers == null || headers.length == 0) {
            return;
        }

        indicatorContainer.removeAllViews();
        indicatorView = new View(context);

        int width = ScreenMetrics.getDisplayWidth() / headers.length;
        indicatorView.setBackgroundColor(getResources().getColor(R.color.most_visited_indicator_background));
        LinearLayout.LayoutParams indicatorLp = new LinearLayout.LayoutParams(width,
                LayoutParams.MATCH_PARENT);
        indicatorContainer.addView(indicatorView, indicatorLp);

        tabContainer.removeAllViews();
        for (int i = 0; i < headers.length; i++) {
            TextView header = new TextView(getContext());
            text.style.font.util.TextStyler.applyStyle(getContext(), header);
            header.setText(headers[i]);
            // A color state list gives one color per view state, so the selected flag set on a tab
            // can change its text color.
            header.setTextColor(getResources().getColorStateList(R.color.kui_address_bar_tab_text_selector_unsafe));
            header.setTextSize(16);
            header.setOnClickListener(tabClickListener);
            header.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams tabWeight = new LinearLayout.LayoutParams(
                    0, LayoutParams.MATCH_PARENT);
            tabWeight.weight = 1;
            tabContainer.addView(header, tabWeight);
        }
        // currentTab is kept across rebuilds, so the new array needs more than currentTab entries
        // for this lookup to find a child.
        tabContainer.getChildAt(currentTab).setSelected(true);
    }

    private void animateIndicator(int index) {
        // slide the indicator under the tab at the given index
        if (indicatorView == null) {
            return;
        }
        // The offset is the indicator's own width times the index; for example, a 360 px indicator
        // at index 2 moves 720 px. onLayout calls this again after each layout, when the measured
        // width is known.
        indicatorView.animate().translationX(indicatorView.getWidth() * index)
                .start();
    }

    public View getIndicatorView() {
        return indicatorView;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilding here recomputes the indicator width from the current display width.
        updateTabs();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        animateIndicator(currentTab);

    }

    public void setCurrentTab(int index) {
        int count = tabContainer.getChildCount();
        // Out-of-range indices and the tab that is already current are ignored, so the listener
        // fires only on a real change.
        if (index >= 0 && index < count && index != currentTab) {
            for (int i = 0; i < count; i++) {
                if (index == i) {
                    tabContainer.getChildAt(i).setSelected(true);
                } else {
                    tabContainer.getChildAt(i).setSelected(false);
                }
            }
            currentTab = index;
            // try to update indicator status
            animateIndicator(index);
            if (tabListener != null) {
                tabListener.onTabChanged(index);
            }
        }

    }

    public void setHeader(String[] headers) {
        this.headers = headers;
        updateTabs();
    }

    /**
     * indicatorView exists only after setHeader has been called with a non-empty array. Each
     * rebuild creates a new indicator without this background.
     */
    public void setIndicatorBg(int resid) {
        indicatorView.setBackgroundResource(resid);
    }

    public void setIndicatorContainerBg(int resid) {
        indicatorContainer.setBackgroundResource(resid);
    }

    public void setIsNightMode(boolean auto) {
        isNightMode = auto;
    }

    public void setIsPrivate(boolean isPrivate) {
        this.isPrivate = isPrivate;

    }

    public void setOnTabIndexChangedListener(OnTabIndexChangedListener l) {
        this.tabListener = l;
    }

    public void setSecurityResult(int securityResult) {
        this.securityResult = securityResult;
    }

    public interface OnTabIndexChangedListener {

        void onTabChanged(int index);
    }

}
