package com.drarivik.browser.widget.tablayout;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The pages of a tabbed pager, in the order added: each a tab title and the layout of its page.
 * TabPagerBuilder.with(context).add(title, layout)...build().
 */
public class TabPagerBuilder {

    private final Context context;
    private final List<CharSequence> titles = new ArrayList<CharSequence>();
    private final List<Integer> layouts = new ArrayList<Integer>();

    private TabPagerBuilder(Context context) {
        this.context = context;
    }

    public static TabPagerBuilder with(Context context) {
        return new TabPagerBuilder(context);
    }

    public TabPagerBuilder add(CharSequence title, int layoutResId) {
        titles.add(title);
        layouts.add(layoutResId);
        return this;
    }

    public TabPagerBuilder build() {
        return this;
    }

    Context getContext() {
        return context;
    }

    int getCount() {
        return titles.size();
    }

    CharSequence getTitle(int position) {
        return titles.get(position);
    }

    int getLayout(int position) {
        return layouts.get(position);
    }
}
