/*
 * Runs an exit sequence across header, icon, panel, item, hint, content and overlay views, all
 * supplied through setters. showWithMessage puts the message in the item's text and shows the
 * overlay. It makes sure the hint view is laid out, then startExitAnimation drives one
 * ValueAnimator from 0 to the summed header, icon and panel heights. Each value update becomes
 * translations of the panel, icon, header and item, a panel alpha, particle emission, and an item
 * fade-in once the value reaches the display height. The running flag blocks overlapping runs
 * until 850 ms after the end, or until a cancel. dismissViews hides the hint and overlay and plays
 * the content view's scale-up animation.
 */
package com.drarivik.browser.ui.animation;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.armorfly.premium.R;
import com.drarivik.browser.MainController;
import com.drarivik.browser.view.ParticleEffectView;
import com.drarivik.browser.utils.ScreenMetrics;

public class ExitAnimationController {
    private static final String TAG = ExitAnimationController.class.getSimpleName();
    private final MainController mainController;

    private View contentView;
    private ImageView iconView;
    private View headerView;
    private View itemView;
    private View panelView;
    private View hintView;
    private View overlayView;

    private ParticleEffectView particleView;

    /**
     * Set by showWithMessage; cleared on cancel, or 850 ms after a normal end.
     */
    private boolean running = false;
    private ValueAnimator progressAnimator;

    public ExitAnimationController(MainController mainController) {
        this.mainController = mainController;
    }

    private void startExitAnimation(final Animator.AnimatorListener listener) {
        // The header height is captured once, so the start offsets and the per-frame offsets share
        // the same value.
        final int headerHeight = headerView.getHeight();
        // The end value is the sum of three heights, e.g. 200 + 300 + 400 = 900 px. That value is
        // reached over 1330 ms, and AccelerateInterpolator(2) makes it grow slowly at first and
        // then quickly.
        progressAnimator = ValueAnimator.ofInt(0, headerView.getHeight() + iconView.getHeight() + panelView.getHeight());
        progressAnimator.setDuration(800 + 530);
        progressAnimator.setInterpolator(new AccelerateInterpolator(2));
        progressAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The item is cleared and hidden so the later fade-in starts from an invisible
                // view.
                itemView.clearAnimation();
                itemView.setVisibility(View.INVISIBLE);
                Animation anim = AnimationUtils.loadAnimation(mainController.getContext(), R.anim.exit_view_scale);
                anim.setFillAfter(true);
                contentView.startAnimation(anim);

                // These starting offsets equal the per-update formulas at value 0. With header
                // 200, icon 300 and panel 400: header -(200 + 165) = -365, panel -(75 + 400) =
                // -475, icon -300.
                headerView.setTranslationY(-(headerHeight + iconView.getHeight() * 11 / 20));
                panelView.setTranslationY(-iconView.getHeight() / 4 - panelView.getHeight());
                iconView.setTranslationY(-iconView.getHeight());
                iconView.setVisibility(View.INVISIBLE);

                hintView.setVisibility(View.VISIBLE);
                // The caller's listener is invoked without a null check in every callback, so it
                // must be non-null.
                listener.onAnimationStart(animation);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                listener.onAnimationRepeat(animation);
            }

