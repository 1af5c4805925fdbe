package com.drarivik.browser.utils;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

/**
 * KsBaseActivity on a FragmentActivity.
 */
public class KsBaseFragmentActivity extends FragmentActivity {

    /**
     * The ids of the views that hold the screen's content.
     */
    public int[] getContentLayoutIds() {
        return new int[0];
    }

    public void initContentLayouts() {
        KsBaseActivity.fitSystemWindows(this, getContentLayoutIds());
    }

    public Context getActivityContext() {
        return this;
    }
}
