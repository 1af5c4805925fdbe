/*
 * Download settings screen with three rows: the maximum number of files downloaded at once, the
 * download location, and Wi-Fi-only downloading. setUp binds the rows and calls onResume, which
 * fills them from PrefSettingsModel and AlbumStorage. setTitle must run before a location click,
 * because it stores the activity whose content view a customized storage replaces. Changing the
 * count saves it and, when a BrowserActivity instance exists, sends the new count to
 * KBrowserService. The location flow records the folder shown at resume and reports on request 34
 * whether it changed.
 */
package com.drarivik.toolkit;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;

import com.armorfly.premium.R;
import com.drarivik.browser.KBrowserService;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.browser.privatealbum.LocationSelectionActivity;
import com.drarivik.browser.privatealbum.utils.AlbumStorage;
import com.drarivik.browser.screen.BrowserActivity;
import com.drarivik.browser.screen.controller.ChoiceSearchEngineController;
import com.drarivik.browser.stats.DownloadLocationStats;
import com.drarivik.browser.view.impl.KActivitySpinner;
import com.drarivik.browser.view.impl.KButtonItem;
import com.drarivik.browser.view.impl.KCheckBox;
import com.drarivik.browser.view.impl.KSwitchButton;

/**
 * 下载设置
 * 
 */
public class DownloadSettingView extends ToolkitContentView implements
                View.OnClickListener,
                KSwitchButton.OnKCheckBoxOnCheckListener {
	private KButtonItem mdSelect; // 多文件下载数量
	private KActivitySpinner locationSelect; // 下载位置
	private KCheckBox mWifiDownloadSwitch; // Wifi下载
	private View mLocationSelectLine;
	/**
	 * Set in setTitle and used only by the location click to replace the content view.
	 */
	private Activity activity;

	public DownloadSettingView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public DownloadSettingView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DownloadSettingView(Context context) {
		super(context);
	}

    /**
     * Storage folder as of the last onResume, compared after the location picker returns to tell
     * whether it changed.
     */
    private String savedLocation = "";

	@Override
	public void handleActivityResult(final int requestCode,
            final int resultCode, final Intent data) {
		super.handleActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case 34:
			// The state is 8 when the folder is unchanged since onResume and 9 when it differs;
			// the result code is not checked, so a cancelled picker also reports.
			int state = (savedLocation.equals(AlbumStorage.getStorageDir())) ? 8 : 9;
			int location = DownloadLocationStats.getLocationType(savedLocation, AlbumStorage.getStorageDir());
			DownloadLocationStats.reportDownloadLocation(state, location);
			
			break;

		default:
			break;
		}
	}

	@Override
	public void onCheckChanged(View view, boolean isChecked) {
		switch (view.getId()) {
		case R.id.wifi_download_switch:
			PrefSettingsModel.getInstance().saveWifiDownloadOnly(isChecked);
			// Saves first, then reports with 1 when the switch is on and 2 when it is off.
			SearchEngineHelper.reportSetting(10, 72, (isChecked ? 1 : 2));
			break;
		}
	}

	@Override
	public void onResume() {
		Resources res = getContext().getResources();
		// init wifi download switch
		PrefSettingsModel inst = PrefSettingsModel.getInstance();
		mWifiDownloadSwitch.setChecked(inst.isWifiDownloadOnly());

		// init file count setting
		mdSelect.setSummary((String) res
				.getText(R.string.setting_md_select_summary));
		// Shows the stored count as plain text, e.g. 3.
		mdSelect.setContent(String.valueOf(PrefSettingsModel.getInstance()
				.getMaxDlFileNum()));
		// init location setting
		mLocationSelectLine.setVisibility(View.VISIBLE);
		locationSelect.setVisibility(View.VISIBLE);
		locationSelect.setSummary(AlbumStorage.getStorageDir());
        // The summary and savedLocation take the same value here, so a return from request 34 is
        // compared against what the user last saw.
        savedLocation = AlbumStorage.getStorageDir();
	}

	@Override
	public void onNavigateBack() {
		super.onNavigateBack();
		// Refreshes the summary when navigating back, since the location layout can change the
		// folder without delivering a result.
		locationSelect.setSummary(AlbumStorage.getStorageDir());
	}

	@Override
	public void onClick(View v) {
		Intent intent = null;

		switch (v.getId()) {
		case R.id.md_select:
			Context context = this.getContext();
			boolean isNightMode = PrefSettingsModel.getInstance().isNightMode();
			// Reuses the search engine chooser dialog with 1 as its type argument; the chosen
			// index is zero-based, so index 0 stores a count of 1.
			ChoiceSearchEngineController.showSearchEngineDialog(
					context,
					isNightMode,
					1,
					new ChoiceSearchEngineController.SearchEngineChangeListener() {
						@Override
						public void onChange(String newName, int index) {
							// Saved before the service is notified, so preferences hold the new
							// count even when BrowserActivity has no instance and no intent is
							// sent.
							PrefSettingsModel.getInstance().saveMaxDlFileNum(index + 1);
							if (BrowserActivity.getInstance() != null) {
								Intent intent = new Intent(
										"UPDATE_DOWNLOAD_COUNT");
								// The explicit component sends the intent to KBrowserService
								// regardless of its action string.
								intent.setComponent(new ComponentName(
										BrowserActivity.getInstance().getApplicationContext(),
										KBrowserService.class));
								intent.putExtra(
										"download_thread_count",
										index + 1);
								BrowserActivity.getInstance()
										.getApplicationContext()
										.startService(intent);
							}
							mdSelect.setContent(String.valueOf(index + 1));
							SearchEngineHelper.reportSetting(10, 70, 0);
						}
					});
			break;
		case R.id.location_select:
			// With customized storage, the activity's content is replaced by the location layout
			// in place; otherwise LocationSelectionActivity opens with request code 34, which
			// handleActivityResult reports on.
			if (AlbumStorage.isStorageCustomized()) {
				this.activity.setContentView(R.layout.setting_download_location_activity);
			} else {
				intent = new Intent(getContext(),
						LocationSelectionActivity.class);
				((Activity) getContext()).startActivityForResult(intent,
						34);
			}
			
			// The click is reported in both branches.
			DownloadLocationStats.reportDownloadLocation(1, 0);
			
			break;
		}
    }

	@Override
	public void setTitle(Activity activity) {
		activity.setTitle(R.string.setting_download_title);
		this.activity = activity;
		
		// Hides the three action buttons in the activity's bar while this screen is shown.
		activity.findViewById(R.id.action_right).setVisibility(View.GONE);
		activity.findViewById(R.id.action_setting).setVisibility(View.GONE);
		activity.findViewById(R.id.action_lock).setVisibility(View.GONE);
	}

	@Override
	public void setUp() {
		mdSelect = (KButtonItem) findViewById(R.id.md_select);
		locationSelect = (KActivitySpinner) findViewById(R.id.location_select);
		mWifiDownloadSwitch = (KCheckBox) findViewById(R.id.wifi_download_switch);
		mLocationSelectLine = findViewById(R.id.location_select_line);

		mdSelect.setOnClickListener(this);
		locationSelect.setOnClickListener(this);
		mWifiDownloadSwitch.setOnCheckListener(this);

		mdSelect.setIsSummaryVisible(true);
		locationSelect.setIsSummaryVisible(true);
		// Filling the values here means the rows show the current settings as soon as setUp
		// returns.
		onResume();
    }
}