            @Override
            public void onAnimationEnd(final Animator animation) {
                // Listeners are removed and the field cleared before the delayed callback. The
                // hint view stays visible until dismissViews hides it.
                progressAnimator.removeAllListeners();
                progressAnimator = null;
                particleView.setScreenShot(null);
                // running stays true for another 850 ms, so a showWithMessage call in that window
                // returns false.
                mainController.getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        running = false;
                        listener.onAnimationEnd(animation);
                    }
                }, 850);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // A cancel clears running and notifies the caller immediately, with no delay.
                progressAnimator.removeAllListeners();
                progressAnimator = null;
                running = false;
                particleView.setScreenShot(null);
                listener.onAnimationCancel(animation);
            }
        });
        progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (Integer) animation.getAnimatedValue();
                // Particles start once the value reaches 20% of the display height, e.g. 400 px on
                // a 2000 px display. The icon is shown, and updateParticles called, only on the
                // first such update, while it is still invisible.
                if (value >= ScreenMetrics.getDisplayHeight() * 0.2) {
                    particleView.emitParticles(iconView.getX(), iconView.getWidth(), panelView.getY(), panelView.getHeight(), 5);
                    if (iconView.getVisibility() == View.INVISIBLE) {
                        iconView.setVisibility(View.VISIBLE);
                        particleView.updateParticles();
                    }
                }
                int height = ScreenMetrics.getDisplayHeight();
                // Reached only if the summed heights reach the display height. From then on, each
                // update loads and starts the item fade animation again.
                if (value >= height) {
                    Animation anim = AnimationUtils.loadAnimation(mainController.getContext(), R.anim.exit_view_alpha);
                    anim.setFillAfter(true);
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            itemView.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {

                        }
                    });
                    itemView.startAnimation(anim);
                }

                // The panel and icon move down by the current value from their start offsets. With
                // icon 300 and panel 400, the panel reaches its laid-out position at value 475.
                panelView.setTranslationY(-iconView.getHeight() / 4 - panelView.getHeight() + value);
                iconView.setTranslationY(-iconView.getHeight() + value);

                // The header follows the value until its offset reaches 0, then stays clamped
                // there. Meanwhile the item sits |translation| px lower than its resting position
                // at half screen height minus its own height. E.g. translation -100 puts the item
                // 100 px below that resting spot.
                int offset = -(headerHeight + iconView.getHeight() * 11 / 20);
                int translation = offset + value;
                if (translation <= 0) {
                    headerView.setTranslationY(translation);
                    itemView.setTranslationY(height / 2 - itemView.getHeight() - translation);
                } else {
                    headerView.setTranslationY(0);
                    itemView.setTranslationY(height / 2 - itemView.getHeight());
                }

                // Fade the panel out over the last quarter of the screen height
                float alpha = 1 - (value - height * 0.75f) / (height * 0.25f + panelView.getHeight());
                // Before the value passes 0.75 of the display height, alpha is above 1 and the
                // panel alpha is left unchanged; below 0 it is clamped to 0. E.g. height 2000,
                // panel 400, value 1950: alpha is 1 - 450/900 = 0.5.
                if (alpha <= 1 && alpha >= 0) {
                    panelView.setAlpha(alpha);
                } else if (alpha < 0) {
                    panelView.setAlpha(0);
                }
            }
        });
        progressAnimator.start();
    }

    /**
     * Each view is null-checked, so this can run before showWithMessage has created any views.
     */
    public void dismissViews() {
        if (hintView != null) {
            hintView.setVisibility(View.GONE);
        }

        if (overlayView != null) {
            overlayView.setVisibility(View.GONE);
        }

        if (contentView != null) {
            Animation anim = AnimationUtils.loadAnimation(mainController.getContext(), R.anim.exit_view_scale_up);
            anim.setFillAfter(true);
            contentView.startAnimation(anim);
        }
    }

    public void setContentView(View contentView) {
        this.contentView = contentView;
    }

    public void setIconView(ImageView iconView) {
        this.iconView = iconView;
    }

    public void setParticleView(ParticleEffectView particleView) {
        this.particleView = particleView;
    }

    /**
     * Returns false while a run is in progress, otherwise true. When hintView is unset,
     * initExitAnimationViews is called, and the hint, item, overlay and other views must be set
     * after it, because they are dereferenced right away.
     */
    public boolean showWithMessage(final Animator.AnimatorListener listener, String message) {
        if (running) {
            return false;
        }
        running = true;

        if (hintView == null) {
            mainController.initExitAnimationViews();
            hintView.setClickable(true);
        }

        itemView.clearAnimation();
        TextView textView = (TextView) itemView.findViewById(R.id.item_text);
        textView.setText(message);

        overlayView.setVisibility(View.VISIBLE);
        // A visible hint view starts the animation at once. Otherwise the hint is shown to force a
        // layout pass so view sizes are known. The first global layout removes its own listener,
        // so it runs once, restores the earlier visibility and then starts.
        final int visibility = hintView.getVisibility();
        if (visibility == View.VISIBLE) {
            startExitAnimation(listener);
        } else {
            // Wait for the hint view to be laid out so its size is known
            hintView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    hintView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    hintView.setVisibility(visibility);
                    startExitAnimation(listener);
                }
            });
            // The listener is registered before this visibility change, so the layout pass the
            // change triggers is observed.
            hintView.setVisibility(View.VISIBLE);
        }
        return true;
    }

    public void setHintView(View hintView) {
        this.hintView = hintView;
    }

    public void setHeaderView(View headerView) {
        this.headerView = headerView;
    }

    public void setItemView(View itemView) {
        this.itemView = itemView;
    }

    public void setPanelView(View panelView) {
        this.panelView = panelView;
    }

    public void setOverlayView(View overlayView) {
        this.overlayView = overlayView;
    }
}
