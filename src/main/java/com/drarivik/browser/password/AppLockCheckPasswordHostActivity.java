/*
 * Runs the app-lock password check as an activity. onCreate reads the launch extras, then hands
 * the launch intent, the chosen password type and a listener to the host layout, which shows
 * either a pattern screen or a passcode screen. The layout reports back through that listener. A
 * verified password saves the verified flag, optionally starts the extra intent and returns
 * RESULT_OK; switching methods returns 5; a forgotten password opens the safe-question screen,
 * whose OK result leads on to the change-password screen. Back presses store result 4096, which
 * finish turns into RESULT_CANCELED plus the optional cancel intent.
 */
package com.drarivik.browser.password;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;

import com.armorfly.premium.R;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.browser.ui.AppLockSafeQuestionActivity;
import com.drarivik.browser.utils.ActivityLauncher;
import com.drarivik.browser.utils.KsBaseActivity;
import com.drarivik.debug.DebugLog;

public class AppLockCheckPasswordHostActivity extends KsBaseActivity {
	/**
	 * Intent that started the activity, captured in onCreate and passed to the host layout so the
	 * child layouts read the same extras.
	 */
	private Intent launchIntent;
	/**
	 * Started after a successful check and forwarded to the change-password screen; it stays null
	 * when the launch intent has no "extra_intent".
	 */
	private Intent extraIntent = null;
	private Intent cancelIntent = null;

	/**
	 * Last code given to setResultData; finish compares it with 4096 to decide whether to launch
	 * the cancel intent and return RESULT_CANCELED.
	 */
	private int resultCode = 0;
	private String title = null;
	private boolean backToMain = false;
	private boolean fromWidget = false;
	private boolean useVaultPassword = false;
	private boolean launchFromApplock = false;
	/**
	 * Read again from getIntent() on every onResume; when true, onPause finishes the activity.
	 */
	private boolean finishOnPause = false;
	private boolean advancedProtectionGuard = false;
	/**
	 * Set only from onNewIntent; onResume clears the stored reset-pattern preference when this
	 * field or that preference is true.
	 */
	private boolean resetPatternPassword = false;

	private AppLockCheckPasswordHostLayout.PasswordType passwordType;

	private AppLockCheckPasswordHostLayout hostLayout;

	@Override
	public int[] getContentLayoutIds() {
		// Only PASSCODE maps to the passcode content layout; PATTERN, NONE and a still-null type
		// all map to the pattern layout, so passwordType has to be parsed before the inherited
		// initContentLayouts runs.
		return new int[] { (passwordType == AppLockCheckPasswordHostLayout.PasswordType.PASSCODE) ? R.id.password_content_layout
				: R.id.lock_pattern_layout };
	}

	private void setupHostView() {
		// Must run after initIntent, because setup and initContentLayouts depend on launchIntent
		// and passwordType.
		hostLayout = (AppLockCheckPasswordHostLayout) findViewById(R.id.applock_check_password_host_layout);
		hostLayout.setup(launchIntent, passwordType, hostViewListener);
		initContentLayouts();
	}

	private Handler handler = new Handler() {
	};

	private AppLockCheckPasswordHostLayout.OnHostViewListener hostViewListener = new AppLockCheckPasswordHostLayout.OnHostViewListener() {

		@Override
		public void onPasswordVerified() {
			finishWithSuccess();
		}

		@Override
		public void onSwitchMethod() {
			// Result 5 reaches the caller unchanged, because the overridden finish only rewrites
			// the result when the code is 4096.
			AppLockCheckPasswordHostActivity.this.setResultData(5);
			AppLockCheckPasswordHostActivity.this.finish();
		}

		@Override
		public void onForgotPassword() {
			if (DebugLog.enabled)
				DebugLog.log(TAG,
						"On about to trigger applock forgot password flow");

			/* 安全问题找回密码 */
			showForgotPasswordFlow();

			// The statistic is reported even when no safe question is set and
			// showForgotPasswordFlow returns without doing anything.
			PasswordStats.report("9", "1");
		}

		@Override
		public void onSecondaryAction() {
		}

	};

	/**
	 * Stores the code before calling setResult, so that finish, which locks the same monitor, sees
	 * the code that was set last.
	 */
	private synchronized void setResultData(int resultCode) {
		if (DebugLog.enabled)
			DebugLog.log(TAG, "setResultData:" + resultCode);
		this.resultCode = resultCode;
		setResult(resultCode);
	}

	private static final String TAG = "AppLockCheckPasswordHostActivity";

	private void handleResultIntent(Intent data) {
	}

