/*
 * Plays a lock animation in two stages. slideIn first inflates the lock container from its stub
 * and looks up the views. It drops lockAnimView from 80 dp above to targetY, hides the container
 * when the drop ends, and then pulses the toolbar menu down to 0.7x and back. The caller's
 * listener gets start when the drop starts, and end 150 ms after the shrink finishes, while the
 * 200 ms grow-back is still running.
 */
package com.drarivik.browser.ui.animation;

import android.view.View;
import android.view.ViewStub;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

import com.armorfly.premium.R;
import com.drarivik.browser.MainController;
import com.drarivik.browser.utils.ScreenMetrics;

public class LockAnimationController {
    private static final String TAG = LockAnimationController.class.getSimpleName();

    private final MainController mainController;
    private View lockAnimContainer;
    private View lockAnimView;
    private View toolbarMenu;
    /**
     * Vertical drop target in pixels, computed once by ensureViews.
     */
    private int targetY;

    public LockAnimationController(MainController mainController) {
        this.mainController = mainController;
    }

    /**
     * Lookups run only while any view is still missing. A ViewStub removes itself from the
     * hierarchy when inflated, so a later lookup finds no stub and skips inflation. The toolbar
     * height is read here, at the first call, and is kept in targetY.
     */
    private void ensureViews() {
        if (lockAnimView == null || lockAnimContainer == null || toolbarMenu == null) {
            ViewStub viewStub = (ViewStub) mainController.getRootView().findViewById(R.id.vs_lock_anim_container);
            if (viewStub != null) viewStub.inflate();
            lockAnimContainer = mainController.getRootView().findViewById(R.id.lock_anim_container);
            lockAnimView = mainController.getRootView().findViewById(R.id.lock_anim_view);
            toolbarMenu = mainController.getToolBar().findViewById(R.id.toolbar_menu);
            int screenHeight = lockAnimContainer.getResources().getDisplayMetrics().heightPixels;
            int statusBar = ScreenMetrics.getStatusBarHeight(mainController.getActivity());
            int toolbarHeight = mainController.getToolBar().getHeight();
            // Midpoint of the space below the status bar and toolbar, e.g. (1920 - 72 - 168) / 2 =
            // 840.
            targetY = (screenHeight - statusBar - toolbarHeight) / 2;
        }
    }

    private void animateScaleDown(final Animation.AnimationListener listener) {
        ScaleAnimation scaleAnim = new ScaleAnimation(1, 0.7f, 1, 0.7f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnim.setDuration(200);
        scaleAnim.setFillAfter(true);
        scaleAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(final Animation animation) {
                // The grow-back starts on the same view right away, replacing the finished shrink.
                // With fill-after on both, the menu ends at full size.
                animateScaleUp(listener);
                if (listener != null) {
                    // The end is reported with the shrink animation as its argument, 150 ms into
                    // the 200 ms grow-back. Nothing is posted when the listener is null.
                    mainController.getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            listener.onAnimationEnd(animation);
                        }
                    }, 150);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        toolbarMenu.startAnimation(scaleAnim);
    }

    /**
     * Scales the menu from 0.7x back to 1x about its center over 200 ms. This stage sends no
     * notification to the caller.
     */
    private void animateScaleUp(final Animation.AnimationListener listener) {
        ScaleAnimation scaleAnim = new ScaleAnimation(0.7f, 1, 0.7f, 1,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnim.setDuration(200);
        scaleAnim.setFillAfter(true);
        scaleAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        toolbarMenu.startAnimation(scaleAnim);
    }

    /**
     * Always returns true. The listener may be null; both its start and end calls are guarded.
     */
    public boolean slideIn(final Animation.AnimationListener listener) {
        ensureViews();
        lockAnimContainer.setVisibility(View.VISIBLE);

        // The drop starts 80 dp above the view's position and accelerates down to targetY over 250
        // ms.
        TranslateAnimation translateAnim = new TranslateAnimation(0, 0, -ScreenMetrics.dpToPx(80.0f), targetY);
        translateAnim.setDuration(250);
        translateAnim.setFillAfter(true);
        translateAnim.setInterpolator(new AccelerateInterpolator());
        translateAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if (listener != null) {
                    listener.onAnimationStart(animation);
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The container is hidden as soon as the drop ends, so the lock view is gone
                // before the menu pulse starts.
                lockAnimContainer.setVisibility(View.INVISIBLE);
                animateScaleDown(listener);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        lockAnimView.startAnimation(translateAnim);
        return true;
    }
}
