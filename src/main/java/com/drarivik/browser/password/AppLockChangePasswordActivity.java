/*
 * Runs the screen where the user sets or changes a lock password, either as a pattern or as a
 * passcode. onCreate reads the intent extras, inflates the layout and binds the host layout with
 * hostViewListener. Outside vault mode it also shows a continue/cancel dialog. The host's
 * callbacks lead to one of three paths: proceed, which sets RESULT_OK, starts the waiting intent
 * and finishes; a plain finish; or a safe-question activity under request code 1, whose result
 * either completes the entry or cancels the screen. resultCode is shared between setResultData and
 * the overridden finish, which also handles the vault lock switch and the one-time close
 * animation.
 */
package com.drarivik.browser.password;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;

import com.armorfly.premium.R;
import com.drarivik.browser.MainController;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.browser.privatealbum.utils.AlbumStorage;
import com.drarivik.browser.screen.BrowserActivity;
import com.drarivik.browser.stats.WindowStats;
import com.drarivik.browser.ui.AppLockSafeQuestionActivity;
import com.drarivik.browser.ui.animation.AnimationChain;
import com.drarivik.browser.ui.smart.widget.SmartDialog;
import com.drarivik.browser.utils.ActivityLauncher;
import com.drarivik.browser.utils.BrowserModeUtil;
import com.drarivik.browser.utils.KsBaseFragmentActivity;
import com.drarivik.debug.DebugLog;

