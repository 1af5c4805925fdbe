/*
 * A settings menu that binds its rows to click and check listeners, keeps the default-browser
 * checkbox and the security row's new-function tip in step with the device, and reports each
 * action through SearchEngineHelper.reportSetting. Most rows replace the hosting activity's whole
 * content view with a sub-layout. The ad-block row starts a separate activity instead. A restore
 * dialog resets stored preferences and the package's preferred-activity defaults, then re-runs
 * onResume so the checkbox reflects the cleared state. A shared click timestamp makes onClick drop
 * taps that come too close together.
 */
package com.drarivik.toolkit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.armorfly.premium.R;
import com.drarivik.browser.ADBlockActivity;
import com.drarivik.browser.CloudConfig;
import com.drarivik.browser.env.AppConfig;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.browser.screen.controller.SetDefaultBrowserHelper;
import com.drarivik.browser.stats.AdBlockStats;
import com.drarivik.browser.ui.smart.widget.SmartDialog;
import com.drarivik.browser.utils.DeviceUtils;
import com.drarivik.browser.utils.MarketLauncher;
import com.drarivik.browser.view.impl.KActivitySpinner;
import com.drarivik.browser.view.impl.KCheckBox;
import com.drarivik.browser.view.impl.KSwitchButton;

import java.util.HashMap;
import java.util.Map;

