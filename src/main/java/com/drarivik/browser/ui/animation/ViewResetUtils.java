package com.drarivik.browser.ui.animation;

import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.animation.Interpolator;

public final class ViewResetUtils {

    public static void resetViewState(View view) {
        ViewCompat.c(view, 1.0F);
        ViewCompat.h(view, 1.0F);
        ViewCompat.g(view, 1.0F);
        ViewCompat.b(view, 0.0F);
        ViewCompat.a(view, 0.0F);
        ViewCompat.d(view, 0.0F);
        ViewCompat.f(view, 0.0F);
        ViewCompat.e(view, 0.0F);
        // Halving uses integer division, so a measured height of 101 gives 50. An unmeasured view
        // gives 0 for both values.
        ViewCompat.j(view, view.getMeasuredHeight() / 2);
        ViewCompat.i(view, view.getMeasuredWidth() / 2);
        ViewCompat.o(view).a((Interpolator) null).b(0L);
    }

}