public class AppLockChangePasswordActivity extends KsBaseFragmentActivity
		implements ActivityCompat.OnRequestPermissionsResultCallback {

	private AppLockChangePasswordHostLayout.PasswordType passwordType;
	private int resetDefaultPsw = 0;
	private boolean safeQuestionLaunched = false;
	private boolean pendingFlag = false;
	private Intent nextIntent = null;
	private Intent cancelIntent = null;
	private boolean recommendInstalledApp = false;
	private boolean setPasswordByNonAppLock = false;
	private boolean lockStatusSwitched = false;

	private AppLockChangePasswordHostLayout hostLayout;

	private int resultCode = 0;

	private int reservedW = 0;
	private int reservedX = 0;

	/**
	 * Synchronized on the same monitor as the block in finish(), so finish reads the resultCode
	 * that matches the result last passed to setResult.
	 */
	private synchronized void setResultData(int code, Intent data) {
		if (DebugLog.enabled)
			DebugLog.log("AppLockChangePasswordActivity", "setResultData:" + code);

		resultCode = code;
		setResult(code, data);
	}

	/**
	 * nextIntent stays null when the extra is absent; startNextActivity then only sets RESULT_OK
	 * and finishes.
	 */
	private void handleIntent(Intent intent) {
		// The check screen's forgot flow passes the intent that was waiting for the unlock.
		nextIntent = intent.getParcelableExtra("intent");
	}

	private void setResultCode(int code) {
		setResultData(code, null);
	}

	private void showSetPasswordDialog() {
		String[] items = new String[]{
				getResources().getString(R.string.set_password_dialog_continue),
				getResources().getString(R.string.set_password_dialog_cancel)};
		final SmartDialog dialog = new SmartDialog(getActivityContext());
		dialog.setPresetTitle(getResources().getString(R.string.set_password_dialog_title));
		dialog.showDialogByType(9, getResources().getString(R.string.set_password_dialog_content), null, items);
		// Button index 0 only logs and leaves the screen open. Indexes 1 and 3 each log their own
		// event, set RESULT_CANCELED and finish. The dialog is dismissed in every case, including
		// any other index.
		SmartDialog.KSmartDialogListener itemClickListener = new SmartDialog.KSmartDialogListener() {
			@Override
			public void onDialogClosed(int buttonIndex, boolean[] checked) {
				switch (buttonIndex) {
					case 3:
						WindowStats.reportWindow(7, 9, 0);
						setResultCode(RESULT_CANCELED);
						finish();
						break;
					case 0:
						WindowStats.reportWindow(7, 6, 0);
						break;
					case 1:
						WindowStats.reportWindow(7, 3, 0);
						setResultCode(RESULT_CANCELED);
						finish();
						break;
				}
				dialog.dismissSafely();
			}
		};
		dialog.setCloseListener(itemClickListener);
		// Logs that the dialog was shown, before the delayed show.
		WindowStats.reportWindow(7, 1, 0);
		dialog.showWithDelay();
	}

	/**
	 * RESULT_OK is set before the launch. Any Throwable from startActivity is swallowed, so
	 * finish() is always reached even if nextIntent cannot be started.
	 */
	private void startNextActivity() {
		setResultCode(RESULT_OK);

		if (DebugLog.enabled)
			DebugLog.log("AppLockChangePasswordActivity", "mIntentNext:" + nextIntent);

		try {
			if (nextIntent != null) {
				startActivity(nextIntent);
			} else {
				setResultCode(RESULT_OK);
			}
		} catch (Throwable e) {
		}

		finish();
	}

	/**
	 * Picks the done, background and vault views from whichever layout is visible, so hostLayout
	 * must already be bound. The shield scales 1 to 1.25 (200 ms), then 1.25 to 0.85 (200 ms),
	 * then 0.85 to 1 (500 ms), then shrinks to 0.4 while fading to 0.3 (400 ms). setFillAfter
	 * keeps each end state on the view.
	 */
	private void playCloseAnimation() {
		boolean isPattern = hostLayout.isPatternVisible();
		final View doneImg = findViewById(isPattern ? R.id.set_pattern_done_img : R.id.set_passcode_done_img);
		final View doneBg = findViewById(isPattern ? R.id.set_pattern_done_bg : R.id.set_passcode_done_bg);
		final View vaultImg = findViewById(isPattern ? R.id.pattern_privacy_vault_img : R.id.passcode_privacy_vault_img);

		// 盾牌抖动动画-1
		Animation shieldAnim1 = new ScaleAnimation(1, 1.25f, 1, 1.25f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		shieldAnim1.setInterpolator(new AccelerateInterpolator());
		shieldAnim1.setFillAfter(true);
		shieldAnim1.setDuration(200);
		// 盾牌抖动动画-2
		Animation shieldAnim2 = new ScaleAnimation(1.25f, 0.85f, 1.25f, 0.85f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		shieldAnim2.setInterpolator(new DecelerateInterpolator());
		shieldAnim2.setFillAfter(true);
		shieldAnim2.setDuration(200);
		// 盾牌抖动动画-3
		Animation shieldAnim3 = new ScaleAnimation(0.85f, 1, 0.85f, 1, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		shieldAnim3.setFillAfter(true);
		shieldAnim3.setDuration(500);
		// 盾牌缩小并变淡
		AnimationSet shieldAnim4 = new AnimationSet(true);
		shieldAnim4.addAnimation(new ScaleAnimation(1f, 0.4f, 1, 0.4f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f));
		shieldAnim4.addAnimation(new AlphaAnimation(1f, 0.3f));
		shieldAnim4.setFillAfter(true);
		shieldAnim4.setDuration(400);
		AnimationChain anim = new AnimationChain();
		// 绑定结束listener
		anim.setEndListener(new AnimationChain.SimpleAnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				doneImg.setVisibility(View.GONE);
				vaultImg.setVisibility(View.VISIBLE);
				// Calls super.finish rather than finish(), so the result, vault and animation
				// handling in the override does not run a second time.
				AppLockChangePasswordActivity.super.finish();
				overridePendingTransition(0, R.anim.kui_activity_fade_out);
				// The main controller's follow-up animation is posted 100 ms later, and only when
				// a BrowserActivity instance exists.
				if (BrowserActivity.getInstance() != null) {
					final MainController controller = BrowserActivity.getInstance().getMainController();
					controller.getHandler().postDelayed(new Runnable() {

						@Override
						public void run() {
							controller.startAnimationAndThen();
						}
					}, 100);
				}

			}
		});

		anim.append(shieldAnim1).append(shieldAnim2).append(shieldAnim3).append(shieldAnim4).start(doneImg);

		// 盾牌底部的背景动画
		Animation animbg1 = new ScaleAnimation(1, 1.05f, 1, 1.05f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		animbg1.setFillAfter(true);
		animbg1.setDuration(200);
		animbg1.setStartOffset(200);
		Animation animbg2 = new ScaleAnimation(1.05f, 1, 1.05f, 1, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		animbg2.setFillAfter(true);
		animbg2.setDuration(200);
		Animation animbg3 = new AlphaAnimation(1, 0);
		animbg3.setFillAfter(true);
		animbg3.setDuration(500);
		animbg3.setStartOffset(200);
		// The background pulses 1 to 1.05 and back, then fades to 0. It runs in its own chain
		// beside the shield chain, and only the shield chain's end listener finishes the activity.
		new AnimationChain().append(animbg1).append(animbg2).append(animbg3).start(doneBg);

	}

	/**
	 * Read the intent extras, like the kind of password setting
	 *
	 * @param intent the original intent from caller
	 */
	protected void readIntentExtras(Intent intent) {
		// The extra is an ordinal into PasswordType.values(): 0 is NONE (the default), 1 is
		// PATTERN, 2 is PASSCODE. Any other value throws ArrayIndexOutOfBoundsException here.
		int position = intent.getIntExtra("extra_password_implementation", 0);
		passwordType = AppLockChangePasswordHostLayout.PasswordType.values()[position];
		recommendInstalledApp = intent.getBooleanExtra("extra_is_recommend_installed_app", false);
		setPasswordByNonAppLock = intent.getBooleanExtra("extra_set_password_by_non_applock_feature", false);
		resetDefaultPsw = intent.getIntExtra("extra_reset_default_psw", 0);
		handleIntent(intent);
	}

	/**
	 * Finishes the flow and starts the next activity, if any
	 */
	protected void proceed() {
		startNextActivity();
	}

	@Override
	public void finish() {
		if (DebugLog.enabled)
			DebugLog.log("AppLockChangePasswordActivity", "finish:" + resultCode + ", cancel:" + cancelIntent);
		synchronized (this) {
			// For result code 4096, cancelIntent is launched once and cleared, and the result is
			// forced to RESULT_CANCELED, all under the same lock as setResultData.
			if (resultCode == 4096) {
				if (cancelIntent != null) {
					ActivityLauncher.startActivitySafely(this, cancelIntent);
					cancelIntent = null;
				}
				setResult(RESULT_CANCELED);
			}
		}
		// Runs only on the first call to finish() while in vault mode, including one that only
		// starts the animation.
		if (BrowserModeUtil.isVaultMode() && !lockStatusSwitched) {
			lockStatusSwitched = true;
			AlbumStorage.switchLockStatus();
		}
		try {
			// The broadcast goes out before the animation starts. The preference is saved at once,
			// so any later finish() takes the super.finish branch. Exceptions from either branch
			// are swallowed.
			if (BrowserModeUtil.isVaultMode() &&
					!PrefSettingsModel.getInstance().hasShownLockAnimation()) {
				sendBroadcast(new Intent("ACTION_FINISH_ACTIVITY"));
				playCloseAnimation();
				PrefSettingsModel.getInstance().saveHasShownLockAnimation(true);
			} else {
				super.finish();
			}
		} catch (Exception e) {
		}

	}

	@Override
	public int[] getContentLayoutIds() {
		return new int[]{
				R.id.password_content_layout,
				R.id.pattern_content_layout};
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 is the safe-question activity started in onSafeQuestionRequested. On
		// RESULT_OK the entry that was waiting for it is completed through handleBack; any other
		// result cancels and closes this screen.
		if (requestCode == 1) {
			if (resultCode == RESULT_OK) {
				if (hostLayout != null)
					hostLayout.handleBack();
			} else {
				setResultCode(RESULT_CANCELED);
				finish();
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		if (intent != null) {
			// Must run before bind, because bind receives passwordType, which readIntentExtras
			// sets.
			readIntentExtras(intent);
		}

		setContentView(R.layout.intl_activity_layout_applock_change_password);
		hostLayout = (AppLockChangePasswordHostLayout) findViewById(R.id.applock_password_setting);
		hostLayout.bind(intent, passwordType, hostViewListener);
		initContentLayouts();
		if (!BrowserModeUtil.isVaultMode()) {
			showSetPasswordDialog();
		}

	}


	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (hostLayout != null)
			hostLayout.destroy();
	}

	/**
	 * Back is logged with a code for the visible mode: "8" for passcode, "7" for pattern, "0"
	 * otherwise. If an entry is already complete, back proceeds with RESULT_OK and the event is
	 * consumed. Otherwise RESULT_CANCELED is set and the key is passed on to the default handling.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// add statistic
			if (hostLayout != null) {
				if (hostLayout.getPasswordType() == AppLockChangePasswordHostLayout.PasswordType.PASSCODE) {
					PasswordStats.report("8", "2");
				} else if (hostLayout.getPasswordType() == AppLockChangePasswordHostLayout.PasswordType.PATTERN) {
					PasswordStats.report("7", "2");
				} else {
					PasswordStats.report("0", "2");
				}
			}
			if (hostLayout != null && hostLayout.canGoBack()) {
				proceed();
				return true;
			} else {
				setResultCode(RESULT_CANCELED);
			}
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (hostLayout != null)
			hostLayout.pause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * A field initializer, so it is assigned when the activity is constructed and is non-null by
	 * the time onCreate hands it to bind.
	 */
	private AppLockChangePasswordHostLayout.HostViewListener hostViewListener = new AppLockChangePasswordHostLayout.HostViewListener() {
		@Override
		public void onSafeQuestionRequested() {
			Intent intentSafeQuestion = new Intent(AppLockChangePasswordActivity.this, AppLockSafeQuestionActivity.class);
			intentSafeQuestion.putExtra("page_from_recommend", true);
			getIntent();
			safeQuestionLaunched = true;
			// Request code 1 is the value onActivityResult matches.
			startActivityForResult(intentSafeQuestion, 1);
		}

		@Override
		public void onBackRequested() {
			proceed();
		}

		@Override
		public void onFinishRequested() {
			finish();
		}
	};
}
