/*
 * Decides when to show a rating prompt, shows it one second after being scheduled, and handles
 * taps on its buttons. Callers wire views through the setters and then call schedulePrompt. The
 * handler's message runs showPrompt, which checks shouldShowPrompt against the show count and last
 * show time read from PrefSettingsModel. Taps open the market page or the feedback toolkit, or
 * dismiss the prompt, and each reports a window event. The setters must run before the delayed
 * message fires, because showPrompt and the click paths use the views directly.
 */
package com.drarivik.browser.view.fivestar;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;

import com.armorfly.premium.R;
import com.drarivik.browser.MainController;
import com.drarivik.browser.env.AppConfig;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.browser.stats.WindowStats;
import com.drarivik.browser.utils.MarketLauncher;
import com.drarivik.toolkit.ToolkitActivity;

public class FiveStarView implements View.OnClickListener {
	private MainController controller;
	private final int delayMillis = 1000;
	private View promptView;
	private Button goButton;
	private View closeView;
	private Button feedbackButton;
	private View containerView;
	
	public FiveStarView(MainController cntllr) {
		controller = cntllr;
	}

	/**
	 * Any message delivered here runs showPrompt. The no-argument Handler runs it on the looper of
	 * the thread that built this object.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			showPrompt();
		};
	};

	/**
	 * 满足显示条件时显示评分提示，并记录显示次数
	 */
	private void showPrompt() {
		if (shouldShowPrompt()) {
			promptView.setVisibility(View.VISIBLE);
			PrefSettingsModel.getInstance().incrementFiveStarDialog();
			WindowStats.reportWindow(11, 1, 0);
		}
	}

	/**
	 * 隐藏评分提示,将FiveStarDialogShowTimes设为100
	 */
	private void hidePromptForNow() {
		promptView.setVisibility(View.INVISIBLE);
		// A stored count of 100 falls in the times >= 5 branch of shouldShowPrompt, so later
		// scheduled checks keep the prompt hidden.
		PrefSettingsModel.getInstance().saveFiveStarDialogShowTimes(100);
		PrefSettingsModel.getInstance().saveVideoDownloadNameList("");
	}

	// 根据已显示次数和上次显示时间判断是否应再次显示
	private boolean shouldShowPrompt() {
		// A count of 0 shows at once, and counts 1 to 4 wait 2, 3, 5 and 8 days since the last
		// show. Example: with count 2, shown exactly 3 days ago, now - showTime is 259,200,000,
		// which is still <= the limit, so the prompt stays hidden until one more millisecond
		// passes.
		boolean result = true;
		int times = PrefSettingsModel.getInstance().getFiveStarDialogShowTimes();
		if (times >= 5) {
			result = false;
		} else if (times != 0) {
			long showTime = PrefSettingsModel.getInstance().getFiveStarDialogShowTime();
			long now = System.currentTimeMillis();
			switch (times) {
			case 1:
				if (now - showTime <= 2 * 24 * 3600 * 1000) {
					result = false;
				}
				break;
			case 2:
				if (now - showTime <= 3 * 24 * 3600 * 1000) {
					result = false;
				}
				break;
			case 3:
				if (now - showTime <= 5 * 24 * 3600 * 1000) {
					result = false;
				}
				break;
			case 4:
				if (now - showTime <= 8 * 24 * 3600 * 1000) {
					result = false;
				}
				break;
			default:
				result = false;
				break;
			}
		}
		return result;
	}

	public void schedulePrompt() {
		// Removing pending what-0 messages first collapses rapid repeated calls into a single
		// check one second after the last call.
		handler.removeMessages(0);
		handler.sendEmptyMessageDelayed(0, delayMillis);
	}

	public void setPromptView(View view) {
		promptView = view;
		promptView.setOnClickListener(this);
	}

	public void setGoButton(Button button) {
		goButton = button;
		goButton.setOnClickListener(this);
	}

	public void setCloseView(View view) {
		closeView = view;
		closeView.setOnClickListener(this);
	}

	public void setFeedbackButton(Button button) {
		feedbackButton = button;
		feedbackButton.setOnClickListener(this);
	}

	public boolean isPromptShowing() {
		return promptView.getVisibility() == View.VISIBLE;
	}

	/**
	 * Leaves the stored show count as it is, so a later schedulePrompt can still show the prompt
	 * once shouldShowPrompt allows it.
	 */
	public void dismissPermanently() {
		promptView.setVisibility(View.INVISIBLE);
		PrefSettingsModel.getInstance().saveFiveStarVideoDownloadTimes(0);
		PrefSettingsModel.getInstance().saveVideoDownloadNameList("");
	}
	
	public void setContainerView(View view) {
		containerView = view;
		containerView.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Views are told apart only by resource id, and any id outside these four cases is
		// ignored.
		switch(v.getId()) {
		case R.id.five_star_container:
			WindowStats.reportWindow(11, 8, 0);
			break;
		case R.id.five_star_close_view:
			dismissPermanently();
			WindowStats.reportWindow(11, 3, 0);
			break;
		case R.id.five_star_go_btn_view: 
			MarketLauncher.openMarket(controller.getContext(), AppConfig.packageName);
			hidePromptForNow();
			WindowStats.reportWindow(11, 13, 0);
			break;
		case R.id.five_star_send_feedback_btn_view:
			ToolkitActivity.startToolkit(controller.getActivity(), R.layout.feedback_layout);
			hidePromptForNow();
			WindowStats.reportWindow(11, 12, 0);
			break;
		default: break;
		}
	}

}
