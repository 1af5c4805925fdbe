/*
 * Decides whether the browser's bars are shown or hidden as the user touches the page, loads
 * pages, opens the keyboard or receives commands, and tells registered observers. The mode flag
 * comes from saved preferences at construction and is flipped and saved only by
 * switchFullScreenMode. When the flag is true, toggleFullScreen applies bar visibility by page
 * (visible on the home tab, hidden elsewhere) and reports an enter; when false, it shows the bars
 * and reports an exit. A temporary-exit flag lets a command show the bars without changing the
 * mode, and a later touch clears it. Bar work is passed to KFullScreenManager, which also receives
 * the touches when the mode flag is false.
 */
package com.drarivik.browser.screen;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.drarivik.browser.Command;
import com.drarivik.browser.KFullScreenManager;
import com.drarivik.browser.MainController;
import com.drarivik.browser.WebTab;
import com.drarivik.browser.core.glue.KWebView;
import com.drarivik.browser.core.kandroidwebview.ElementWebView;
import com.drarivik.browser.utils.BackgroundExecutor;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.browser.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class FullScreenStatus implements Command.Filter,
		ElementWebView.IKOnTouchEventListener, AndroidBug5497Workaround.IKeyboardChanged, Runnable {

	/**
	 * Used to reach the controller's tab state, container view and full-screen switch.
	 */
	private MainController mainController;
	private boolean fullScreenEnabled;
	/**
	 * Set by tempExitFullScreen; while true, enterFullScreen leaves the controller's full-screen
	 * state alone and keyboard changes don't resize the container.
	 */
	private boolean tempExited;

	// 预定控件
	private ElementWebView webView = null;

	private KFullScreenManager fullScreenManager = null;

	private List<IFullScreenObserver> observers = new ArrayList<IFullScreenObserver>();
	private AndroidBug5497Workaround keyboardWorkaround = null;

	private MotionEvent lastMotionEvent;

	public FullScreenStatus(MainController controller) {
		fullScreenManager = new KFullScreenManager(controller, this);
		mainController = controller;
		fullScreenEnabled = PrefSettingsModel.getInstance().isFullScreen();
	}

	/**
	 * Always returns false, so the touch is never consumed here. On a finger lift with the mode
	 * on, visible bars are toggled away, and a temporary exit ends.
	 */
	private boolean handleTouchEvent(MotionEvent event) {
		boolean ret = false;

		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
			if (isFullScreenEnabled()) {
				if (KFullScreenManager.getVisibility() != KFullScreenManager.BarVisibility.Invisible) {
					Logger.debug("FullScreenStatus", "_onTouchEvent");
					toggleFullScreen();
				}
			}
			if (isTempExited() && isFullScreenEnabled()) {
				tempExited = false;
			}

			break;
		default:
			break;
		}

		return ret;
	}

	/**
	 * The argument is inverted before it reaches the controller: passing false calls
	 * mainController.setFullScreen(true). Nothing happens if the activity or its window is not yet
	 * available.
	 */
	private void setControllerFullScreen(boolean fullscreen) {
		View rootView = getActivityDecorView();

		if (rootView != null)
			mainController.setFullScreen(!fullscreen);
	}

	/**
	 * Used when entering a temporary exit, so touches on the current tab's page reach onTouch.
	 */
	private void bindCurrentWebView() {
		WebTab current = mainController.getTabController().getCurrentTab();
		if (current != null) {
			KWebView webView = current.getCurrentWebView();
			if (webView != null)
				setWebView(webView.getWebView());
		}
	}

	private View getActivityDecorView() {
		View rootView = null;
		Activity activity = BrowserActivity.getInstance();
		if (activity != null) {
			Window w = activity.getWindow();
			if (w != null) {
				rootView = w.getDecorView();
			}
		}
		return rootView;
	}

	public KFullScreenManager getFullScreenManager() {
		return fullScreenManager;
	}

	// 设置全屏监听的webView
	public void setWebView(View view) {
		// The keyboard workaround is built once, on the first web view, and reports to
		// onKeyboardChanged.
		if (keyboardWorkaround == null) {
			keyboardWorkaround = new AndroidBug5497Workaround(
					mainController.getActivity(), this);
		}
		// The previous page's listener is cleared first so an old web view can no longer drive the
		// bars.
		if (webView != null) {
			webView.setOnTouchEventListener(null);
		}
		fullScreenManager.setWebView(view);
		// The view is cast to ElementWebView, so only that type may be passed. A null view reaches
		// the manager but leaves the old field in place.
		if (view != null) {
			((ElementWebView) view).setOnTouchEventListener(FullScreenStatus.this);
			webView = (ElementWebView)view;
		}
	}

	// 页面加载完成
	public void onPageLoad(WebTab tab, String title, Bitmap icon) {
		// Nothing changes while the tab switcher is open.
		if (mainController.isTabSwitchShowing())
			return;

		if (!isFullScreenEnabled()) {
			// 进入常显示模式
            toggleFullScreen();
		}
	}

	/**
	 * The lock matches the one taken while notifying, so adding during a notification waits for it
	 * to end. Null observers are dropped.
	 */
	public void addObserver(IFullScreenObserver observer) {
		synchronized (observers) {
			if (observer != null) {
				observers.add(observer);
			}
		}
	}

	/**
	 * Suppression makes onEnterFullScreen and onExitFullScreen return before notifying anyone.
	 */
	public void setFullScreen(boolean type) {
		fullScreenManager.setSuppressed(type);
	}

	// implements IkeyboardChanged
	@Override
	public void onKeyboardChanged(boolean visible, int height) {
		// The web view height is updated first, then the bottom bar stays locked as long as the
		// keyboard is up. When the mode is on and there is no temporary exit, the container takes
		// the height reported by the workaround; resetContentHeight restores MATCH_PARENT on exit.
		if (visible)
			resetFullScreenManager();
		fullScreenManager.setBottomBarLocked(visible);
		if (isFullScreenEnabled() && !tempExited) {
			ViewGroup.LayoutParams containerParams = mainController.getMainContainer()
					.getLayoutParams();
			containerParams.height = height;
			mainController.getMainContainer().setLayoutParams(containerParams);
		}
	}

	/**
	 * Shows the bars without changing the saved mode; with leave true, observers are also told of
	 * an exit.
	 */
	public void tempExitFullScreen(boolean leave, boolean animation) {
		Logger.debug("FullScreenStatus", "tempExitFullScreen");
		tempExited = true;
		bindCurrentWebView();
		enterFullScreen(animation);
		if (leave) {
			onExitFullScreen();
		}
	}

	@Override
	public boolean shouldIntercept(int commandId, Object... params) {
		return false;
	}

	/**
	 * With the mode off the manager handles the touch. A lift during a temporary exit is copied,
	 * because the framework reuses the original event, and run() handles the copy 400 ms later.
	 * Other touches go to handleTouchEvent.
	 */
	@Override
	public boolean onTouch(ElementWebView v, MotionEvent event) {
		boolean ret = false;
		if (!isFullScreenEnabled()) {
			ret = fullScreenManager.handleTouchEvent(v, event);

		} else if (event.getAction() == MotionEvent.ACTION_UP && isTempExited()) {
				lastMotionEvent = MotionEvent.obtain(event);
				BackgroundExecutor.postDelayed(0, this, 400L);
		} else {
			ret = handleTouchEvent(event);
		}

		return ret;
	}

	@Override
	public void onCommand(int commandId, Object... params) {
		// Commands 5 and 8 re-apply the mode only when it is on; command 6 starts a temporary
		// exit. Both are ignored while the tab switcher shows.
		switch (commandId) {
		case 5:
		case 8:
			if (isFullScreenEnabled() && !mainController.isTabSwitchShowing()) {
				toggleFullScreen();
			}
			break;
		case 6: {
			if (!mainController.isTabSwitchShowing()) {
				tempExitFullScreen(true, true);
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * The show flag is passed to the manager with the new visibility; the controller is then
	 * switched through the inverted helper.
	 */
	protected void applyFullScreenState(boolean show) {
		if (mainController.isTabSwitchShowing())
			return;

		if (mainController.isCurrentTabHome()) {
			fullScreenManager.changeVisibility(KFullScreenManager.BarVisibility.Visible, show);
		} else {
			fullScreenManager.changeVisibility(KFullScreenManager.BarVisibility.Invisible, show);
		}
		setControllerFullScreen(false);
	}
	
	public boolean isFullScreenEnabled() {
		return fullScreenEnabled;
	}

	protected void enterFullScreen(boolean show) {
		if (fullScreenManager != null) {
			fullScreenManager.changeVisibility(KFullScreenManager.BarVisibility.Visible, show);
			if (!tempExited) {
				setControllerFullScreen(true);
			}
		}
	}

	public boolean isTempExited() {
		return tempExited;
	}

	public void refreshFullScreen() {
		if (fullScreenManager != null) {
			fullScreenManager.release();
		}
	}

	/**
	 * Example: with the mode on and a non-home tab, the bars become Invisible and observers get
	 * onFullScreenEntered, which also clears tempExited.
	 */
	public void toggleFullScreen() {
		if (isFullScreenEnabled()) {
			applyFullScreenState(true);
			onEnterFullScreen();
		} else {
			enterFullScreen(true);
			onExitFullScreen();
		}
	}

	// 切换全屏模式并保存设置
	public void switchFullScreenMode() {
		tempExited = false;
		if (isFullScreenEnabled()) {
			fullScreenEnabled = false;
			PrefSettingsModel.getInstance().saveFullScreen(
					fullScreenEnabled);
			enterFullScreen(true);
			onExitFullScreen();
		} else {
			fullScreenEnabled = true;
			PrefSettingsModel.getInstance().saveFullScreen(
					fullScreenEnabled);
			applyFullScreenState(true);
			onEnterFullScreen();
		}

	}

	public void restoreFullScreen() {
		if (mainController.isTabSwitchShowing())
			return;

		// With the mode off this shows the bars and reports an exit; with it on the bars are only
		// made visible again, with no notification.
		if (!isFullScreenEnabled()) {
			toggleFullScreen();
		} else {
			fullScreenManager.changeVisibility(KFullScreenManager.BarVisibility.Visible, true);
		}
	}

	// Handle the touch event on home page.
	public boolean onHomePageTouch() {
		// Always returns false, so the caller's touch handling goes on.
		if (mainController.isCurrentTabHome()
				&& !mainController.isTabSwitchShowing()
				&& isFullScreenEnabled()) {
			Logger.debug("FullScreenStatus", "onHomePageTouch");
			setControllerFullScreen(false);
		}
		return false;
	}

	public void resetStatusBar() {
		if (isFullScreenEnabled())
			setControllerFullScreen(false);
	}

	// 通知向外，全屏开启
	protected void onEnterFullScreen() {
		Logger.debug("FullScreenStatus", "onFullScreen");
		// While suppressed, tempExited is not cleared and no observer is told.
		if(fullScreenManager.isSuppressed()) return;
		if (observers != null) {
			tempExited = false;
			synchronized (observers) {
				for (IFullScreenObserver observer : observers) {
					observer.onFullScreenEntered();
				}
			}
		}
	}

	// 通知向外，全屏结束
	protected void onExitFullScreen() {
		Logger.debug("FullScreenStatus", "onExitFullScreen");
		if(fullScreenManager.isSuppressed()) return;
		if (observers != null) {

			// The container goes back to full height before observers hear of the exit, undoing
			// any keyboard resize.
			resetContentHeight();

			synchronized (observers) {
				for (IFullScreenObserver observer : observers) {
					observer.onFullScreenExited();
				}
			}
		}
	}

	private void resetContentHeight() {
		if (mainController.getMainContainer() != null) {
			ViewGroup.LayoutParams containerParams = mainController
					.getMainContainer().getLayoutParams();
			containerParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
			mainController.getMainContainer().setLayoutParams(
					containerParams);
		}
	}

	public void resetFullScreenManager() {
		if (fullScreenManager != null) {
			fullScreenManager.updateWebViewHeight();
		}
	}

	public boolean isManagerActive() {
		return fullScreenManager.isVisible();
	}

	// Notify the GUI status change
	public interface IFullScreenObserver {

		public void onFullScreenEntered();

		public void onFullScreenExited();
	}

    @Override
    public void run() {
        handleTouchEvent(lastMotionEvent);
    }
}
