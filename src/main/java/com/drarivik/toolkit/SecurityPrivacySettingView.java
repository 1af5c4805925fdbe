/*
 * Builds and drives a security and privacy settings page. setUp looks up every row, registers this
 * object as the click and check listener, and picks a request code. It then calls onResume, which
 * fills each row from PrefSettingsModel and shows one of two password groups depending on
 * BrowserModeUtil.isCurrentMode. Check toggles write to the preferences at once, and clicks open
 * dialogs or activities. Password actions run as chains of startActivityForResult request codes
 * that handleActivityResult continues, for example 21 then 33 to change a password and 32 to
 * remove it. The hosting context must be an Activity, because several methods cast it to one.
 */
package com.drarivik.toolkit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.armorfly.premium.R;
import com.drarivik.browser.LockController;
import com.drarivik.browser.lockpattern.LockPatternUtils;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.browser.password.AppLockChangePasswordActivity;
import com.drarivik.browser.password.AppLockCheckPasswordHostActivity;
import com.drarivik.browser.privatealbum.utils.AlbumStorage;
import com.drarivik.browser.screen.BrowserActivity;
import com.drarivik.browser.screen.controller.ChoiceSearchEngineController;
import com.drarivik.browser.stats.WindowStats;
import com.drarivik.browser.ui.AppLockSafeQuestionActivity;
import com.drarivik.browser.ui.smart.widget.SmartDialog;
import com.drarivik.browser.utils.BrowserModeUtil;
import com.drarivik.browser.view.impl.KActivitySpinner;
import com.drarivik.browser.view.impl.KButtonItem;
import com.drarivik.browser.view.impl.KCheckBox;
import com.drarivik.browser.view.impl.KSwitchButton;
import ks.cm.antivirus.privatebrowsing.js.JsEngine;

import java.util.HashMap;

