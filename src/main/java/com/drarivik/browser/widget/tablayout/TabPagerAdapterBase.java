package com.drarivik.browser.widget.tablayout;

import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Pager adapter over a TabPagerBuilder: each page is its layout, inflated when the pager asks for
 * it and removed when the pager drops it.
 */
public class TabPagerAdapterBase extends PagerAdapter {

    private final TabPagerBuilder builder;
    private final SparseArray<View> pages = new SparseArray<View>();

    public TabPagerAdapterBase(TabPagerBuilder builder) {
        this.builder = builder;
    }

    @Override
    public int getCount() {
        return builder.getCount();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return builder.getTitle(position);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = LayoutInflater.from(builder.getContext()).inflate(builder.getLayout(position), container, false);
        container.addView(view);
        pages.put(position, view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
        pages.remove(position);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /** The page at this position while the pager holds it, else null. */
    public View getPageView(int position) {
        return pages.get(position);
    }
}
