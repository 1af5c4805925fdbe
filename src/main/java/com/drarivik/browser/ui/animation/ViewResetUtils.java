/*
 * Restores a view's alpha, scale, translation and rotation to their defaults and centers its
 * pivot, so an animated view can be reused from a neutral state.
 */
package com.drarivik.browser.ui.animation;

import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.animation.Interpolator;

public final class ViewResetUtils {

    public static void resetViewState(View view) {
        ViewCompat.setAlpha(view, 1.0F);
        ViewCompat.setScaleY(view, 1.0F);
        ViewCompat.setScaleX(view, 1.0F);
        ViewCompat.setTranslationY(view, 0.0F);
        ViewCompat.setTranslationX(view, 0.0F);
        ViewCompat.setRotation(view, 0.0F);
        ViewCompat.setRotationY(view, 0.0F);
        ViewCompat.setRotationX(view, 0.0F);
        // The pivot is the center of the measured size, using integer division (e.g. width 101
        // gives 50). It is 0 for a view that has not been measured.
        ViewCompat.setPivotY(view, view.getMeasuredHeight() / 2);
        ViewCompat.setPivotX(view, view.getMeasuredWidth() / 2);
        // Clears the interpolator and start delay on the view's property animator, so later
        // animate() calls do not inherit them.
        ViewCompat.animate(view).setInterpolator((Interpolator) null).setStartDelay(0L);
    }

}
