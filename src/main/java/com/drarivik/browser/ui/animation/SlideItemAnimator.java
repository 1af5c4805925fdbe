/*
 * Item animator that slides RecyclerView rows horizontally. Removal slides a row out to one
 * root-view width on the right, and addition slides a row back to zero offset. Durations,
 * per-holder delays, end listeners and the interpolator field come from BaseItemAnimator.
 */
package com.drarivik.browser.ui.animation;

import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.animation.Interpolator;

public class SlideItemAnimator extends BaseItemAnimator {

    public SlideItemAnimator() {
        super();
    }

    /**
     * Java implicitly calls the no-argument superclass constructor before this custom interpolator
     * is stored.
     */
    public SlideItemAnimator(Interpolator interpolator) {
        this.interpolator = interpolator;
    }

    @Override
    protected void prepareRemove(RecyclerView.ViewHolder holder) {
        // Places the row one root-view width to the right, e.g. 1080 px on a 1080 px wide root.
        ViewCompat.setTranslationX(holder.itemView, (float) holder.itemView.getRootView().getWidth());
    }

    @Override
    protected void animateRemoveSlide(RecyclerView.ViewHolder holder) {
        // Slides to x equal to the root width, so the row leaves the right edge. SlideOutListener
        // receives the holder when the slide finishes.
        ViewCompat.animate(holder.itemView)
                .translationX((float) holder.itemView.getRootView().getWidth())
                .setDuration(getRemoveDuration())
                .setInterpolator(interpolator)
                .setListener(new SlideOutListener(holder))
                .setStartDelay(getRemoveDelay(holder))
                .start();
    }

    @Override
    protected void animateAddSlide(RecyclerView.ViewHolder holder) {
        // Slides back to the row's laid-out x of 0, after the per-holder add delay.
        ViewCompat.animate(holder.itemView)
                .translationX(0.0F)
                .setDuration(getAddDuration())
                .setInterpolator(interpolator)
                .setListener(new SlideInListener(holder))
                .setStartDelay(getAddDelay(holder))
                .start();

    }

}
