/*
 * Watches the activity's decor view for global layout changes and treats a change in the height of
 * the visible display frame as the soft keyboard opening or closing. On KitKat and later it posts
 * a FlagCountPair to the EventBus, carrying whether the keyboard looks shown and the visible
 * height minus the address bar. On older versions it instead scrolls the current ElementWebView so
 * the touched point stays visible, or posts the scroll amount when the page cannot scroll that
 * far. unregister detaches the listener and drops the view reference.
 */
package com.drarivik.browser.screen;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import com.drarivik.browser.core.kandroidwebview.ElementWebView;
import com.drarivik.browser.event.FlagCountPair;
import com.drarivik.browser.utils.ScreenMetrics;

import de.greenrobot.event.EventBus;

public class SoftKeyboardWatcher {
	private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    private View decorView;

    private int visibleTop;
    private int lastWindowHeight;
    
    /**
     * These fields cache one keyboard opening on pre-KitKat devices. Zero, or null for
     * touchLocation, means not yet computed, and they are cleared when the keyboard closes or no
     * scroll is needed.
     */
    private int[] touchLocation;
    private int scrollOffset = 0;
    private int keyboardTopOffset = 0;
    private int maxScrollOffset = 0;
    private int initialScrollOffset = 0;
    
    public SoftKeyboardWatcher(final Activity activity, final EventBus eventBus) {
        decorView = activity.getWindow().getDecorView();

        this.layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
			    Rect r = new Rect();

			    decorView.getWindowVisibleDisplayFrame(r);

			    int windowHeight = r.height();

			    // The first layout only records the height, so nothing is posted or scrolled
			    // before a baseline exists.
			    if (lastWindowHeight == 0) {
                    lastWindowHeight = windowHeight;
                } else {
                    visibleTop = r.top;
                    // When the height is unchanged, only visibleTop is updated and nothing else
                    // happens.
                    if (lastWindowHeight != windowHeight) {
                        int adjust = 0;
                        View addressbar = BrowserActivity.getInstance().getMainController().getAddressBar();
                        if (addressbar != null) {
                            if (addressbar.getVisibility() == View.VISIBLE) {
                                // The address bar height is subtracted only while the bar is
                                // visible; otherwise adjust stays 0.
                                adjust = addressbar.getHeight();
                            }
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                                ElementWebView currentView = BrowserActivity.getInstance().getMainController().getCurrentWebView().getWebView();
                                if (currentView == null) {
                                    // Returning here skips the lastWindowHeight update, so the
                                    // next layout still compares against the old height.
                                    return;
                                }
                                if (touchLocation == null) {
                                    touchLocation = currentView.getTouchLocation();
                                }
                                if (initialScrollOffset == 0) {
                                    initialScrollOffset = ScreenMetrics.getCachedHeight() - (touchLocation[0] + adjust);
                                }
                                if (keyboardTopOffset == 0) {
                                    keyboardTopOffset = ScreenMetrics.getCachedHeight() - windowHeight;
                                }
                                if (maxScrollOffset == 0) {
                                    maxScrollOffset = (int) ((currentView.getContentHeight() * currentView.getScale()) -
                                            (currentView.getHeight() + currentView.getScrollY()));
                                }

                                // Example: a cached screen height of 1920, touchLocation[0] of
                                // 1500 and adjust of 100 give an initial offset of 320. A window
                                // height of 1100 gives a keyboard offset of 820, and with 30dp as
                                // 60px the scroll is 820 - 320 + 60 = 560.
                                scrollOffset = keyboardTopOffset - initialScrollOffset + ScreenMetrics.dpToPx(30.0F);

                                // If the initial offset exceeds the keyboard offset, nothing
                                // scrolls and the cache is reset.
                                if (initialScrollOffset <= keyboardTopOffset) {
                                    if (lastWindowHeight > windowHeight) {
                                        // When the scroll is at least maxScrollOffset, the amount
                                        // is posted instead of scrolled. A shrinking window
                                        // scrolls down by the amount, and a growing one scrolls
                                        // back up by the same amount.
                                        if (scrollOffset >= maxScrollOffset) {
                                            eventBus.post(new FlagCountPair(false, scrollOffset));
                                        } else {
                                            currentView.scrollBy(0, scrollOffset);
                                        }
                                    } else {
                                        if (scrollOffset >= maxScrollOffset) {
                                            eventBus.post(new FlagCountPair(false, -scrollOffset));
                                        } else {
                                            currentView.scrollBy(0, -scrollOffset);
                                        }
                                        // 写入完毕后，清空touchLocation，保证下次点击，如果在同一个暂停，那么保证touchLocation的值是最新的
                                        touchLocation = null;
                                        keyboardTopOffset = 0;
                                        maxScrollOffset = 0;
                                        initialScrollOffset = 0;
                                        currentView.resetTouchLocation();
                                    }
                                } else {
                                    touchLocation = null;
                                    keyboardTopOffset = 0;
                                    maxScrollOffset = 0;
                                    initialScrollOffset = 0;
                                    currentView.resetTouchLocation();
                                }
                            }
                            // Updated after any pre-KitKat scrolling, so the next comparison uses
                            // this layout's height.
                            lastWindowHeight = windowHeight;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                boolean isShown = isKeyboardShown(activity, lastWindowHeight, visibleTop);
                                // The posted count is the visible height minus the address bar
                                // height whenever that bar is visible.
                                eventBus.post(new FlagCountPair(isShown, lastWindowHeight - adjust));
                            }
                        }
                    }
                }
			}
        };
        
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }
    
    private boolean isKeyboardShown(Activity activity, int windowHeight, int visibleTop) {
        boolean isShown = false;
        final int KEY_BOARD_HEIGHT = 40;
        final DisplayMetrics dm = new DisplayMetrics();
        WindowManager mgr = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        mgr.getDefaultDisplay().getMetrics(dm);
        final int h = dm.heightPixels;
        // The keyboard counts as shown when the screen height minus the visible height and top
        // exceeds 40 px; for example 1920 - 1100 - 50 = 770 counts as shown.
        if (h - windowHeight - visibleTop > KEY_BOARD_HEIGHT) {
            isShown = true;
        }

        return isShown;
    }
    
    public void unregister() {
    	if (this.layoutListener == null || decorView == null) {
    		return;
    	}
    	
    	// removeOnGlobalLayoutListener exists from API 16; older versions use the deprecated
    	// removeGlobalOnLayoutListener.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            decorView.getViewTreeObserver().removeOnGlobalLayoutListener(this.layoutListener);
        } else {
            decorView.getViewTreeObserver().removeGlobalOnLayoutListener(this.layoutListener);
        }
    	
        // Clearing both fields makes a second unregister call return early.
        decorView = null;
        this.layoutListener = null;
    }
}
