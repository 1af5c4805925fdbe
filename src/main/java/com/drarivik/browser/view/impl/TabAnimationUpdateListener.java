/*
 * Interpolates linearly between start and end values to move the tab header and fade both the
 * suggestion list and the tab pane.
 */
package com.drarivik.browser.view.impl;

import android.animation.ValueAnimator;

class TabAnimationUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    SmartAddressBarPopup owner;
    float startTranslation;
    float endTranslation;
    float startAlpha;
    float endAlpha;

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // Fraction f from the animator; for example, alpha 0 to 1 at f 0.5 gives 0.5.
        final float f = (Float) animation.getAnimatedValue();
        owner.tabHeader.setTranslationY(startTranslation
                + (endTranslation - startTranslation) * f);
        owner.suggestionListView.setAlpha(startAlpha
                + (endAlpha - startAlpha) * f);
        owner.setTabAlpha(startAlpha
                + (endAlpha - startAlpha) * f);
    }
}
