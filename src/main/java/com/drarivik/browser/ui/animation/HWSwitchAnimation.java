/*
 * Runs the sliding transitions shown when the browser switches tabs or closes one. Two cover views
 * display either a page snapshot bitmap or a night-mode-aware background colour. Each start method
 * prepares the covers, builds 300 ms ObjectAnimators on translationX or translationY and marks the
 * delegate as switching. When the last animator ends, it hides the covers, recycles their bitmaps
 * and clears the switching flag. The delegate supplies the main container, an optional overlay
 * view and an ad panel, and receives visibility and offset updates. The horizontal and slide
 * switches cancel any running animator first, so a new switch cuts off the previous one.
 */
package com.drarivik.browser.ui.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.armorfly.premium.R;
import com.drarivik.browser.KApplication;
import com.drarivik.browser.WebTab;
import com.drarivik.browser.ad.AdWebViewHandler;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.browser.screen.BrowserActivity;
import com.drarivik.browser.screen.FullScreenStatus;
import com.drarivik.browser.style.BaseStyle;
import com.drarivik.browser.utils.AppRuntimeUtils;

import org.chromium.base.ApiCompatibilityUtils;

public class HWSwitchAnimation {

    /**
     * Cover shown by the vertical switch and, when a tab is closed, by the overlay vertical
     * transition.
     */
    private View primaryView;
    /**
     * Cover used by the overlay vertical, slide and vertical-enter transitions.
     */
    private View secondaryView;
    private Resources resources;
    private Delegate delegate;
    private Context context;

    /**
     * Kept as fields so cancelAnimations can stop them; each start method overwrites the ones it
     * uses.
     */
    private Animator mainSlideAnimator;
    private Animator overlaySlideAnimator;

    private Animator mainEnterAnimator;
    private Animator overlayEnterAnimator;
    private Animator verticalExitAnimator;
    private Animator verticalEnterAnimator;

    public interface Delegate {
        public ViewGroup getMainContainer();
        public View getOverlayView();

        public void setSwitching(boolean value);
        public void setVisibilityState(int value);
        public void setOffsetY(float value);
        public void setOffsetX(float value);

        public AdWebViewHandler getAdPanel();
    }

    /**
     * verticalCover becomes the primary cover and overlayBackground the secondary; the context's
     * resources are kept for building bitmap drawables.
     */
    public HWSwitchAnimation(View verticalCover, View overlayBackground, Delegate delegate, Context context) {
        this.primaryView = verticalCover;
        this.secondaryView = overlayBackground;
        this.delegate = delegate;
        resources = context.getResources();
        this.context = context;
    }

    /**
     * Night mode passes a different flag value to BaseStyle.getResource; the returned colour fills
     * a cover whenever no snapshot is given.
     */
    private int resolveBackgroundColor(Context context) {
        int flags = PrefSettingsModel.getInstance().isNightMode() ? 256 : 0;
        return context.getResources().getColor(BaseStyle.getResource(flags, 1));
    }

