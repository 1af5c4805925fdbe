package com.drarivik.browser.ui.animation;

import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.animation.Interpolator;

/**
 * Removal moves an item by the root view's width, read on each call, and addition returns it to 0.
 * Both directions use the same interpolator and per-holder delays.
 */
public class SlideItemAnimator extends BaseItemAnimator {

    public SlideItemAnimator() {
        super();
    }

    /**
     * Without this constructor, the interpolator is whatever the base class sets.
     */
    public SlideItemAnimator(Interpolator interpolator) {
        this.interpolator = interpolator;
    }

    @Override
    protected void prepareRemove(RecyclerView.l holder) {
        ViewCompat.a(holder.a, (float) holder.a.getRootView().getWidth());
    }

    @Override
    protected void animateRemoveSlide(RecyclerView.l holder) {
        ViewCompat.o(holder.a)
                .b((float) holder.a.getRootView().getWidth())
                .a(g())
                .a(interpolator)
                .a(new SlideOutListener(holder))
                .b(getRemoveDelay(holder))
                .b();
    }

    @Override
    protected void animateAddSlide(RecyclerView.l holder) {
        ViewCompat.o(holder.a)
                .b(0.0F)
                .a(f())
                .a(interpolator)
                .a(new SlideInListener(holder))
                .b(getAddDelay(holder))
                .b();

    }

}
