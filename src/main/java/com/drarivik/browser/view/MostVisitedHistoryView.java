/*
 * Hosts a two-tab pager whose pages are inflated from a most-visited layout and a history layout,
 * with a tab strip bound to the pager. No setup runs until onFinishInflate, which reads the event
 * bus from the running browser activity before initViews needs it. Each switch to a different page
 * posts a page-changed event on that bus. The adapter keeps a list of the page views currently
 * instantiated.
 */
package com.drarivik.browser.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.armorfly.premium.R;
import com.drarivik.browser.events.MostVisitedPageChangedEvent;
import com.drarivik.browser.screen.BrowserActivity;
import com.drarivik.browser.widget.tablayout.CustomViewPager;
import com.drarivik.browser.widget.tablayout.TabLayout;
import com.drarivik.browser.widget.tablayout.TabPagerAdapterBase;
import com.drarivik.browser.widget.tablayout.TabPagerBuilder;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class MostVisitedHistoryView extends FrameLayout {

    private CustomViewPager viewPager;
    private TabLayout tabLayout;
    /**
     * Tracks the page views the pager holds now: each is added when instantiated and removed when
     * destroyed.
     */
    private List<View> pageViews = new ArrayList<View>();
    private HistoryPagerAdapter pagerAdapter;
    private EventBus eventBus;

    /**
     * Starts at 0, the first tab, so the initial page never posts an event.
     */
    private int currentPage = 0;

    public MostVisitedHistoryView(Context context) {
        this(context, null);
    }

    public MostVisitedHistoryView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MostVisitedHistoryView(Context context, AttributeSet attrs, int defStyle) {
        // The constructor does no setup, because the child views exist only once inflation
        // finishes.
        super(context, attrs, defStyle);
    }

    /**
     * @method : initViews
     * @description : Init the views
     */
    private void initViews() {
        viewPager = (CustomViewPager) this.findViewById(R.id.most_visit_history_pager);
        tabLayout = (TabLayout) this.findViewById(R.id.most_visit_history_tab);
        TabPagerBuilder tabPagerBuilder =
                TabPagerBuilder.with(getContext()).add(getResources().getString(R.string.most_visit_title), R.layout.most_visited_layout).
                add(getResources().getString(R.string.address_bar_history), R.layout.address_bar_history_layout).build();
        pagerAdapter = new HistoryPagerAdapter(tabPagerBuilder);
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setViewPager(viewPager);
        tabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Reselecting the current page is ignored, so the event fires once per real
                // change: going from 0 to 1 posts, and a repeated 1 does not.
                if ( position != currentPage){
                    currentPage = position;
                    eventBus.post(new MostVisitedPageChangedEvent());
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The bus must be assigned before initViews, because the page listener posts to it.
        this.eventBus = BrowserActivity.getInstance().getMainController().getEventBus();
        initViews();
    }

    private class HistoryPagerAdapter extends TabPagerAdapterBase {
        private HistoryPagerAdapter(TabPagerBuilder builder) {
            super(builder);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The base adapter builds the page from the builder's layout for this position; the
            // page is recorded before it goes back to the pager.
            View pageView = (View)super.instantiateItem(container, position);
            pageViews.add(pageView);
            return pageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only View objects are removed, matching what instantiateItem adds.
            if (object instanceof View) {
                pageViews.remove(object);
            }
            super.destroyItem(container, position, object);
        }
    }
}
