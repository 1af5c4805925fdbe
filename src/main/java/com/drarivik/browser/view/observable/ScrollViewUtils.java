package com.drarivik.browser.view.observable;

import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Runs a task once the view has been laid out (at once if it already has a size).
 */
public class ScrollViewUtils {

    public static void runWhenReady(final View view, final Runnable task) {
        if (view.getWidth() > 0 && view.getHeight() > 0) {
            task.run();
            return;
        }
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                task.run();
            }
        });
    }
}