	private void initIntent() {
		launchIntent = getIntent();
		parseExtras();
	}

	private void parseExtras() {
		Intent intent = launchIntent;
		if (intent == null)
			return;

		if (intent.hasExtra("extra_intent"))
			extraIntent = (Intent) intent
					.getParcelableExtra("extra_intent");
		else
			extraIntent = null;

		cancelIntent = (Intent) intent
				.getParcelableExtra("extra_cancel_intent");
		launchFromApplock = intent.getBooleanExtra(
				"launch_from_applock", false);
		title = intent.getStringExtra("extra_title");
		backToMain = intent.getBooleanExtra("extra_back_to_main",
				false);
		fromWidget = intent.getBooleanExtra("extra_from_widget",
				false);

		advancedProtectionGuard = intent.getBooleanExtra(
				"launch_mode_advanced_protection_guard", false);

		useVaultPassword = intent.getBooleanExtra(
				"use_vault_password", false);
		// Index into PasswordType.values(): 0 (the default) is NONE, 1 is PATTERN, 2 is PASSCODE,
		// and any other value throws ArrayIndexOutOfBoundsException during onCreate.
		int i = intent.getIntExtra(
				"extra_password_implementation", 0);
		passwordType = AppLockCheckPasswordHostLayout.PasswordType.values()[i];
	}

	private void finishWithSuccess() {
		// Marks the pattern as verified in preferences before the extra intent is started or the
		// result is returned.
		PrefSettingsModel.getInstance().saveCmsPatternVerified(true);

		if (this.extraIntent != null) {
			startActivity(extraIntent);
			setResultData(RESULT_OK);
			finish();
			// overridePendingTransition takes effect after startActivity and finish, so calling it
			// here makes the extra intent slide in from the right when that intent asks for it.
			if (extraIntent.getBooleanExtra(
					"launch_nex_activity_with_slide_anim", false)) {
				overridePendingTransition(
						R.anim.intl_slide_in_from_right,
						R.anim.activity_no_move);
			}
		} else {
			setResultData(RESULT_OK);
			finish();
		}
	}

	private void onExitRequested() {
	}

	private void startSafeQuestion() {
		// Request code 99 routes the safe-question result to onActivityResult, where RESULT_OK
		// opens the change-password screen.
		Intent intent = new Intent(this, AppLockSafeQuestionActivity.class);
		intent.putExtra("password_reset", true);
		intent.putExtra("start_for_result", true);
		startActivityForResult(intent, 99);
	}

	private void showForgotPasswordFlow() {
		if (DebugLog.enabled)
			DebugLog.log(TAG, "Show confirm password credential dialog");
		// Without a saved safe question, the forgot-password action does nothing and the check
		// screen stays open.
		if (!PrefSettingsModel.getInstance().isApplockSafeQuestionSet())
			return;
		startSafeQuestion();
	}

	private void startChangePassword() {
		// A correctly answered safe question counts as verification, so the flag is saved before
		// the change-password screen opens with the title and the extra intent.
		PrefSettingsModel.getInstance().saveCmsPatternVerified(true);
		Intent intent = new Intent(this, AppLockChangePasswordActivity.class);
		intent.putExtra("label", title);
		intent.putExtra("intent", extraIntent);
		intent.putExtra("from_mode", 0);

		ActivityLauncher.startActivitySafely(this,intent);
		finish();
	}

	@Override
	public void finish() {
		// Locks the same monitor as setResultData, so the resultCode check and the cancel-intent
		// launch act on one consistent value.
		synchronized (this) {
			// cancelled: hand over to the cancel intent, if any
			if (resultCode == 4096) {
				if (cancelIntent != null) {
					ActivityLauncher.startActivitySafely(
							AppLockCheckPasswordHostActivity.this, cancelIntent);
					// Cleared after the launch, so a repeated finish call cannot start the cancel
					// intent a second time.
					cancelIntent = null;
				}
				setResult(RESULT_CANCELED);
			}
		}

		super.finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request codes 12 and 15 with RESULT_OK count as a verified password, 14 is handed to
		// handleResultIntent, and 99 comes from startSafeQuestion.
		switch (requestCode) {
		case 12:
		case 15:
			if (resultCode == RESULT_OK) {
				finishWithSuccess();
			}
			break;
		case 14:
			if (resultCode == RESULT_OK) {
				handleResultIntent(data);
			}
			break;
		case 99:
			if (resultCode == RESULT_OK) {
				startChangePassword();
			}
			break;

		default:
			break;
		}

	}

