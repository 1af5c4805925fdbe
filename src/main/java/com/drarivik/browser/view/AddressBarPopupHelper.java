/*
 * Keeps a popup window and a delayed-message handler for an address bar, and closes the popup only
 * while it is showing and the browser activity is not finishing; isShowing reports false when no
 * popup exists.
 */
package com.drarivik.browser.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.widget.PopupWindow;

import com.drarivik.browser.screen.BrowserActivity;
import com.drarivik.browser.view.impl.AddressBar;

public class AddressBarPopupHelper {
	private final LayoutInflater layoutInflater;
	private final Context context;
	private AddressBar addressBar;
	private PopupWindow popupWindow;

	/**
	 * Created on the constructing thread, so its messages run on that thread's looper; any message
	 * it receives closes the popup through dismiss.
	 */
	private Handler delayHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (isShowing()) {
			}
			dismiss();
		};
	};

	public AddressBarPopupHelper(AddressBar addressBar) {
		this.addressBar = addressBar;
		this.context = this.addressBar.getContext();
		this.layoutInflater = (LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void dismiss() {
		if (this.popupWindow != null && this.popupWindow.isShowing()
				&& !BrowserActivity.getInstance().isFinishing())
			this.popupWindow.dismiss();
	}

	public boolean isShowing() {
		if (popupWindow != null) {
			return popupWindow.isShowing();
		}
		return false;
	}

}
