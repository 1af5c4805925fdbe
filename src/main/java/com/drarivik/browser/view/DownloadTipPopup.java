/*
 * Shows a download tip popup under the address bar, either as an info tip (type 1: video icon plus
 * editable info text) or as a policy notice (any other type: ban icon and policy text). The popup
 * window is created once and reused, and each show call rebinds its click and dismiss listeners
 * and resets which children are visible. Delayed closing runs through delayHandler:
 * scheduleDismiss queues message 0 in place of any earlier one. Handling that message reports a
 * timeout if the tip is still up.
 */
package com.drarivik.browser.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.armorfly.premium.R;
import com.drarivik.browser.screen.BrowserActivity;
import com.drarivik.browser.stats.ActionReporter;
import com.drarivik.browser.utils.ScreenMetrics;
import com.drarivik.browser.view.impl.AddressBar;

public class DownloadTipPopup {
	private final LayoutInflater layoutInflater;
	private final Context context;
	private AddressBar addressBar;
	private PopupWindow popupWindow;
	private TextView infoText;

	private Handler delayHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (isShowing()) {
				ActionReporter.report(ActionReporter.DOWNLOAD_TIP_TIMEOUT);
			}
			dismiss();
		};
	};

	public DownloadTipPopup(AddressBar addressBar) {
		this.addressBar = addressBar;
		this.context = this.addressBar.getContext();
		this.layoutInflater = (LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Does nothing when no popup was created, when it is already closed or when the activity is
	 * finishing; an IllegalArgumentException from closing the window is printed and ignored.
	 */
	public void dismiss() {
		if (this.popupWindow != null && this.popupWindow.isShowing()
				&& !BrowserActivity.getInstance().isFinishing())
			try {
				this.popupWindow.dismiss();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
	}

	/**
	 * A delay of 0 still goes through the message queue, so the popup closes after the current
	 * event has been handled rather than inside it.
	 */
	public void scheduleDismiss(long delaytime) {
		delayHandler.removeMessages(0);
		delayHandler.sendEmptyMessageDelayed(0, delaytime);
	}

	/**
	 * Only usable after show has run with type 1, which is the one place infoText is assigned.
	 */
	public void setInfoText(String text) {
		this.infoText.setText(text);
	}

	public boolean show(View anchorView, final int type,
			final AddressBar.OnPreDownloadTipsClickListener listener) {
		if (this.popupWindow == null)
			this.popupWindow = AddressBar.createPopup(this.layoutInflater,
					this.context, R.layout.addressbar_download_tip,
					R.style.menushow);
		View contentView = popupWindow.getContentView();
		contentView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActionReporter.report(ActionReporter.DOWNLOAD_TIP_CLICK);
				// Type 2 tips only record the click: they stay open and the listener is not
				// called.
				if (type == 2) {
					return;
				}
				scheduleDismiss(0);
				listener.onTipsClick();
			}
		});

		this.popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				// A message still queued means the popup closed some other way than the timeout,
				// because a message that is being handled has already left the queue.
				if (delayHandler.hasMessages(0)) {
					ActionReporter.report(ActionReporter.DOWNLOAD_TIP_DISMISS);
				}
				
			}
		});

		if (type == 1) {
			contentView.findViewById(R.id.video_icon).setVisibility(View.VISIBLE);
			contentView.findViewById(R.id.video_icon_ban).setVisibility(View.GONE);
			contentView.findViewById(R.id.video_due_to_policy).setVisibility(View.GONE);
			contentView.findViewById(R.id.video_tip_info).setVisibility(View.VISIBLE);
			contentView.findViewById(R.id.video_info).setVisibility(View.VISIBLE);
			infoText = (TextView) contentView.findViewById(R.id.video_info);

		} else {
			View policyLayout = contentView
					.findViewById(R.id.video_due_to_policy);
			// A second non-info call while the policy notice is already showing acts as a toggle
			// and closes it instead of showing it again.
			if (policyLayout.getVisibility() == View.VISIBLE && isShowing()) {
				policyLayout.setVisibility(View.GONE);
				dismiss();
				return true;
			}
			contentView.findViewById(R.id.video_icon_ban).setVisibility(View.VISIBLE);
			contentView.findViewById(R.id.video_icon).setVisibility(View.GONE);
			policyLayout.setVisibility(View.VISIBLE);
			contentView.findViewById(R.id.video_tip_info).setVisibility(View.GONE);
			contentView.findViewById(R.id.video_info).setVisibility(View.GONE);

		}

		try {
			contentView.measure(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			int[] location = new int[2];
			anchorView.getLocationInWindow(location);
			// Right-aligns the popup with the anchor and pulls it up by 10dp over the anchor's
			// bottom edge; an anchor at x 0 that is 720 wide, with content 400 wide, gives x =
			// 320.
			int x = location[0] + anchorView.getMeasuredWidth()
					- contentView.getMeasuredWidth();
			int y = location[1] + anchorView.getMeasuredHeight()
					- ScreenMetrics.dpToPx(10);

			
			this.popupWindow.showAtLocation(anchorView, Gravity.NO_GRAVITY, x,
					y);
			popupWindow.showAsDropDown(anchorView);
		} catch (Exception e) {

		}

		return true;
	}

	public boolean isShowing() {
		if (popupWindow != null) {
			return popupWindow.isShowing();
		}
		return false;
	}

}
