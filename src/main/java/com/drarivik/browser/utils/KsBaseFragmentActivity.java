package com.drarivik.browser.utils;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.View;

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
        int[] ids = getContentLayoutIds();
        if (ids == null) {
            return;
        }
        for (int id : ids) {
            View view = findViewById(id);
            if (view != null) {
                view.setFitsSystemWindows(true);
            }
        }
    }

    public Context getActivityContext() {
        return this;
    }
}