public class MainSettingsView extends ToolkitContentView implements View.OnClickListener,
		KSwitchButton.OnKCheckBoxOnCheckListener {

	private KActivitySpinner proSetting;
	private KActivitySpinner securitySetting;
	private KActivitySpinner rateUsSetting;
	private KActivitySpinner feedbackSetting;
	private KActivitySpinner aboutSetting;
	private TextView restoreSettingView;
	private KCheckBox defaultBrowserCheckBox;
	private KActivitySpinner downloadSetting;

	/**
	 * Wall-clock time in milliseconds of the last click onClick accepted, used to drop repeat taps
	 * within 500 ms.
	 */
	private long lastClickTime;

	/**
	 * Whether the app was the default browser when setUp ran. It is still false during the
	 * refreshSettings call inside setUp, because it is assigned after that call.
	 */
	private boolean defaultBrowserAtSetup;

	public MainSettingsView(Context context) {
		super(context);
	}

	public MainSettingsView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MainSettingsView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setUp() {
		proSetting = (KActivitySpinner) this.findViewById(R.id.setting_pro);
		securitySetting = (KActivitySpinner) this
				.findViewById(R.id.setting_security);
		KActivitySpinner adblockSetting = (KActivitySpinner) this
				.findViewById(R.id.setting_adblock);
		adblockSetting.setOnClickListener(this);
		final View line = this.findViewById(R.id.adblock_line);

		// The ad-block row and its divider are made visible only when the cloud rule value is
		// positive. Otherwise they keep the visibility the layout declares.
		if (CloudConfig.getInstance().getAdblockRule() > 0) {
			adblockSetting.setVisibility(View.VISIBLE);
			line.setVisibility(View.VISIBLE);
		}

		defaultBrowserCheckBox = (KCheckBox) this
				.findViewById(R.id.setting_default_browser);
		restoreSettingView = (TextView) this.findViewById(R.id.restore_setting);
		rateUsSetting = (KActivitySpinner) this
				.findViewById(R.id.setting_rate_us);
		feedbackSetting = (KActivitySpinner) this
				.findViewById(R.id.setting_feedback);
		aboutSetting = (KActivitySpinner) this.findViewById(R.id.setting_about);
		downloadSetting = (KActivitySpinner) findViewById(R.id.setting_download);

		proSetting.setOnClickListener(this);
		securitySetting.setOnClickListener(this);
		defaultBrowserCheckBox.setOnCheckListener(this);
		rateUsSetting.setOnClickListener(this);
		feedbackSetting.setOnClickListener(this);
		aboutSetting.setOnClickListener(this);
		restoreSettingView.setOnClickListener(this);
		downloadSetting.setOnClickListener(this);
		// Clears the new-function tip flag as soon as the settings menu is built.
		PrefSettingsModel.getInstance().saveSettingNewfuncTip(false);
		refreshSettings();
		defaultBrowserAtSetup = DeviceUtils.isDefaultBrowser(mContext);
	}

	/**
	 * Re-reads the default-browser state into the checkbox, marks settings as refreshed and
	 * updates the security row's tip. If a default-browser request is pending, it reopens the
	 * system settings with the stored request type when no default browser is found and the app
	 * was not the default at setup. For example, a size of 0 with defaultBrowserAtSetup false
	 * reopens them.
	 */
	private void refreshSettings() {
		defaultBrowserCheckBox
				.setChecked(DeviceUtils.isDefaultBrowser(mContext));
		PrefSettingsModel.getInstance().setRefreshed(true);
		securitySetting
				.setNewFuncTip(PrefSettingsModel.getInstance().isNewFunctionAvailable());
		if (SetDefaultBrowserHelper.awaitingResult) {
			int browsers = DeviceUtils.getDefaultBrowsers(mContext).size();
			if (browsers <= 0 && !defaultBrowserAtSetup) {
				SetDefaultBrowserHelper.openDefaultBrowserSettings(
						getContext(), SetDefaultBrowserHelper.requestType);
			}
		}
	}

	/**
	 * For the default-browser box, the system settings are opened with request type 0 whatever the
	 * new value is. The checked state only selects report 1 or 2, and report (4, 90, 0) is then
	 * sent in both cases.
	 */
	@Override
	public void onCheckChanged(View view, boolean checked) {
		Map<String, Integer> params = new HashMap<String, Integer>();
		switch (view.getId()) {
		case R.id.setting_default_browser:
			SetDefaultBrowserHelper.openDefaultBrowserSettings(getContext(),
					0);
			if (checked) {
				SearchEngineHelper.reportSetting(4, 0, 1);
			} else {
				SearchEngineHelper.reportSetting(4, 0, 2);
			}
			SearchEngineHelper.reportSetting(4, 90, 0);
			break;
		default:
			break;
		}
	}

	/**
	 * Cookie and web settings are pushed only when sync is enabled. Otherwise leaving the menu
	 * changes nothing here.
	 */
	@Override
	public void onPause() {
		final PrefSettingsModel settingModel = PrefSettingsModel.getInstance();
		if (settingModel.isSyncEnabled()) {
			settingModel.refreshWebSettings();
			settingModel.applyCookieAndWebSettings();
		}
	}

	/**
	 * Paired with the MarketLauncher.openMarket call made by the rate-us row.
	 */
	@Override
	public void onDestroy() {
		MarketLauncher.dispose();
	}

	/**
	 * Re-reads device state so that returning from system settings shows the current default
	 * browser, then reports that the menu was shown.
	 */
	@Override
	public void onResume() {
		refreshSettings();
		SearchEngineHelper.reportSetting(12, 0, 1);
	}

	/**
	 * Re-syncs the checkbox and tip like refreshSettings. It skips the pending-request check and
	 * the stat report that onResume adds.
	 */
	@Override
	public void onNavigateBack() {
		super.onNavigateBack();
		defaultBrowserCheckBox
				.setChecked(DeviceUtils.isDefaultBrowser(this.mContext));
		securitySetting
				.setNewFuncTip(PrefSettingsModel.getInstance().isNewFunctionAvailable());
	}

	@Override
	public void onClick(View view) {
		// Debounce example: if the last accepted click was at 1000 and now is 1300, the difference
		// of 300 is dropped; at 1600 the difference of 600 is accepted. A difference of zero or
		// less, from the same millisecond or a clock moved backward, is also accepted.
		if (System.currentTimeMillis() - lastClickTime > 0
				&& (System.currentTimeMillis() - lastClickTime) < 500) {
			return;
		}
		lastClickTime = System.currentTimeMillis();
		Message msg = Message.obtain();
		// The context must be an Activity; any other context throws ClassCastException here.
		Activity act = (Activity) getContext();
		Map<String, Integer> params = new HashMap<String, Integer>();
		switch (view.getId()) {
		case R.id.setting_pro:
			// Swaps the activity's content in place rather than starting an activity; only the
			// ad-block branch starts a new activity.
			act.setContentView(R.layout.setting_pro_activity);
			SearchEngineHelper.reportSetting(2, 0, 0);
			break;
		case R.id.setting_security:
			act.setContentView(R.layout.setting_security_privacy_activity);
			SearchEngineHelper.reportSetting(1, 0, 0);
			break;
		case R.id.setting_adblock:
			AdBlockStats.reportAdBlock(AdBlockStats.ACTION_3,
					AdBlockStats.ACTION_0, AdBlockStats.ACTION_0, "");
			SearchEngineHelper.reportSetting(9, 0, 0);
			Intent intent = new Intent(act, ADBlockActivity.class);
			act.startActivity(intent);
			break;
		case R.id.setting_feedback:
			act.setContentView(R.layout.feedback_layout);
			SearchEngineHelper
					.reportSetting(5, 0, 0);
			break;
		case R.id.setting_rate_us:
			MarketLauncher
					.openMarket(getContext(), AppConfig.packageName);
			final PrefSettingsModel settingModel = PrefSettingsModel
					.getInstance();
			// The rating tip is turned off once the user has been sent to the store page.
			settingModel.saveGpRateTips(false);
			SearchEngineHelper.reportSetting(6, 0, 0);
			break;
		case R.id.setting_about:
			act.setContentView(R.layout.setting_new_about_activity);
			SearchEngineHelper.reportSetting(7, 106, 0);
			break;

		case R.id.restore_setting:
			showRestoreDefaultDialog();
			break;
		case R.id.setting_download:
			act.setContentView(R.layout.setting_download_activity);
			SearchEngineHelper.reportSetting(10, 0, 0);
			break;
		default:
			break;
		}
	}

	public void showRestoreDefaultDialog() {
		final Context context = this.getContext();
		SmartDialog dialog = new SmartDialog(context);

		final String[] strings = { context.getString(R.string.ok),

		context.getString(R.string.cancel) };
		// Dialog type 1 with OK at index 0 and Cancel at index 1; the close listener below tests
		// which against 0.
		dialog.showDialogByType(1,
				context.getString(R.string.setting_pro_restore_default), null,
				strings);
		dialog.setCloseListener(new SmartDialog.KSmartDialogListener() {
			@Override
			public void onDialogClosed(int which, boolean[] check) {
				if (which == 0) {
					// Resets the two "stateInfo" flags with commit, which writes synchronously
					// before the settings model is reset.
					SharedPreferences prefs = ((Activity) context)
							.getSharedPreferences("stateInfo", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean("ClearHistory", false);
					editor.putBoolean("NotAsk", false);
					editor.commit();
					PrefSettingsModel.getInstance().saveDisplayNewsFeed(true);
					PrefSettingsModel.getInstance().resetSettingsAndNotify();
					// Clears every default-handler choice this package holds, so the app stops
					// being the preferred browser. The onResume call that follows then unchecks
					// the box.
					context.getPackageManager().clearPackagePreferredActivities(context.getPackageName());
					onResume();
					SearchEngineHelper.reportSetting(8, 0, 1);
				} else {
					SearchEngineHelper.reportSetting(8, 0, 2);
				}
			}
		});
		dialog.showWithDelay();
	}

	@Override
	public void setTitle(Activity act) {
		act.setTitle(R.string.main_setting);
	}

}
