package com.drarivik.browser.utils;

import android.app.Activity;
import android.view.View;

/**
 * Base of the lock screens: the layouts named by getContentLayoutIds take the system window
 * insets (status bar) as padding once initContentLayouts has run.
 */
public class KsBaseActivity extends Activity {

    /**
     * The ids of the views that hold the screen's content.
     */
    public int[] getContentLayoutIds() {
        return new int[0];
    }

    public void initContentLayouts() {
        fitSystemWindows(this, getContentLayoutIds());
    }

    /** The views of activity with these ids take the system window insets as padding. */
    static void fitSystemWindows(Activity activity, int[] ids) {
        if (ids == null) {
            return;
        }
        for (int id : ids) {
            View view = activity.findViewById(id);
            if (view != null) {
                view.setFitsSystemWindows(true);
            }
        }
    }
}