    /**
     * Moves the view one full width to the left, from 0 to -width. Like every factory below, it
     * reads the size when called, so a view not yet laid out has size 0 and does not move.
     */
    private Animator createSlideLeftAnimator(View v) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(v, "translationX", 0, -v.getWidth());
        animator.setDuration(300);
        return animator;
    }

    /**
     * Sizes the cover to match its parent with margins: none in full-screen mode. Otherwise the
     * top margin comes from one of two dimension resources, chosen by
     * AppRuntimeUtils.hasEnoughTrendingSearches(), and the bottom margin from the toolbar height.
     * The bitmap is then set as the background. The view's parent must be a FrameLayout for these
     * layout params to apply.
     */
    private void setBitmapBackground(View v, Bitmap bmp) {
        FullScreenStatus status = new FullScreenStatus(BrowserActivity.getInstance().getMainController());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        if (status.isFullScreenEnabled()) {
            params.setMargins(0, 0, 0, 0);
        } else {
            int topMargin = AppRuntimeUtils.hasEnoughTrendingSearches()
                            ? R.dimen.address_plus_trend_height : R.dimen.address_height;
            int top = KApplication.getInstance().getResources().getDimensionPixelSize(topMargin);
            int bottomMargin = R.dimen.homepage_toolbar_height;
            int bottom = KApplication.getInstance().getResources().getDimensionPixelSize(bottomMargin);
            params.setMargins(0, top, 0, bottom);
        }
        v.setLayoutParams(params);
        ApiCompatibilityUtils.setBackgroundForView(v, new BitmapDrawable(resources, bmp));
    }

    private Animator createSlideInFromRight(View v) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(v, "translationX", v.getWidth(), 0);
        animator.setDuration(300);
        return animator;
    }

    private Animator createSlideInFromLeft(View v) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(v, "translationX", -v.getWidth(), 0);
        animator.setDuration(300);
        return animator;
    }

    private Animator createSlideOutToRight(View v) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(v, "translationX", 0, v.getWidth());
        animator.setDuration(300);
        return animator;
    }

    private Animator createSlideInFromBottom(View v) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(v, "translationY", v.getHeight(), 0);
        animator.setDuration(300);
        return animator;
    }

    private Animator createSlideOutToBottom(View v) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(v, "translationY", 0, v.getHeight());
        animator.setDuration(300);
        return animator;
    }

    /**
     * Clears the background before recycling, so the view never draws a recycled bitmap; colour
     * backgrounds are simply detached.
     */
    private void releaseBackground(View v) {
        Drawable drawable = v.getBackground();
        ApiCompatibilityUtils.setBackgroundForView(v, null);
        if (drawable instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            if (bitmap != null)
                bitmap.recycle();
        }
    }

    /**
     * Animator.cancel() also delivers onAnimationEnd, so cancelling runs each animator's cleanup
     * listener. That hides the covers and clears the switching flag before a new switch starts.
     */
    public void cancelAnimations() {
        if (mainEnterAnimator != null && mainEnterAnimator.isRunning()) {
            mainEnterAnimator.cancel();
        }
        if (mainSlideAnimator != null && mainSlideAnimator.isRunning()) {
            mainSlideAnimator.cancel();
        }
        if (overlaySlideAnimator != null && overlaySlideAnimator.isRunning()) {
            overlaySlideAnimator.cancel();
        }
        if (overlayEnterAnimator != null && overlayEnterAnimator.isRunning()) {
            overlayEnterAnimator.cancel();
        }
        if (verticalExitAnimator != null && verticalExitAnimator.isRunning()) {
            verticalExitAnimator.cancel();
        }
        if (verticalEnterAnimator != null && verticalEnterAnimator.isRunning()) {
            verticalEnterAnimator.cancel();
        }
    }

    /**
     * Shows the primary cover at zero translation, holding the given bitmap or, when null, the
     * background colour, and resets the delegate offsets. It then slides the overlay view up from
     * one height below into place; when it lands, the cover is hidden and its bitmap recycled.
     */
    public void startVerticalSwitch(Bitmap top) {
        primaryView.setVisibility(View.VISIBLE);
        primaryView.setTranslationX(0);
        primaryView.setTranslationY(0);
        if (top == null)
            primaryView.setBackgroundColor(resolveBackgroundColor(context));
        else
            setBitmapBackground(primaryView, top);
        delegate.setOffsetX(0);
        delegate.setOffsetY(0);
        // getOverlayView() must be non-null here, unlike in the horizontal and slide switches,
        // which check it.
        verticalExitAnimator = createSlideInFromBottom(delegate.getOverlayView());
        verticalExitAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                primaryView.setVisibility(View.INVISIBLE);
                releaseBackground(primaryView);
                delegate.setSwitching(false);
            }
        });
        verticalExitAnimator.start();
        delegate.setSwitching(true);
    }

    /**
     * Slides the main container in from the right for a normal tab, or from the left when the
     * appearing tab is the last home page. The overlay, if present, slides out toward the opposite
     * side.
     */
    public void startHorizontalSwitch(final WebTab appeared) {
        cancelAnimations();
        delegate.setVisibilityState(View.VISIBLE);
        if (!appeared.isLastHomePage()) {
            mainEnterAnimator = createSlideInFromRight(delegate.getMainContainer());
        } else {
            mainEnterAnimator = createSlideInFromLeft(delegate.getMainContainer());
        }
        View overlay = delegate.getOverlayView();
        overlayEnterAnimator = null;
        if (overlay != null) {
            if (!appeared.isLastHomePage()) {
                overlayEnterAnimator = createSlideLeftAnimator(overlay);
            } else {
                overlayEnterAnimator = createSlideOutToRight(overlay);
            }
        }
        // Both animators last 300 ms, so the end listener goes on the overlay animator when there
        // is one and on the main one otherwise; cleanup runs once either way.
        Animator endAnimator = overlayEnterAnimator != null ? overlayEnterAnimator : mainEnterAnimator;
        endAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // On API 16 only, the web view is scrolled one pixel down and back. That changes
                // its scroll position twice, which invalidates it, and leaves the final position
                // unchanged.
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN) {
                    View v = appeared.getCurrentWebView().getWebView();
                    int x = v.getScrollX();
                    int y = v.getScrollY();
                    v.scrollTo(x, y + 1);
                    v.scrollTo(x, y);
                }
                delegate.setVisibilityState(View.INVISIBLE);
                delegate.setSwitching(false);
            }
        });
        if (overlayEnterAnimator != null) {
            overlayEnterAnimator.start();
        }
        mainEnterAnimator.start();
        delegate.setSwitching(true);
    }

    /**
     * When closeTab is true, the primary cover first shows the given snapshot or the colour. In
     * both cases the secondary cover, filled with the background colour, slides up from below. At
     * the end the covers are hidden, the main container's translation is reset to 0 and the ad
     * panel's scroll view is shown again.
     */
    public void startOverlayVertical(WebTab tab, Bitmap top, final boolean closeTab) {
        if (closeTab) {
            primaryView.setVisibility(View.VISIBLE);
            primaryView.setTranslationX(0);
            primaryView.setTranslationY(0);
            if (top != null) {
                setBitmapBackground(primaryView, top);
            } else {
                primaryView.setBackgroundColor(resolveBackgroundColor(context));
            }
        }
        secondaryView.setVisibility(View.VISIBLE);
        secondaryView.setTranslationX(0);
        secondaryView.setTranslationY(0);
        secondaryView.setBackgroundColor(resolveBackgroundColor(context));

        verticalEnterAnimator = createSlideInFromBottom(secondaryView);
        verticalEnterAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // With closeTab the primary cover is dismissed; without it, the delegate is told
                // to hide instead.
                if (closeTab) {
                    primaryView.setVisibility(View.INVISIBLE);
                    releaseBackground(primaryView);
                } else {
                    delegate.setVisibilityState(View.INVISIBLE);
                }
                secondaryView.setVisibility(View.INVISIBLE);
                releaseBackground(secondaryView);
                ViewGroup main = delegate.getMainContainer();
                main.setTranslationX(0);
                main.setTranslationY(0);
                delegate.getAdPanel().setScrollViewVisibility(View.VISIBLE);
                delegate.setSwitching(false);
            }
        });
        verticalEnterAnimator.start();
        delegate.setSwitching(true);
    }

    /**
     * Hides the ad panel's scroll view and puts a snapshot of the appearing tab's current web view
     * on the secondary cover, or the background colour if capture returns null. It then slides
     * that cover out to the right or left according to slideRight, while the overlay, if any,
     * slides in from the opposite side.
     */
    public void startSlideSwitch(final WebTab appeared, boolean slideRight) {
        cancelAnimations();
        delegate.getAdPanel().setScrollViewVisibility(View.INVISIBLE);
        secondaryView.setVisibility(View.VISIBLE);
        Bitmap middle = appeared.getCurrentWebView().captureBitmap((Bitmap.Config) null);
        if (middle != null) {
            setBitmapBackground(secondaryView, middle);
        } else {
            secondaryView.setBackgroundColor(resolveBackgroundColor(context));
        }
        secondaryView.setTranslationX(0);
        secondaryView.setTranslationY(0);
        if (slideRight) {
            mainSlideAnimator = createSlideOutToRight(secondaryView);
        } else {
            mainSlideAnimator = createSlideLeftAnimator(secondaryView);
        }
        delegate.setVisibilityState(View.VISIBLE);
        View overlay = delegate.getOverlayView();
        overlaySlideAnimator = null;
        if (overlay != null) {
            if (slideRight) {
                overlaySlideAnimator = createSlideInFromLeft(overlay);
            } else {
                overlaySlideAnimator = createSlideInFromRight(overlay);
            }
        }
        // Same choice as in startHorizontalSwitch: the listener goes on the overlay animator when
        // present, otherwise on the cover's.
        Animator endAnimator = overlaySlideAnimator != null ? overlaySlideAnimator : mainSlideAnimator;
        endAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // GONE rather than INVISIBLE here, so the cover takes no layout space until the
                // next transition shows it.
                secondaryView.setVisibility(View.GONE);
                releaseBackground(secondaryView);
                delegate.setSwitching(false);
            }
        });
        if (overlaySlideAnimator != null) {
            overlaySlideAnimator.start();
        }
        mainSlideAnimator.start();
        delegate.setSwitching(true);
    }

    /**
     * The secondary cover shows the given bitmap or the background colour, then slides down by its
     * own height out of view. When it finishes it is hidden and its bitmap recycled.
     */
    public void startVerticalEnter(Bitmap bottom) {
        if (bottom != null) {
            setBitmapBackground(secondaryView, bottom);
        } else {
            secondaryView.setBackgroundColor(resolveBackgroundColor(context));
        }
        secondaryView.setTranslationX(0);
        secondaryView.setTranslationY(0);
        secondaryView.setVisibility(View.VISIBLE);
        Animator animator = createSlideOutToBottom(secondaryView);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                secondaryView.setVisibility(View.INVISIBLE);
                releaseBackground(secondaryView);
                delegate.setSwitching(false);
            }
        });
        animator.start();
        delegate.setSwitching(true);
    }

}