	@Override
	public void onBackPressed() {
		// The back action is reported under the screen that is actually visible, as the layout
		// derives it from child visibility, not under passwordType.
		if (this.hostLayout != null) {
			if (this.hostLayout.getPasswordType() == AppLockCheckPasswordHostLayout.PasswordType.PASSCODE) {
				PasswordStats.report("8", "2");
			} else if (this.hostLayout.getPasswordType() == AppLockCheckPasswordHostLayout.PasswordType.PATTERN) {
				PasswordStats.report("7", "2");
			} else {
				PasswordStats.report("0", "2");
			}
		}

		// Storing 4096 makes the finish triggered by super.onBackPressed start the cancel intent
		// and return RESULT_CANCELED.
		setResultData(4096);

		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (DebugLog.enabled)
			DebugLog.log(TAG, "onCreate");

		setContentView(R.layout.intl_activity_layout_applock_check_password_host);

		// initIntent must come before setupHostView, which reads passwordType and launchIntent.
		initIntent();
		setupHostView();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (DebugLog.enabled)
			DebugLog.log(TAG, "onDestroy");

		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered, so that exception is swallowed here.
		try {
			unregisterReceiver(resultReceiver);
		} catch (Exception e) {
		}
	}

	/**
	 * Counts back-key releases since the delayed finish was queued; the exit handler resets it to
	 * 0.
	 */
	private int backPressCount = 0;

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (this.hostLayout != null) {
				if (this.hostLayout.getPasswordType() == AppLockCheckPasswordHostLayout.PasswordType.PASSCODE) {
					PasswordStats.report("8", "2");
				} else if (this.hostLayout.getPasswordType() == AppLockCheckPasswordHostLayout.PasswordType.PATTERN) {
					PasswordStats.report("7", "2");
				} else {
					PasswordStats.report("0", "2");
				}
			}

			if (backToMain) {
				onExitRequested();
			}

			// the first back press schedules the finish
			if (backPressCount == 0) {
				// Only the first release queues the 500 ms finish, and later releases in that
				// window just reset the result and raise the count. For example, three quick
				// presses leave backPressCount at 3 with a single queued message.
				exitHandler.sendEmptyMessageDelayed(1, 500L);
			}
			setResultData(4096);
			backPressCount += 1;
			// Consuming the key-up event keeps the default Activity handling from also calling
			// onBackPressed.
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	private Handler exitHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Only message 1 is acted on: it resets the back-press count and finishes with
			// whatever result was set last.
			switch (msg.what) {
			case 1:
				backPressCount = 0;
				finish();
				break;
			default:

				break;
			}
			super.handleMessage(msg);
		}
	};

	private BroadcastReceiver resultReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			intent.getIntExtra("result", 0);
		}
	};

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (DebugLog.enabled)
			DebugLog.log(TAG, "onNewIntent");
		// Only an intent carrying the extra changes the flag; the new intent is not passed to
		// setIntent, so onResume still reads finish_on_pause from the original launch intent.
		if (intent != null && intent.hasExtra("resetPatternPassword")) {
			resetPatternPassword = intent
					.getBooleanExtra("resetPatternPassword", false);
			if (DebugLog.enabled)
				DebugLog.log(TAG, "onNewIntent(), mResetPatternPassword: "
						+ resetPatternPassword);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (DebugLog.enabled)
			DebugLog.log(TAG, "onPause");

		// Lets the layout drop pending pattern-reset messages and the hint timer before a possible
		// finish.
		this.hostLayout.onPause();

		if (this.finishOnPause) {
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (DebugLog.enabled)
			DebugLog.log(TAG, "onResume");

		if (getIntent() != null) {
			this.finishOnPause = getIntent().getBooleanExtra("finish_on_pause",
					false);
		}

		// Re-selects the visible pattern or passcode screen and refreshes both child layouts on
		// every resume.
		this.hostLayout.refresh();

		boolean resetPatternFlag = PrefSettingsModel.getInstance()
				.isResetPatternPassword();
		if (DebugLog.enabled)
			DebugLog.log(TAG, "mResetPatternPassword: " + resetPatternPassword
					+ ", resetPatternFlag: " + resetPatternFlag);

		// The stored reset flag is cleared whenever it or the flag from onNewIntent is set.
		if (this.resetPatternPassword || resetPatternFlag) {
			PrefSettingsModel.getInstance().saveResetPatternPassword(false);
		}
	}

	@Override
	protected void onStop() {
		if (DebugLog.enabled) {
			DebugLog.log(TAG, "onStop:" + isFinishing());
		}

		super.onStop();
	}
}
