/*
 * Shows an allow/block bar for a page's permission request, inflating it from a view stub in the
 * root view on first use. show skips the home tab and hosts other than the current page's, stores
 * the callback and arms a six-second auto-hide; a button click hides the bar and passes the choice
 * to the stored callback. Each display, choice, auto-hide and explicit hide sends a report with
 * its own action code.
 */
package ks.cm.antivirus.privatebrowsing.deviceapi;

import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewStub;

import com.armorfly.premium.R;
import com.drarivik.browser.MainController;
import com.drarivik.browser.ui.BrowserRootView;
import com.drarivik.browser.view.InterceptTouchLinearLayout;
import com.drarivik.browser.view.TypefacedTextView;

import ks.cm.antivirus.report.BrowsingSafeScanReport;

/**
 * 设备权限提示框
 */
public class PermissionWarnViewCtrlNew implements View.OnClickListener {

	private MainController mainController;
	private BrowserRootView rootView;
	private TypefacedTextView descriptionView;
	private InterceptTouchLinearLayout dialogLayout;
	private PermissionRequestManager.PermissionCallback callback;
	/**
	 * Bound to the looper of the thread that builds this controller. Hides only if still visible,
	 * so a bar already closed is not reported again; the callback is not called on timeout.
	 */
	private Handler autoHideHandler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			super.handleMessage(msg);
			if (isShowing()) {
				dialogLayout.setVisibility(View.GONE);
				new BrowsingSafeScanReport((byte) 11, (byte) 1, (byte) 2, null).report();
			}
		}
	};

	public PermissionWarnViewCtrlNew(final MainController mainController) {
		this.mainController = mainController;
		rootView = mainController.getRootView();
	}

	/**
	 * Returns false when the url has a host that differs from the current page's host.
	 */
	private boolean isSameHostAsCurrentPage(String url) {
		// A missing web view, a null url on either side or a url without a host all count as the
		// same host; hosts a and b give false.
		if (mainController.getTabController().getCurrentTab().getCurrentWebView() != null) {
			String currentUrl = mainController.getTabController().getCurrentTab().getCurrentWebView().getUrl();
			if (url != null && currentUrl != null) {
				if (Uri.parse(url).getHost() != null && !Uri.parse(url).getHost().equals(Uri.parse(currentUrl).getHost()))
					return false;
			}
		}
		return true;
	}

	private void ensureViewInflated() {
		// After inflation the stub leaves the hierarchy and findViewById returns null, hence the
		// null check; listeners are attached whenever either view reference is missing.
		if (dialogLayout == null || descriptionView == null) {
			ViewStub stub = (ViewStub) rootView.findViewById(R.id.vs_navigation_bar_dialog_new);
			if (stub != null) {
				stub.inflate();
			}
			dialogLayout = (InterceptTouchLinearLayout) rootView.findViewById(R.id.navigation_bar_dialog_new);
			dialogLayout.setIsInterceptTouch(true);
			descriptionView = (TypefacedTextView) dialogLayout.findViewById(R.id.description);
			dialogLayout.findViewById(R.id.btn_allow).setOnClickListener(this);
			dialogLayout.findViewById(R.id.btn_block).setOnClickListener(this);
		}
	}

	public void hideWithReason(int reason) {
		ensureViewInflated();
		dialogLayout.setVisibility(View.GONE);
		// Reason 3 reports 4, reason 5 reports 5 and any other reason reports 20. The callback and
		// pending auto-hide stay, but the timer then finds the bar hidden and reports nothing.
		int actionCode = 5;
		if (reason == 3) {
			actionCode = 4;
		} else if (reason != 5) {
			actionCode = 20;
		}
		new BrowsingSafeScanReport((byte) actionCode, (byte) 1, (byte) 2, null).report();
	}

	public void show(String pageOrigin, PermissionRequestManager.PermissionCallback callback) {
		if (mainController != null && mainController.getTabController() != null && mainController.getTabController().getCurrentTab() != null && mainController.getTabController().getCurrentTab().isHomePage()) {
			return;
		}
		if (!isSameHostAsCurrentPage(pageOrigin)) {
			return;
		}
		ensureViewInflated();
		dialogLayout.setVisibility(View.VISIBLE);
		descriptionView.setText(pageOrigin);
		// Replaces any earlier callback, so a request still waiting on the bar gets no answer.
		this.callback = callback;
		new BrowsingSafeScanReport((byte) 1, (byte) 1, (byte) 2, null).report();
		// Clears a pending hide so each show restarts the full 6000 ms wait.
		autoHideHandler.removeMessages(1);
		autoHideHandler.sendEmptyMessageDelayed(1, 6000L);
	}

	public boolean isShowing() {
		return dialogLayout != null && dialogLayout.getVisibility() == View.VISIBLE;
	}

	@Override
	public void onClick(View v) {
		// Without a stored callback a click does nothing and the bar stays visible; the callback
		// is kept after answering.
		if (callback != null) {
			dialogLayout.setVisibility(View.GONE);
			switch (v.getId()) {
				case R.id.btn_allow:
					callback.onResult(true, null);
					new BrowsingSafeScanReport((byte) 3, (byte) 1, (byte) 2, null).report();//选择允许
					break;
				case R.id.btn_block:
					callback.onResult(false, null);
					new BrowsingSafeScanReport((byte) 2, (byte) 1, (byte) 2, null).report();// 选择拒绝
					break;
				default:
					break;
			}
		}
	}
}
