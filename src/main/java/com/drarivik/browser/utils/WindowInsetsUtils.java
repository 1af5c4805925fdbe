/*
 * Sets fitsSystemWindows on each view group an activity lists, on KitKat and later, when that
 * activity asks to fit the status bar or navigation bar.
 */
package com.drarivik.browser.utils;

import android.app.Activity;
import android.os.Build;
import android.view.ViewGroup;

public class WindowInsetsUtils
{
    public static void fitSystemWindows(TranslucentActivity activity) {
        // The activity must also be an Activity because findViewById is called on it; ids that
        // find no view are skipped.
        if ((activity != null) && (activity instanceof Activity) && (isKitKatOrLater())) {
            int[] viewIds = activity.getFitSystemWindowsViewIds();
            if (viewIds != null) {
                for (Integer viewId : viewIds) {
                    ViewGroup viewGroup = (ViewGroup) ((Activity) activity).findViewById(viewId);
                    if (viewGroup != null) {
                        if ((activity.shouldFitStatusBar()) || (activity.shouldFitNavigationBar())) {
                            viewGroup.setFitsSystemWindows(true);
                        }
                    }
                }
            }
        }

    }

    public static boolean isKitKatOrLater()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }
}
