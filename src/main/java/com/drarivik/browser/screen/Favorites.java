/*
 * Holds the URL, title and bookmarked flag of one page and turns a tap into an add or a remove,
 * leaving the actual storage, update and thumbnail capture to subclasses. In landscape the add
 * happens at once; in portrait a full-window popup plays a bookmark animation over a captured
 * thumbnail, and the favorite is added only when that animation closes. The favorited flag changes
 * only through setFavorited, which tells the single registered listener. Before any portrait add,
 * appContext, animationView and the tab controller must already be set, since the code uses them
 * without checks.
 */
package com.drarivik.browser.screen;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.view.Gravity;
import android.widget.PopupWindow;

import com.drarivik.browser.KTabController;
import com.drarivik.browser.model.impl.manager.UserBehaviorLogManager;
import com.drarivik.browser.utils.OrientationHelper;
import com.drarivik.browser.view.impl.BookMarkAnimationView;

public abstract class Favorites {

	private String url;
	private String title;
	/**
	 * Read by toggleFavorite to choose add or remove; toggleFavorite itself never changes it.
	 */
	private boolean favorited; // if it is bookmarked

	private IBinder windowToken;
	private PopupWindow popupWindow;

	public KTabController tabController;

	/**
	 * Static, so one context serves every instance for the orientation check; it must be set
	 * before toggleFavorite or addFavoriteQuick runs.
	 */
	public static Context appContext;

	public interface AddOrRemoveListener {
		public void onFavoritedChanged(boolean favorited);
	}

	public void dismissPopup() {
		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
		}
	}

	public BookMarkAnimationView animationView;

	private AddOrRemoveListener listener;

	public void setTabController(KTabController tabctr) {
		this.tabController = tabctr;
	}

	public abstract void addFavorite(String url, String title);

	public abstract void updateFavorite(String url, String title);

	// set favorited and notify the listener on change
	public void setFavorited(boolean fav) {
		// Only a real change fires the listener, so setting the same value twice notifies once.
		if (favorited != fav) {
			favorited = fav;
			if (listener != null) {
				listener.onFavoritedChanged(favorited);
			}
		}
	}

	public abstract void removeFavorite(String url, String title);

	public abstract Bitmap captureThumbnail(String url, String title);

	// if it is already bookmarked, click to remove;
	// if it is not bookmarked
	// 1. landscape: add it directly
	// 2. portrait: show animation, then add it
	public void toggleFavorite() {
		// The add branch reports before a portrait add has finished, because animateBookmark adds
		// only when the animation closes.
		if (!favorited) { // add
			if (OrientationHelper.getInstance().isLandscape(appContext))
				addFavorite(this.url, this.title);
			else
				animateBookmark();
			UserBehaviorLogManager.reportWithLabel("55", "1", this.title);
		} else { // remove
			removeFavorite(this.url, this.title);
			UserBehaviorLogManager
					.reportWithLabel("55", "2", this.title);
		}
	}
	
	/**
	 * Unlike toggleFavorite, landscape here calls updateFavorite, while the portrait path still
	 * ends in addFavorite from the animation's close callback.
	 */
	public void addFavoriteQuick() {
		if (OrientationHelper.getInstance().isLandscape(appContext)) {
			updateFavorite(this.url, this.title);
		} else {
			animateBookmark();
		}
	}

	public boolean isFavorited() {
		return favorited;
	}

	/**
	 * Parameter order is title first, then url.
	 */
	public void setUrlAndTitle(String title, String url) {
		this.title = title;
		this.url = url;
	}

	// click to add: animation
	public void animateBookmark() {
		// Without a thumbnail there is nothing to animate, so the else branch adds straight away.
		final Bitmap bitmap = captureThumbnail(this.url, this.title);
		if (bitmap != null) {
			animationView.setBookMarkAnimationViewListener(new BookMarkAnimationView.BookMarkAnimationViewListener() {

						@Override
						public void onOpen() {
						}

						// Adding, dismissing and recycling wait for the close because the
						// animation view draws this bitmap until then.
						@Override
						public void onClose() {
							dismissPopup();
							addFavorite(url, title);
							bitmap.recycle();
						}

					});
			// Any earlier popup is dismissed first, because the field is about to be replaced and
			// the old window could no longer be reached.
			if (popupWindow != null && popupWindow.isShowing()) {
				popupWindow.dismiss();
			}
			// -1 for width and height is MATCH_PARENT, so the animation covers the whole window.
			popupWindow = new PopupWindow(animationView, -1, -1);

			// The popup goes over the browser's own window.
			windowToken = tabController.getDelegate().getMainController().getRootView().getWindowToken();
			popupWindow.showAtLocation(windowToken, Gravity.TOP | Gravity.LEFT, 0, 0);

			animationView.setupBookmarkImage(bitmap);
			animationView.play();
		} else {
			addFavorite(url, title);
		}
	}

}
