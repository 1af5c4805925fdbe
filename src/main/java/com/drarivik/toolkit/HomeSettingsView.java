/*
 * Settings page with a single switch, for the most-visited section of the home page. setUp
 * registers the switch and calls onResume to show the stored value. Toggling it saves the
 * preference and reports the setting with state 1 for on and 2 for off.
 */
package com.drarivik.toolkit;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.armorfly.premium.R;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.browser.view.impl.KCheckBox;
import com.drarivik.browser.view.impl.KSwitchButton;

public class HomeSettingsView extends ToolkitContentView implements KSwitchButton.OnKCheckBoxOnCheckListener {

	private KCheckBox mostVisitBox;
	
	public HomeSettingsView(Context context) {
		super(context);
	}

	public HomeSettingsView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public HomeSettingsView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onCheckChanged(View v, boolean checked) {
		// Only the most-visited box is handled; other ids are ignored.
		switch (v.getId()) {
		case R.id.most_visit_module:
			PrefSettingsModel.getInstance().saveShowHomeMostVisit(checked);
            SearchEngineHelper.reportSetting(11, 0,
                    checked ? 1 : 2);
			break;
		}
	}
	
	@Override
	public void onResume() {
		// Loads the stored value again on each resume.
		mostVisitBox.setChecked(PrefSettingsModel.getInstance().isShowHomeMostVisit());
	}

	@Override
	public void setTitle(Activity window) {
		window.setTitle(R.string.home_module_manager);
	}

	@Override
	public void setUp() {
		mostVisitBox = (KCheckBox) findViewById(R.id.most_visit_module);
		mostVisitBox.setOnCheckListener(this);
		// Calling onResume here shows the stored state on the first display.
		onResume();	
	}
	
}
