/*
 * Save-pattern screen that shows its layout and hands a canceled result back to the caller as soon
 * as it is paused. A handler clears the lock pattern view when it receives message 256, and any
 * such messages still pending are dropped when the activity is destroyed.
 */
package com.drarivik.browser.password;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.armorfly.premium.R;
import com.drarivik.browser.lockpattern.LockPatternView;
import com.drarivik.browser.utils.KsBaseFragmentActivity;

public class SavePatternActivity extends KsBaseFragmentActivity implements
		View.OnClickListener {
	private static final int COLOR_GRAY = Color.parseColor("#58595b");
	private static final int COLOR_PINK = Color.parseColor("#f96e79");

	private int step = 0;
	private LockPatternView lockPatternView = null;

	private int requestCode = -1;
	private String pattern = "";
	private boolean enabled = true;
	private boolean saving = false;

	/**
	 * Message 256 clears the drawn pattern; the null check skips clearing when no view is held.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 256:
				if (lockPatternView != null) {
					lockPatternView.clearPattern();
				}
				break;
			default:
				break;
			}
		}
	};

	public void onClick(View v) {

	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.intl_activity_layout_save_pattern);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops pending clear-pattern messages so the handler cannot reach the view after the
		// activity is gone.
		handler.removeMessages(256);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Any pause counts as cancel: the caller gets RESULT_CANCELED with a canceled extra, and
		// the activity finishes instead of resuming later.
		Intent data = new Intent();
		data.putExtra("canceled", true);
		setResult(RESULT_CANCELED, data);
		finish();
	}
}
