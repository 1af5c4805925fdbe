/*
 * Shows and hides the top address bar and bottom toolbar around one web view, based on the
 * gestures and scroll offsets that view reports. handleTouchEvent measures vertical motion between
 * ACTION_DOWN and ACTION_UP, scrollDirectionOf turns it into a direction, and changeVisibility
 * moves the shared visibility into a transitional state. It then either runs a 300 ms
 * ValueAnimator whose updates reposition both bars, or jumps straight to the final positions.
 * onAnimationEnd settles the state and restores container margins when showing; hiding collapses
 * them up front. The controller, address bar height and visibility are static, so every instance
 * shares them.
 */
package com.drarivik.browser;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.armorfly.premium.R;
import com.drarivik.browser.core.apis.IKOnScrollChangedListener;
import com.drarivik.browser.core.kandroidwebview.ElementWebView;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.browser.screen.BrowserActivity;
import com.drarivik.browser.screen.FullScreenStatus;
import com.drarivik.browser.ui.widget.ToolBar;
import com.drarivik.browser.view.impl.AddressBar;

public class KFullScreenManager implements Animator.AnimatorListener,
		ValueAnimator.AnimatorUpdateListener, IKOnScrollChangedListener {

    /**
     * Invisible means the finger or page moved so that content advances downward (hide bars),
     * Visible the opposite, None a motion too small or mostly horizontal.
     */
    private enum ScrollDirection {
        None, Visible, Invisible
    }

    /**
     * The To* values mark a running transition; changeVisibility only ever targets Visible or
     * Invisible.
     */
    public enum BarVisibility {
        Visible, ToInvisible, Invisible, ToVisible
    }

	/**
	 * Static, so the most recent constructor call replaces the controller for every instance, and
	 * release nulls it for all of them.
	 */
	private static MainController mainController;
	private static float addressBarHeight;
	private int statusOffset;
	private float toolbarHeight;
	private static BarVisibility visibility = BarVisibility.Visible;
	private FullScreenChangeCallback callback;
	/**
	 * Summed by onScrollChanged between a touch down and up; a positive Y sum means the page
	 * scrolled toward its end.
	 */
	private int scrollDeltaX;
	private int scrollDeltaY;
	private float downX;
	private float downY;
	/**
	 * Compared at ACTION_UP so that pinch-zoom gestures never toggle the bars.
	 */
	private float downScale;
	/**
	 * Bottom edge of the address bar in px from the top: addressBarHeight when fully shown, 0 when
	 * hidden.
	 */
	private float fromTop;
	private float toTop;
	/**
	 * Height of toolbar showing above the root view's bottom: toolbarHeight when shown, 0 when
	 * hidden.
	 */
	private float fromBottom;
	private float toBottom;
	private ValueAnimator animator;
	/**
	 * While true, showing the bars leaves the toolbar hidden and showLayout keeps the current
	 * bottom margin.
	 */
	private boolean bottomBarLocked = false;
	private boolean suppressed = false;
	private FullScreenStatus status;
	/**
	 * Hiding collapses the container margins only while this is false.
	 */
	private boolean layoutRestored = false;
	private ElementWebView webView;
	
	/**
	 * Any failure is printed and swallowed, which leaves toolbarHeight at 0 and possibly
	 * addressBarHeight unset.
	 */
	public KFullScreenManager(MainController controller) {
		try {
			mainController = controller;
			toolbarHeight = mainController.getContext().getResources()
					.getDimension(R.dimen.homepage_toolbar_height);
			updateAddressBarHeight();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * A null status counts as full screen disabled in every check below.
	 */
	public KFullScreenManager(MainController controller, FullScreenStatus status) {
		this(controller);
		this.status = status;
	}

	public final static BarVisibility getVisibility() {
		return visibility;
	}

	/**
	 * 根据x、y方向的偏移量判断滚动方向
	 */
	private final ScrollDirection scrollDirectionOf(float x, float y) {
		// Example: x 5, y 30 gives Invisible because 5 <= 30 and 30 >= 20; x 40, y 30 gives None.
		float dYAbs = Math.abs(y);
		if ((Math.abs(x) <= dYAbs) && dYAbs >= 20) {
			return y > 0 ? ScrollDirection.Invisible : ScrollDirection.Visible;
		} else {
			return ScrollDirection.None;
		}
	}

	/**
	 * True when more than three address bar heights of content remain below the viewport; e.g.
	 * content 1000 at scale 1.5 is 1500, minus scrollY 600 and height 700 leaves 200, which beats
	 * 3 * 55 = 165.
	 */
	private boolean hasScrollableContent() {
		if (webView != null) {
			int scrollY = webView.getScrollY();
			int contentHeight = (int) (webView.getContentHeight() * webView.getScale());
			if ((contentHeight - scrollY - webView.getHeight()) > 3f * addressBarHeight) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Sizes the web view to the ad panel height minus the container's top margin, so it fills the
	 * space under the address bar.
	 */
	public void updateWebViewHeight() {
		if (mainController == null || mainController.getMainContainer() == null) {
			return;
		}
		LinearLayout.LayoutParams mlayout = (LinearLayout.LayoutParams) mainController.getMainContainer()
				.getLayoutParams();
		if (webView != null) {
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) webView
					.getLayoutParams();
			if (params != null) {
				params.height = BrowserActivity.getInstance()
						.getMainController().getAdPanel().getViewHeight()
						- mlayout.topMargin;
				webView.setLayoutParams(params);
			}
		}

	}
	
	/**
	 * Must run after a constructor has set mainController. The taller dimension is chosen when the
	 * hotword row is showing, and 55 is the fallback if the resource is missing.
	 */
	public static void updateAddressBarHeight() {
		Context context = mainController.getContext();
		try {
			boolean hotwordHasData = AddressBar.hotwordLayout != null
					&& (AddressBar.hotwordLayout.getVisibility() == View.VISIBLE);
			addressBarHeight = context.getResources()
					.getDimension(
							hotwordHasData ? R.dimen.home_address_plus_trend_height
									: R.dimen.home_address_height);
		} catch (Resources.NotFoundException e) {
			addressBarHeight = 55;
		}
	}

	/**
	 * Drops the top margin, and the bottom margin too when full screen is enabled, then resizes
	 * the web view and scrolls it so the content does not jump.
	 */
	private void hideLayout() {
		if (webView == null) {
			return;
		}
		ViewGroup container = mainController.getMainContainer();
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) container.getLayoutParams();
		// Returning here keeps a second call from shifting the scroll again.
		if(layoutParams.topMargin == 0 && layoutParams.bottomMargin == 0)
			return; // 已经是隐藏布局了，不作修改
		
		layoutParams.topMargin = 0;
		if (status != null && status.isFullScreenEnabled()) {
			layoutParams.bottomMargin = 0;
		} else {
			layoutParams.bottomMargin = (int) toolbarHeight;
		}
		container.setLayoutParams(layoutParams);
		
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) webView
				.getLayoutParams();
		if (params != null) {
			params.height = BrowserActivity.getInstance().getMainController()
					.getAdPanel().getViewHeight()
					- layoutParams.bottomMargin;
			webView.setLayoutParams(params);
		}

		// Moves the content up by the freed bar height; e.g. scrollY 300 with a 55 px bar gives
		// 245.
		int s = webView.getScrollY() - (int) addressBarHeight
				- (PrefSettingsModel.getInstance().isFullScreen() ? statusOffset : 0);
		scrollWebView(container.getHeight() - layoutParams.bottomMargin, s);

	}

	/**
	 * Listeners are removed before cancel(), because cancel() would otherwise fire onAnimationEnd
	 * and settle the visibility.
	 */
	private void cancelAnimation() {
		if (animator == null)
			return;
		animator.removeListener(this);
		animator.removeUpdateListener(this);
		animator.cancel();
		animator = null;
	}

	/**
	 * Reverse of hideLayout: restores the address bar's top margin, and the toolbar's bottom
	 * margin unless locked, then shifts the scroll down by the bar height.
	 */
	private void showLayout() {
		if (webView == null || mainController == null) {
			return;
		}
		ViewGroup container = mainController.getMainContainer();
		if (container == null)
			return;
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) container.getLayoutParams();
		// Already laid out for visible bars, so resizing and rescrolling here would offset the
		// page twice.
		if(layoutParams.topMargin == (int)addressBarHeight && 
				layoutParams.bottomMargin == (int)toolbarHeight)
			return; // 已经是显示布局了，不作修改
		
		layoutParams.topMargin = (int) addressBarHeight;
		if (!bottomBarLocked) {
			layoutParams.bottomMargin = (int) toolbarHeight;
		}
		container.setLayoutParams(layoutParams);
		
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) webView
				.getLayoutParams();
		if (params != null) {
			params.height = BrowserActivity.getInstance().getMainController()
					.getAdPanel().getViewHeight()
					- layoutParams.bottomMargin - layoutParams.topMargin;
			webView.setLayoutParams(params);
		}

		// e.g. scrollY 245 with a 55 px bar becomes 300; the cap uses the height left after both
		// bars.
		int s = webView.getScrollY() + (int) addressBarHeight;
		scrollWebView(container.getHeight()
				- (int) (layoutParams.bottomMargin + addressBarHeight), s);

	}

	private void scrollWebView(int container, int webviewScrollY) {
		if (webView != null) {
			int contentHeight = (int) (webView.getContentHeight() * webView.getScale());
			// The new scroll is the given value, capped at (content px - container height), and
			// never below 0. For example, content 2000, value 500 and container 800 give 500.
			int cappedScrollY = Math.min(webviewScrollY, contentHeight - container);
			webView.setScrollY(Math.max(0, cappedScrollY));
		}
	}

	/**
	 * Re-applies the current scroll, clamped to the full container height, at the start of a show
	 * animation.
	 */
	private void syncWebViewScroll() {
		if (webView == null || mainController == null) {
			return;
		}
		ViewGroup container = mainController.getMainContainer();
		int s = webView.getScrollY()
				+ (PrefSettingsModel.getInstance().isFullScreen() ? statusOffset : 0);
		scrollWebView(container.getHeight(), s);
	}

	private void hideBottomBar() {
		if (mainController == null || mainController.getMainContainer() == null) {
			return;
		}

		ViewGroup container = mainController.getMainContainer();
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) container.getLayoutParams();
		layoutParams.bottomMargin = 0;

		// Zeroing these makes any later applyAnimationFraction place the toolbar at the root's
		// bottom edge, off screen.
		fromBottom = 0;
		toBottom = 0;
		container.setLayoutParams(layoutParams);
		mainController.dismissMenuPopWindow();
		mainController.getToolBar().setVisibility(View.INVISIBLE);
		mainController.getToolBar().setY(mainController.getRootView().getHeight());
	}

	/**
	 * Restores the bottom margin and parks the toolbar directly above the root view's bottom edge.
	 */
	private void showBottomBar() {
		if (mainController == null || mainController.getMainContainer() == null) {
			return;
		}
		ViewGroup container = mainController.getMainContainer();
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) container.getLayoutParams();
		layoutParams.bottomMargin = (int) toolbarHeight;
		container.setLayoutParams(layoutParams);
		mainController.getToolBar().setVisibility(View.VISIBLE);
		mainController.getToolBar().setY(mainController.getRootView().getHeight() - layoutParams.bottomMargin);
	}

	/**
	 * Repeating the current value does nothing. end() jumps to the final frame and fires
	 * onAnimationEnd, which settles any To* state before the toolbar is changed.
	 */
	public void setBottomBarLocked(boolean locked) {
		if (locked == bottomBarLocked)
			return;
		bottomBarLocked = locked;

        if (animator != null) {
            animator.end();
            cancelAnimation();
        }

        // Locking hides the toolbar only when the bars are shown or showing and full screen is
        // enabled; unlocking shows it when bars are visible or still hiding.
        if (bottomBarLocked) {
            if ((visibility == BarVisibility.Visible || visibility == BarVisibility.ToVisible)
                    && status != null&&status.isFullScreenEnabled()) {
                hideBottomBar();
            }
        } else {
            if (visibility == BarVisibility.Visible || visibility == BarVisibility.ToInvisible) {
                showBottomBar();
            }
        }
    }

	public void setCallback(FullScreenChangeCallback callback) {
		this.callback = callback;
	}

	/**
	 * Linear blend of the from/to edges; e.g. fromTop 0, toTop 55 and fraction 0.5 give top 27, so
	 * the bar's Y is 27 - 55 = -28.
	 */
	private void applyAnimationFraction(float fraction) {
		if (mainController == null || mainController.getAddressBar() == null) {
			return;
		}
		int top = (int) (fromTop + (toTop - fromTop) * fraction);
		mainController.getAddressBar().setY(top - addressBarHeight);

		// The toolbar moves only in full-screen mode when unlocked; otherwise it keeps its place.
		if (!bottomBarLocked&&status!=null&& status.isFullScreenEnabled()) {
			int bottom = (int) (fromBottom + (toBottom - fromBottom) * fraction);
			mainController.getToolBar().setY(mainController.getRootView().getHeight() - bottom);
		}
	}

	public final boolean isVisible() {
		return visibility == BarVisibility.Visible
				|| visibility == BarVisibility.ToVisible;
	}

	/**
	 * Suppression or a released controller makes this a no-op; the assert documents that only
	 * final states are passed.
	 */
	public final void changeVisibility(BarVisibility state, boolean animated) {
		if (isSuppressed() || mainController == null) {
			return;
		}
		
		assert (state != BarVisibility.ToVisible && state != BarVisibility.ToInvisible);

		// No restart when already at the target or already heading toward it.
		if ((visibility == state)
				|| ((state == BarVisibility.Visible) && (visibility == BarVisibility.ToVisible))
				|| ((state == BarVisibility.Invisible) && (visibility == BarVisibility.ToInvisible))) {
			return;
		}

        cancelAnimation();

		AddressBar addrBar = mainController.getAddressBar();
		if (addrBar != null && addrBar.getVisibility() == View.VISIBLE) {
			// Starts from the bar's current bottom edge, so a reversed animation continues
			// smoothly; e.g. Y -20 with height 55 gives 35.
			fromTop = addressBarHeight + addrBar.getY();
		} else {
			fromTop = 0f;
		}

		ToolBar toolBar = mainController.getToolBar();
		if (toolBar.getVisibility() == View.VISIBLE) {
			fromBottom = (float) mainController.getRootView().getHeight() - toolBar.getY();
		} else {
			fromBottom = 0f;
		}

		if (addrBar != null && state == BarVisibility.Visible) {
			visibility = BarVisibility.ToVisible;

			toTop = addressBarHeight;
			toBottom = toolbarHeight;

			// Placed at its current offset before becoming visible, so it does not flash at its
			// full position.
			addrBar.setY(fromTop - addressBarHeight);
			addrBar.setVisibility(View.VISIBLE);
			if (!bottomBarLocked) {
				toolBar.setVisibility(View.VISIBLE);
			}

		} else {
			// Layout is collapsed immediately when hiding, while showing restores the layout only
			// in onAnimationEnd.
			visibility = BarVisibility.ToInvisible;

			toTop = toBottom = 0;

			if (layoutRestored == false)
				hideLayout();
            if (mainController != null && mainController.getAddressBar() != null){
                mainController.getAddressBar().hideTips();
                mainController.getAddressBar().clearTipsState();
            }
		}

		if (animated) {
			animator = ValueAnimator.ofFloat(0f, 1f);
			animator.addListener(this);
			animator.addUpdateListener(this);
			animator.setDuration(300);
			if (state == BarVisibility.Visible) {
				animator.setInterpolator(new DecelerateInterpolator());
			} else {
				animator.setInterpolator(new AccelerateInterpolator());
			}
			animator.start();
		} else {
			// Without animation the final frame is applied and the end handler called with null,
			// which settles the state the same way.
			applyAnimationFraction(1.0f);
			onAnimationEnd(null);
            mainController.getDownloadDoneView().updateMargin(toolBar.getVisibility() == View.VISIBLE);
		}
	}

	public final boolean isSuppressed() {
		return suppressed;
	}

	public final void setSuppressed(boolean isSuppressed) {
        suppressed = isSuppressed;
	}

	/*
	 * Accumulates the scroll offset since the last touch down.
	 */
	@Override
	public void onScrollChanged(ElementWebView webview, int newX, int newY, int oldX,
			int oldY) {
        // e.g. a scroll from y 100 to 160 adds 60 to the Y sum.
        scrollDeltaX += (newX - oldX);
        scrollDeltaY += (newY - oldY);
	}

	/**
	 * Events from any other web view are ignored, and false is always returned so the view still
	 * handles the touch.
	 */
	public boolean handleTouchEvent(ElementWebView webview, MotionEvent event) {

        if (webview != webView)
            return false;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                scrollDeltaX = 0;
                scrollDeltaY = 0;
                downX = event.getX();
                downY = event.getY();
                downScale = webview.getScale();
                break;

            case MotionEvent.ACTION_UP:
                // A scale change means a zoom, not a scroll.
                if (downScale != webview.getScale()) {
                    break;
                }

                if (scrollDeltaY == 0) { // 没有滚动，但是手指有移动
                    // Despite the name, this is the horizontal finger displacement; positive
                    // values mean the finger moved left or up.
                    float dYAbs2 = downX - event.getX();
                    float dYAbs = downY - event.getY();
                    ScrollDirection direction = scrollDirectionOf(dYAbs2, dYAbs);

                    if (direction == ScrollDirection.None) {
                        break;
                    }

                    boolean scrollable = hasScrollableContent();

                    if (!scrollable) {
                        // Content exactly as tall as the view lets the bars toggle in both
                        // directions.
                        if ((int) (webview.getContentHeight() * webview
                                .getScale()) == webview.getHeight()) {
                            if (direction == ScrollDirection.Invisible) {
                                changeVisibility(BarVisibility.Invisible, true);
                            } else {
                                changeVisibility(BarVisibility.Visible, true);
                            }
                        } else {
                            if (direction == ScrollDirection.Invisible) {
                                if (hasScrollableContent()) {
                                    changeVisibility(BarVisibility.Invisible,
                                            true);
                                }
                            } else {
                                changeVisibility(BarVisibility.Visible, true);
                            }
                        }
                    } else {
                        if (direction == ScrollDirection.Invisible) {
                            changeVisibility(BarVisibility.Invisible, true);
                        } else {
                            changeVisibility(BarVisibility.Visible, true);
                        }
                    }
                } else if (scrollDeltaY != 0) {
                    ScrollDirection direction = scrollDirectionOf(scrollDeltaX,
                            scrollDeltaY);
                    if (direction == ScrollDirection.None) {
                        break;
                    }

                    if (direction == ScrollDirection.Invisible) {
                        if (hasScrollableContent()) {
                            changeVisibility(BarVisibility.Invisible, true);
                        }
                    } else {
                        changeVisibility(BarVisibility.Visible, true);
                    }
                }
            default:
                break;
        }

        return false;
	}

	@Override
	public void onAnimationCancel(Animator animation) {
	}

	@Override
	public void onAnimationEnd(Animator animation) {
		if (mainController == null || mainController.getAddressBar() == null) {
			return;
		}

        if (visibility == BarVisibility.ToVisible) {
            visibility = BarVisibility.Visible;
            showLayout();
        } else {
            visibility = BarVisibility.Invisible;
            mainController.getAddressBar().setVisibility(View.GONE);
            if (status != null&&status.isFullScreenEnabled()) {
                mainController.getToolBar().setVisibility(View.INVISIBLE);
            }
        }

        animator = null;
        // Dependent views get margins matching whether the toolbar ended up visible.
        mainController.getDownloadDoneView().updateMargin(mainController.getToolBar().getVisibility() == View.VISIBLE);
        if (mainController.getWatchingVideoReminderView() != null) {
            mainController
                    .getWatchingVideoReminderView()
                    .updateMargin(mainController.getToolBar().getVisibility() == View.VISIBLE);
        }
    }

	@Override
	public void onAnimationRepeat(Animator animation) {
	}

	/**
	 * Showing syncs the scroll and reports leaving full screen; hiding closes the menu popup and
	 * reports entering it.
	 */
	@Override
	public void onAnimationStart(Animator animation) {
		if (visibility == BarVisibility.ToVisible) {
			syncWebViewScroll();
			if (callback != null) {
				callback.onFullScreenChanged(false);
			}
		} else {
			mainController.dismissMenuPopWindow();
			if (callback != null) {
				callback.onFullScreenChanged(true);
			}
		}
	}

	@Override
	public void onAnimationUpdate(ValueAnimator animation) {
		// Already eased by the interpolator, running from 0 to 1.
		float fraction = (Float) animation.getAnimatedValue();
		applyAnimationFraction(fraction);
	}

	public interface FullScreenChangeCallback {
		public void onFullScreenChanged(boolean isFullScreen);
	}

	/**
	 * Moves the scroll listener from the previous view to the new one, so only the current view
	 * feeds the deltas.
	 */
	public void setWebView(View webview) {
		if (this.webView != null) {
			this.webView.setOnClickListener(null);
            webView.setOnScrollChangedListener(null);
        }
		if (webview != null) {
            ((ElementWebView) webview).setOnScrollChangedListener(this);
			this.webView = (ElementWebView) webview;
		}
	}

	/**
	 * Nulling the static controller makes every instance's controller-guarded methods return
	 * early.
	 */
	public void release() {
		if (webView != null) {
            webView.setOnTouchEventListener(null);
            webView.setOnScrollChangedListener(null);
            this.webView = null;
        }
		mainController = null;
	}
}
