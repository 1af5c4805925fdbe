/*
 * Plays appended animations one after another on a single view. start wires every animation except
 * the last so that its end starts the next one, advancing a shared index, and the last animation's
 * end is forwarded to the optional end listener. Playback order is append order.
 */
package com.drarivik.browser.ui.animation;

import android.view.View;
import android.view.animation.Animation;

import java.util.ArrayList;
import java.util.List;

public class AnimationChain {
    /**
     * Position of the animation now playing. start resets it to 0, and each end callback advances
     * it before fetching the next animation.
     */
    private int index;
    private List<Animation> animations = new ArrayList<Animation>();

    private Animation.AnimationListener endListener;

    /**
     * Returns this so calls can be chained, e.g. new
     * AnimationChain().append(a).append(b).start(view).
     */
    public AnimationChain append(Animation animation) {
        animations.add(animation);
        return this;
    }

    public void start(final View view) {
        // With no animations nothing plays and the end listener is never called.
        if (animations.isEmpty()) {
            return;
        }

        index = 0;
        // Each animation starts the next one on the same view when it ends
        for (int i = 0; i < animations.size() - 1; i++) {
            // setAnimationListener keeps only one listener per animation, so any listener set on
            // these animations before start is replaced.
            animations.get(i).setAnimationListener(new SimpleAnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    // With animations a, b, c: a ends and index becomes 1, so b starts; b ends and
                    // index becomes 2, so c starts.
                    Animation nextAnimation = animations.get(++index);
                    view.startAnimation(nextAnimation);
                }
            });
        }

        animations.get(animations.size() - 1).setAnimationListener(new SimpleAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // The field is read only when the last animation ends, so the listener can be set
                // after start as long as that end has not happened yet.
                if (endListener != null) endListener.onAnimationEnd(animation);
            }
        });

        view.startAnimation(animations.get(0));
    }

    public void setEndListener(Animation.AnimationListener listener) {
        endListener = listener;
    }

    /**
     * Empty start and repeat callbacks let the chain's listeners override only onAnimationEnd.
     */
    public static abstract class SimpleAnimationListener implements Animation.AnimationListener {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    }
}