public class SecurityPrivacySettingView extends ToolkitContentView implements
		View.OnClickListener, KSwitchButton.OnKCheckBoxOnCheckListener {

	private KButtonItem doNotTrackItem;
	private KCheckBox fraudPreventionBox;
	private KCheckBox downloadsProtectionBox;
	private KCheckBox usageDataBox;

	private KActivitySpinner changePasswordSpinner;
	private KActivitySpinner removePasswordSpinner;
	private KCheckBox hideTrackBox;
	private KActivitySpinner changeSecurityQuestionsSpinner;
	private KCheckBox fingerprintBox;
	private KButtonItem lockTimeItem;
	private KCheckBox lockOnOpenBox;
	private KCheckBox showLockModeHintsBox;

	private KButtonItem savePasswordItem;
	private KActivitySpinner clearUserDataSpinner;
	private KActivitySpinner clearUserDataOnExitSpinner;
	private KCheckBox websiteProtectionBox;

	private TextView passwordTitle;
	private TextView securityTitle;
	private TextView privacyTitle;
	private TextView lockTimeTitle;

	private KActivitySpinner setPasswordSpinner;

	private LinearLayout passwordGroup1;
	private LinearLayout passwordGroup2;
	private View lockTimeGroup;

	/**
	 * Time in milliseconds of the last accepted click; onClick drops any click that arrives less
	 * than 500 ms after it.
	 */
	private long lastClickTime;

	public SecurityPrivacySettingView(Context context) {
		super(context);
	}

	public SecurityPrivacySettingView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SecurityPrivacySettingView(Context context, AttributeSet attrs,
			int defaltStyle) {
		super(context, attrs, defaltStyle);
	}

	/**
	 * Linear search that returns the first index holding value, or defaultIndex when none matches.
	 * For {0, 1} and value 1 it returns 1. For value 5 the loop stops with index equal to the
	 * length, so the default is returned. An empty array also gives the default.
	 */
	private int indexOfValue(int[] values, int value, int defaultIndex) {
		int index = 0;
		for (int N = values.length; index < N; index++) {
			if (values[index] == value) {
				break;
			}
		}
		return index == values.length ? defaultIndex : index;
	}

	/**
	 * Opens the password-check screen; its result comes back through handleActivityResult with the
	 * same requestCode, which decides the next step.
	 */
	private void startPasswordCheck(int requestCode) {
		Intent intent = new Intent(getContext(),
				AppLockCheckPasswordHostActivity.class);
		((Activity) getContext()).startActivityForResult(intent, requestCode);
	}

	/**
	 * Sets the launching-inner-activity flag before the start and always uses request code 31,
	 * which handleActivityResult has no case for, so that result ends in its default branch.
	 */
	private void startIntentWithPasswordUnlock(Intent intent) {
		PrefSettingsModel.getInstance().setLaunchingInnerActivity(true);
		((Activity) getContext()).startActivityForResult(intent, 31);
	}

	/**
	 * Callers pass 33, after a verified check or directly outside the current mode, or 22 to set a
	 * first password; handleActivityResult shows the matching success toast for either code.
	 */
	private void startChangePassword(int requestCode) {
		// 未设置密码修改密码
		Intent intent = new Intent(getContext(),
				AppLockChangePasswordActivity.class);
		((Activity) getContext()).startActivityForResult(intent, requestCode);
	}

	/**
	 * Shows a two-button confirm dialog. Nothing is removed here: action 1 only starts a password
	 * check with code 32, and the password is cleared later in handleActivityResult if that check
	 * returns RESULT_OK. Each close action reports its own window stat.
	 */
	private void showRemovePasswordDialog() {
		String buttons[] = new String[] {
				getResources().getString(R.string.setting_cancle),
				getResources().getString(R.string.safe_ui_danger_remove) };
		SmartDialog smartDialog = new SmartDialog(getContext());
		smartDialog.setPresetTitle(getResources().getString(
				R.string.remove_password_dialog_title));
		smartDialog.showDialogByType(9,
				getResources().getString(
						R.string.remove_password_dialog_content), null,
				buttons);
		smartDialog.setCloseListener(new SmartDialog.KSmartDialogListener() {

			@Override
			public void onDialogClosed(int action, boolean[] selections) {
				switch (action) {
				case 0:
					// 取消
					WindowStats.reportWindow(8, 3, 0);
					break;
				case 1:
					// 删除
					startPasswordCheck(32);
					SearchEngineHelper.reportSetting(1, 9, 0);
					WindowStats.reportWindow(8, 6, 0);
					break;
				case 3:
					// 退出
					WindowStats.reportWindow(8, 9, 0);
					break;
				}
			}
		});

		// The open stat is reported before the dialog appears, so it is counted even if the user
		// then exits with action 3.
		WindowStats.reportWindow(8, 1, 0);

		smartDialog.showWithDelay();
	}

	/**
	 * Empties both stored secrets, records that a password was removed once and resets the
	 * bottom-shown flag; only the successful 32 result reaches this.
	 */
	private void clearPassword() {
		PrefSettingsModel.getInstance().savePasscode("");
		// 同时要清空图案锁的记录
		LockPatternUtils.PatternPasswordStore.getInstance().save("");
		PrefSettingsModel.getInstance().markPasswordRemovedEver();
		PrefSettingsModel.getInstance().setAdvAlreadyOnBottomShown(false);
	}

	/**
	 * The extra marks the question screen as opened from the forgot-password path; it goes through
	 * startIntentWithPasswordUnlock, so it returns with code 31.
	 */
	private void startSecurityQuestionReset() {
		Intent intent = new Intent(getContext(),
				AppLockSafeQuestionActivity.class);
		intent.putExtra("page_from_forgot_pw", true);
		startIntentWithPasswordUnlock(intent);
	}

	/**
	 * Super runs first, then each known request code acts only on RESULT_OK. A cancelled check
	 * stops its chain: 21 leads to 33, 30 leads to the question screen and 32 leads to the
	 * removal.
	 */
	@Override
	public void handleActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.handleActivityResult(requestCode, resultCode, intent);
		switch (requestCode) {
		case 32:
			if (resultCode == Activity.RESULT_OK) {
				this.clearPassword();
				Toast.makeText(getContext(), R.string.remove_password_success,
						Toast.LENGTH_LONG).show();

				// Runs only after a successful removal, right after the passcode and pattern were
				// emptied.
				AlbumStorage.switchLockStatus();
			}
			break;

		case 30:
			if (resultCode == Activity.RESULT_OK) {
				startSecurityQuestionReset();
			}
			break;

		case 21:
			// password verified, go on to change it
			if (resultCode == Activity.RESULT_OK) {
				startChangePassword(33);
			}
			break;
		case 33:
			if (resultCode == Activity.RESULT_OK) {
				Toast.makeText(getContext(),
						R.string.intl_applock_setting_password_changed_success,
						Toast.LENGTH_LONG).show();
			}
			break;
		case 22:
			if (resultCode == Activity.RESULT_OK) {
				// 普通模式未设置密码设置密码
				Toast.makeText(getContext(), R.string.set_password_success,
						Toast.LENGTH_LONG).show();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Dispatches on the view id. Each toggle is saved to PrefSettingsModel as soon as it changes,
	 * so no separate save step exists. The usage-data and downloads toggles also report a stat
	 * with 1 for on and 2 for off.
	 */
	@Override
	public void onCheckChanged(View v, boolean isChecked) {
		new HashMap<String, String>();
		final int switchId = v.getId();
		switch (switchId) {
		case R.id.hide_track:
			PrefSettingsModel.getInstance().saveHideTrack(isChecked);
			break;
		case R.id.fingerprint:
			PrefSettingsModel.getInstance().saveFingerprint(isChecked);
			break;
		case R.id.lock_on_open:
			PrefSettingsModel.getInstance().saveLockOnOpen(isChecked);
			break;
		case R.id.show_lock_mode_hints:
			PrefSettingsModel.getInstance().saveShowLockModeHints(isChecked);
			break;
		case R.id.using_infor_and_crash_data_switch:
			PrefSettingsModel.getInstance().saveJoinUe(isChecked);
			SearchEngineHelper.reportSetting(1, 7, isChecked ? 1 : 2);

			break;
		case R.id.fraud_prevention:
			PrefSettingsModel.getInstance().saveFraudPrevention(isChecked);
			break;
		case R.id.website_protection:
			PrefSettingsModel.getInstance().saveWebProtection(isChecked);
			break;
		case R.id.downloads_protection:
			PrefSettingsModel.getInstance().saveDownloadsProtection(isChecked);

			SearchEngineHelper.reportSetting(1, 8, isChecked ? 1 : 2);

			break;
		}

	}

	/**
	 * Re-reads every setting so the rows match the stored values after returning from another
	 * screen. In the current mode group 1 and the lock-time group are shown; otherwise only group
	 * 2 is shown.
	 */
	@Override
	public void onResume() {
		super.onResume();

		if (BrowserModeUtil.isCurrentMode()) {
			passwordGroup1.setVisibility(View.VISIBLE);
			passwordGroup2.setVisibility(View.GONE);
			lockTimeGroup.setVisibility(View.VISIBLE);
		} else {
			passwordGroup1.setVisibility(View.GONE);
			passwordGroup2.setVisibility(View.VISIBLE);
			lockTimeGroup.setVisibility(View.GONE);
		}

		if (PrefSettingsModel.getInstance().isDoNotTrack()) {
			doNotTrackItem.setContent(getResources().getString(
					R.string.setting_do_not_track_content_on));
		} else {
			doNotTrackItem.setContent(getResources().getString(
					R.string.setting_do_not_track_content_off));
		}
		// The callback is registered on every resume so the do-not-track row text follows changes
		// made in DoNotTrackSettingView.
		DoNotTrackSettingView
				.setOnCheckedCallBack(new DoNotTrackSettingView.OnCheckedCallBack() {

					@Override
					public void onChecked(boolean isChecked) {
						if (isChecked) {
							doNotTrackItem
									.setContent(getResources()
											.getString(
													R.string.setting_do_not_track_content_on));
						} else {
							doNotTrackItem
									.setContent(getResources()
											.getString(
													R.string.setting_do_not_track_content_off));
						}
					}
				});
		fraudPreventionBox
				.setChecked(PrefSettingsModel.getInstance().isFraudPrevention());
		downloadsProtectionBox.setChecked(PrefSettingsModel.getInstance()
				.isDownloadsProtection());
		usageDataBox.setChecked(PrefSettingsModel.getInstance().isJoinUe());
		hideTrackBox.setChecked(PrefSettingsModel.getInstance().isHideTrack());
		fingerprintBox.setChecked(PrefSettingsModel.getInstance().isFingerprint());
		// Only lock modes 1 and 0 have labels; any other value leaves the row text as it was.
		if (PrefSettingsModel.getInstance().getLockMode() == 1) {
			lockTimeItem
					.setContent(getResources()
							.getString(
									R.string.setting_security_lock_on_every_privacy_access_title));
		} else if (PrefSettingsModel.getInstance().getLockMode() == 0) {
			lockTimeItem
					.setContent(getResources()
							.getString(
									R.string.setting_security_lock_when_exit_or_screen_off_title));
		}
		lockOnOpenBox.setChecked(PrefSettingsModel.getInstance().isLockOnOpen());
		showLockModeHintsBox.setChecked(PrefSettingsModel.getInstance()
				.isShowLockModeHints());
		websiteProtectionBox.setChecked(PrefSettingsModel.getInstance()
				.isWebProtection());
		clearUserDataOnExitSpinner.setNewFuncTip(PrefSettingsModel.getInstance()
				.isClearDataOnExitTip());
	}

	/**
	 * Refreshes the clear-data-on-exit tip when navigating back, the same way the end of onResume
	 * does.
	 */
	@Override
	public void onNavigateBack() {
		super.onNavigateBack();
		clearUserDataOnExitSpinner.setNewFuncTip(PrefSettingsModel.getInstance()
				.isClearDataOnExitTip());
	}

	/**
	 * Shows a single-choice dialog whose labels come from one resource array and whose stored
	 * values come from a parallel int array at the same positions. The current mode is preselected
	 * through indexOfValue, and row 0 is used when the stored mode is not in the array.
	 */
	private void showLockTimeDialog() {
		Context context = getContext();
		final int[] feeds = context.getResources().getIntArray(
				R.array.pref_lock_mode_value);
		String[] lockModeStrings = context.getResources().getStringArray(
				R.array.pref_lock_mode);

		// The lock controller is fetched once when the dialog is built and is reused by the
		// selection listener.
		final LockController lockController = (LockController) BrowserActivity
				.getInstance().getMainController()
				.getService(18);

		SmartDialog dlg = new SmartDialog(context);
		dlg.showDialogByType(5, null, null, null);

		dlg.setSimpleChoices(getResources().getText(R.string.setting_lock_time),
				lockModeStrings,
				indexOfValue(feeds, PrefSettingsModel.getInstance().getLockMode(), 0));

		dlg.setItemSelectedListener(new SmartDialog.KSmartDialogItemSelectedListener() {

			@Override
			public void onItemSelected(int pos) {
				// Ignores positions outside the value array, so a mismatch between the two
				// resource arrays cannot index past feeds.
				if (pos >= 0 && pos < feeds.length) {
					PrefSettingsModel.getInstance().saveLockMode(feeds[pos]);
					// The new mode is saved before the controller refreshes, so the refresh sees
					// the new value.
					lockController.refreshlockState();
					if (feeds[pos] == 1) {
						lockTimeItem
								.setContent(getResources()
										.getString(
												R.string.setting_security_lock_on_every_privacy_access_title));
					} else if (feeds[pos] == 0) {
						lockTimeItem
								.setContent(getResources()
										.getString(
												R.string.setting_security_lock_when_exit_or_screen_off_title));
					}
					SearchEngineHelper.reportSetting(1, 3, 0);
				}
			}
		});
		dlg.updateWindowSize(false, -1);
		dlg.showWithDelay();
	}

	/**
	 * Debounces clicks. With the last click at 1000 ms, a click at 1300 ms gives a difference of
	 * 300 and is dropped. A click at 1600 ms gives 600, is handled and becomes the new
	 * lastClickTime. The first click passes because the field starts at 0.
	 */
	@Override
	public void onClick(View v) {
		if ((System.currentTimeMillis() - lastClickTime) > 0
				&& (System.currentTimeMillis() - lastClickTime) < 500) {
			return;
		} else {
			lastClickTime = System.currentTimeMillis();
		}

		switch (v.getId()) {
		case R.id.change_password:
			// In the current mode the old password is verified first with code 21, and
			// handleActivityResult then opens the change screen with 33. In the other mode the
			// change screen opens directly.
			if (BrowserModeUtil.isCurrentMode()) {
				startPasswordCheck(21);
			} else {
				startChangePassword(33);
			}
			SearchEngineHelper.reportSetting(1, 1, 0);
			break;
		// Removal is offered only in the current mode; otherwise the click does nothing.
		case R.id.remove_password:
			if (BrowserModeUtil.isCurrentMode()) {
				showRemovePasswordDialog();
			}
			break;
		case R.id.change_security_questions:
			// The stat below is reported even when the mode check skips the password check.
			if (BrowserModeUtil.isCurrentMode()) {
				startPasswordCheck(30);
			}
			SearchEngineHelper.reportSetting(1, 2, 0);
			break;
		case R.id.lock_time:
			showLockTimeDialog();
			break;
		case R.id.save_password_in_security: {
			boolean isNight = PrefSettingsModel.getInstance().isNightMode();
			// Opens a choice dialog through ChoiceSearchEngineController; the chosen index comes
			// back to searchEngineChangeListener, which saves it.
			ChoiceSearchEngineController.showSearchEngineDialog(mContext,
					isNight, 17,
					searchEngineChangeListener);
		}
			break;
		case R.id.clear_user_data:
			BrowserActivity
					.getInstance()
					.getMainController()
					.showClearDataDialog(getContext(), 1);
			break;
		case R.id.clear_user_data_on_exit:
			((Activity) getContext()).setContentView(
					R.layout.setting_security_clean_user_data_on_exit_activity);
			SearchEngineHelper.reportSetting(1, 5, 0);
			break;
		case R.id.do_not_track:
			((Activity) getContext()).setContentView(
					R.layout.setting_do_not_track_layout);
			SearchEngineHelper.reportSetting(1, 6, 0);
			break;
		case R.id.set_password:
			// Setting a first password is available only outside the current mode and returns with
			// code 22.
			if (!BrowserModeUtil.isCurrentMode()) {
				startChangePassword(22);
			}
			break;
		}
	}

	@Override
	public void setTitle(Activity context) {
		context.setTitle(R.string.setting_security_title);
	}

	/**
	 * Saves the save-password choice only when it differs from the stored index. Indexes 0, 1 and
	 * 2 set the always-ask, auto-save and never-save labels and report stats 41, 42 and 43. Any
	 * other index is saved, but the label is left unchanged.
	 */
	private ChoiceSearchEngineController.SearchEngineChangeListener searchEngineChangeListener = new ChoiceSearchEngineController.SearchEngineChangeListener() {

		@Override
		public void onChange(String name, int index) {
			if (PrefSettingsModel.getInstance().getSavePasswordIndex() != index) {
				PrefSettingsModel.getInstance().saveSavePasswordIndex(index);
				if (index == 0) {
					savePasswordItem.setContent(getResources().getString(
									R.string.save_password_in_security_setting_always_ask));

					SearchEngineHelper.reportSetting(1, 24, 41);
				} else if (index == 1) {
					savePasswordItem.setContent(getResources().getString(
									R.string.save_password_in_security_setting_auto_save));

					SearchEngineHelper.reportSetting(1, 24, 42);
				} else if (index == 2) {
					savePasswordItem.setContent(getResources().getString(
							R.string.save_password_in_security_setting_never_save));

					SearchEngineHelper.reportSetting(1, 24, 43);
				}
			}

		}
	};

	/**
	 * Must run before onResume or onClick, since it assigns every view field those methods use. It
	 * looks up the rows, sets summaries and listeners, chooses request code 29 inside
	 * ToolkitActivity's setting layout or 28 otherwise, clears both new-function tip flags, and
	 * then calls onResume to load the stored values.
	 */
	@Override
	public void setUp() {
		setPasswordSpinner = (KActivitySpinner) this
				.findViewById(R.id.set_password);
		passwordGroup1 = (LinearLayout) this
				.findViewById(R.id.password_group1);
		passwordGroup2 = (LinearLayout) this
				.findViewById(R.id.password_group2);
		passwordTitle = (TextView) findViewById(R.id.password_title);
		securityTitle = (TextView) findViewById(R.id.security_title);
		privacyTitle = (TextView) findViewById(R.id.privacy_title);
		lockTimeTitle = (TextView) findViewById(R.id.lock_time_title);
		lockTimeGroup = findViewById(R.id.lock_time_group);
		passwordTitle.getPaint().setFakeBoldText(true);
		securityTitle.getPaint().setFakeBoldText(true);
		privacyTitle.getPaint().setFakeBoldText(true);
		lockTimeTitle.getPaint().setFakeBoldText(true);
		doNotTrackItem = (KButtonItem) findViewById(R.id.do_not_track);
		fraudPreventionBox = (KCheckBox) findViewById(R.id.fraud_prevention);
		downloadsProtectionBox = (KCheckBox) findViewById(R.id.downloads_protection);
		downloadsProtectionBox.setIsSummaryVisible(true);
		downloadsProtectionBox.setSummary(getResources().getString(
				R.string.setting_downloads_protection_content));
		usageDataBox = (KCheckBox) findViewById(R.id.using_infor_and_crash_data_switch);
		changePasswordSpinner = (KActivitySpinner) findViewById(R.id.change_password);
		removePasswordSpinner = (KActivitySpinner) findViewById(R.id.remove_password);
		hideTrackBox = (KCheckBox) findViewById(R.id.hide_track);
		changeSecurityQuestionsSpinner = (KActivitySpinner) findViewById(R.id.change_security_questions);
		fingerprintBox = (KCheckBox) findViewById(R.id.fingerprint);
		lockTimeItem = (KButtonItem) findViewById(R.id.lock_time);
		// Same lock-mode labelling as in onResume; onResume sets it again a few lines later.
		if (PrefSettingsModel.getInstance().getLockMode() == 1) {
			lockTimeItem
					.setContent(getResources()
							.getString(
									R.string.setting_security_lock_on_every_privacy_access_title));
		} else if (PrefSettingsModel.getInstance().getLockMode() == 0) {
			lockTimeItem
					.setContent(getResources()
							.getString(
									R.string.setting_security_lock_when_exit_or_screen_off_title));
		}
		lockOnOpenBox = (KCheckBox) findViewById(R.id.lock_on_open);
		showLockModeHintsBox = (KCheckBox) findViewById(R.id.show_lock_mode_hints);
		savePasswordItem = (KButtonItem) findViewById(R.id.save_password_in_security);
        // The save-password row is shown only when JsEngine reports support. Otherwise it is
        // hidden but still gets the click listener below.
        if (JsEngine.isSupported()) {
            savePasswordItem.setIsSummaryVisible(true);
            savePasswordItem.setSummary(getResources().getString(
                    R.string.save_password_in_security_setting_subtext));
            int saveSetting = PrefSettingsModel.getInstance().getSavePasswordIndex();
            if (saveSetting == 0) {
                savePasswordItem.setContent(getResources().getString(
                        R.string.save_password_in_security_setting_always_ask));
            } else if (saveSetting == 1) {
                savePasswordItem.setContent(getResources().getString(
                        R.string.save_password_in_security_setting_auto_save));
            } else if (saveSetting == 2) {
                savePasswordItem.setContent(getResources().getString(
                        R.string.save_password_in_security_setting_never_save));
            }
        } else {
            savePasswordItem.setVisibility(View.GONE);
        }
		clearUserDataSpinner = (KActivitySpinner) findViewById(R.id.clear_user_data);
		clearUserDataOnExitSpinner = (KActivitySpinner) findViewById(R.id.clear_user_data_on_exit);
		websiteProtectionBox = (KCheckBox) findViewById(R.id.website_protection);
		websiteProtectionBox.setIsSummaryVisible(true);
		websiteProtectionBox.setSummary(getResources().getString(
				R.string.setting_website_protection_content));
		doNotTrackItem.setOnClickListener(this);
		fraudPreventionBox.setOnCheckListener(this);
		downloadsProtectionBox.setOnCheckListener(this);
		usageDataBox.setOnCheckListener(this);
		changePasswordSpinner.setOnClickListener(this);
		removePasswordSpinner.setOnClickListener(this);
		hideTrackBox.setOnCheckListener(this);
		changeSecurityQuestionsSpinner.setOnClickListener(this);
		fingerprintBox.setOnCheckListener(this);
		lockOnOpenBox.setOnCheckListener(this);
		showLockModeHintsBox.setOnCheckListener(this);
		savePasswordItem.setOnClickListener(this);
		clearUserDataSpinner.setOnClickListener(this);
		clearUserDataOnExitSpinner.setOnClickListener(this);
		websiteProtectionBox.setOnCheckListener(this);
		lockTimeItem.setOnClickListener(this);
		setPasswordSpinner.setOnClickListener(this);

		boolean isInSetting = (getContext() instanceof ToolkitActivity)
				&& ((ToolkitActivity) getContext()).isSettingLayout();
		setRequestCode(isInSetting ? 29 : 28);
		PrefSettingsModel.getInstance().saveSecurityNewfuncTip(false);
		PrefSettingsModel.getInstance().saveSettingNewfuncTip(false);
		onResume();
	}


}
