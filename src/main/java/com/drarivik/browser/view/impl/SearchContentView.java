package com.drarivik.browser.view.impl;

import android.content.Context;
import android.util.AttributeSet;

import com.drarivik.browser.ui.widget.HorizenScrollLayout;

/**
 * Content pane of the search page: a horizontally paged layout holding the SearchCategoryView
 * pages (search history).
 */
public class SearchContentView extends HorizenScrollLayout {

    public SearchContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
