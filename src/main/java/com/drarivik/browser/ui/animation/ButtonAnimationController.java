/*
 * Animates a button group in two phases. An expanded call moves the primary and badge views into
 * place relative to the anchor view and shows the secondary view. It then fades the primary in
 * while sliding it up, and scales the badge up. When that ends, playAnimation calls itself in
 * collapsed mode: the primary fades out while sliding down, and scaleView pulses. The secondary
 * view is then hidden and the mode returns to idle. The animating flag and currentMode are shared
 * between calls and the end callback, and they decide whether a new call may start.
 */
package com.drarivik.browser.ui.animation;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import com.drarivik.browser.MainController;
import com.drarivik.browser.utils.ScreenMetrics;

public class ButtonAnimationController {
    private static final String TAG = ButtonAnimationController.class.getSimpleName();
    private final MainController mainController;
    
    /**
     * Vertical slide distance of the primary view, 40 dp converted to pixels.
     */
    private final float travelDistance = ScreenMetrics.dpToPx(40.0f);

    private View primaryView;
    private View secondaryView;
    private View scaleView;
    private View badgeView;
    private View anchorView;

    /**
     * Set by every accepted playAnimation call and cleared only when a collapse phase ends.
     */
    private boolean animating;

    /**
     * Instance constants, compared against the mode argument of playAnimation.
     */
    public final int MODE_IDLE = 0;
    public final int MODE_EXPANDED = 1;
    public final int MODE_COLLAPSED = 2;

    private int currentMode = MODE_IDLE;

    public ButtonAnimationController(MainController mainController) {
        this.mainController = mainController;
        animating = false;
    }

    public void setPrimaryView(View view){
        primaryView = view;
    }

    /**
     * Returns false when a required view is missing, or when the same mode is already animating;
     * otherwise it starts and returns true. The listener receives start and end of the primary
     * view's set for this call only, so for an expanded call its end fires after the expand phase,
     * not after the automatic collapse.
     */
    public boolean playAnimation(final Animation.AnimationListener listener, int mode){

        AnimationSet scaleSet = new AnimationSet(true);
        AnimationSet badgeSet = new AnimationSet(true);

        // Expanded mode also dereferences anchorView and badgeView, so both must be set before
        // such a call.
        if (primaryView == null || secondaryView == null|| scaleView == null){
            return false;
        }

        // A different mode is accepted while animating. This is how the expand end handler's
        // collapsed call gets through, since collapsed (2) differs from expanded (1).
        if (animating && mode == this.currentMode){
            return false;
        }

        animating = true;
        this.currentMode = mode;

        RelativeLayout.LayoutParams layoutParams = null;
        RelativeLayout.LayoutParams badgePara = null;

        if(currentMode == MODE_EXPANDED){
            layoutParams = (RelativeLayout.LayoutParams) primaryView.getLayoutParams();

            // Margins follow the anchor's current size, so the anchor must already be laid out.
            // For an anchor 100x48 px, bottomMargin is 48 plus 3 dp in pixels, and rightMargin is
            // (int) 28.0 = 28.
            layoutParams.bottomMargin = ScreenMetrics.dpToPx(3.0f) + anchorView.getHeight();
            layoutParams.rightMargin = (int)(anchorView.getWidth() * 0.28);
            primaryView.setLayoutParams(layoutParams);

            badgePara = (RelativeLayout.LayoutParams) badgeView.getLayoutParams();
            // For the same 48 px tall anchor, the badge bottom margin is (int) 15.36 = 15.
            badgePara.bottomMargin = (int)(anchorView.getHeight() * 0.32);
            badgePara.rightMargin = (int)(anchorView.getWidth() * 0.28);
            badgeView.setLayoutParams(badgePara);
            secondaryView.setVisibility(View.VISIBLE);

            // The badge grows from 1x to 3x about its center over 1200 ms, twice the primary set's
            // 600 ms. With no fill-after it snaps back to its original size.
            ScaleAnimation badgeScaleAnim = new ScaleAnimation(  1, 3,1, 3,Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
            badgeSet.addAnimation(badgeScaleAnim);
            badgeSet.setDuration(1200);
            badgeSet.setFillAfter(false);

        }else if (currentMode == MODE_COLLAPSED) {

            // scaleView pulses from 1x to 1.4x about its center over 600 ms, matching the primary
            // fade. It snaps back afterwards.
            ScaleAnimation scaleAnim = new ScaleAnimation(1, 1.4F, 1, 1.4F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
            scaleSet.addAnimation(scaleAnim);
            scaleSet.setDuration(600);
            scaleSet.setFillAfter(false);
        }

        AnimationSet aSet = new AnimationSet(true);

        AlphaAnimation alpha;

        // Only expanded fades in, from 0.1 to 1; any other mode fades out from 1 to 0.1.
        if (currentMode == MODE_EXPANDED) {
            alpha = new AlphaAnimation(0.1f, 1.0f);
        } else {
            alpha = new AlphaAnimation(1.0f, 0.1f);
        }

        TranslateAnimation transAnim;

        // The arguments are fromX, toX, fromY, toY. Expanded rises from travelDistance below into
        // place; other modes sink by travelDistance.
        if (currentMode == MODE_EXPANDED) {
            transAnim = new TranslateAnimation(0,0,travelDistance,0);
        }else {
            transAnim = new TranslateAnimation(0,0,0,travelDistance);
        }
        aSet.addAnimation(alpha);
        aSet.addAnimation(transAnim);
        aSet.setDuration(600);
        // Fill-after keeps the final alpha and offset, so after a collapse the primary stays faded
        // and lowered until the next expand animation replaces this one.
        aSet.setFillAfter(true);

        aSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if (listener != null){
                    listener.onAnimationStart(animation);
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // currentMode is read when the animation ends, not captured when it started.
                if (currentMode == MODE_EXPANDED){
                    playAnimation(null, MODE_COLLAPSED);
                }else {
                    if (currentMode == MODE_COLLAPSED){
                        // Only the collapse phase hides the secondary view and clears animating,
                        // which allows the next expand.
                        secondaryView.setVisibility(View.INVISIBLE);
                        currentMode = MODE_IDLE;
                        animating = false;
                    }
                }
                if (listener != null){
                    listener.onAnimationEnd(animation);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // Exactly one accessory animation runs, chosen by mode: scaleView when collapsing, the
        // badge when expanding.
        if (currentMode == MODE_COLLAPSED) {
            scaleView.startAnimation(scaleSet);
        } else {
            if (currentMode == MODE_EXPANDED) {
                 badgeView.startAnimation(badgeSet);
            }
        }

        primaryView.startAnimation(aSet);
        return true;

    }
    public void setSecondaryView(View view){
        secondaryView = view;
    }

    public void setScaleView(View view){
        scaleView = view;
    }
    public void setAnchorView(View view){
        anchorView = view;
    }
    public void setBadgeView(View view){
        badgeView = view;
    }
}
