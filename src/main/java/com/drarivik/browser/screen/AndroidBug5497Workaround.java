/*
 * Reports soft-keyboard changes by registering a global layout listener on the first child of the
 * activity's content frame, so it must be built after the content view is set. Each layout pass
 * compares the visible frame height with the root view height. The listener is called only when
 * either height changed since the last pass.
 */
package com.drarivik.browser.screen;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * Android Bug 5497 Work around.
 * <p>
 * Watches the visible height of the activity's content view and reports soft keyboard changes.
 */
public class AndroidBug5497Workaround
        implements ViewTreeObserver.OnGlobalLayoutListener {

    private View contentView;
    /**
     * Both start at 0, so the first layout pass always reports.
     */
    private int lastVisibleHeight;
    private int lastRootHeight;
    private IKeyboardChanged keyboardListener;

    public interface IKeyboardChanged {

        void onKeyboardChanged(boolean shown, int allHeight);
    }

    public AndroidBug5497Workaround(Activity activity, IKeyboardChanged listener) {
        FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
        contentView = content.getChildAt(0);
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        keyboardListener = listener;
    }

    private void checkKeyboard() {
        int visibleHeight = computeVisibleHeight();
        int rootHeight = contentView.getRootView().getHeight();
        boolean shown;
        if (visibleHeight == lastVisibleHeight && rootHeight == lastRootHeight) {
            return;
        }
        int rootHeightChanged = rootHeight - visibleHeight;
        // A gap above a quarter of the root counts as a keyboard: root 2000 and visible 1200 give
        // 800 > 500, reported as shown with height 1200; visible 1950 gives 50, reported as hidden
        // with the full 2000.
        if (rootHeightChanged > rootHeight / 4) {
            shown = true;
            if (keyboardListener != null) {
                keyboardListener.onKeyboardChanged(shown, rootHeight - rootHeightChanged);
            }
        } else if (Math.abs(rootHeightChanged) > rootHeight / 4) {
            // Reached only when the visible frame is taller than the root by more than a quarter;
            // reported as hidden with the visible height.
            shown = false;
            if (keyboardListener != null) {
                keyboardListener.onKeyboardChanged(shown, rootHeight - rootHeightChanged);
            }
        } else {
            shown = false;
            if (keyboardListener != null) {
                keyboardListener.onKeyboardChanged(shown, rootHeight);
            }
        }
        lastVisibleHeight = visibleHeight;
        lastRootHeight = rootHeight;
    }

    private int computeVisibleHeight() {
        Rect r = new Rect();
        contentView.getWindowVisibleDisplayFrame(r);
        return (r.bottom - r.top);
    }

    @Override
    public void onGlobalLayout() {
        checkKeyboard();
    }
}
