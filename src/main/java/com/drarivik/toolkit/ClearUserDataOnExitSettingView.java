/*
 * Shows four checkboxes for clearing history, cache, cookies and saved passwords on exit, each
 * backed by a flag in the PrefSettingsModel singleton. A change saves the flag and reports it
 * through SearchEngineHelper. onResume reloads all four boxes from the stored flags, and setUp
 * calls it once so the boxes start in the stored state.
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

public class ClearUserDataOnExitSettingView extends ToolkitContentView implements
        KSwitchButton.OnKCheckBoxOnCheckListener {
    private KCheckBox historyCheckBox;
    private KCheckBox cacheCheckBox;
    private KCheckBox cookieCheckBox;
    private KCheckBox passwordCheckBox;

    public ClearUserDataOnExitSettingView(Context context) {
        super(context);
    }

    public ClearUserDataOnExitSettingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ClearUserDataOnExitSettingView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Each checkbox id maps to its own save method and report code. The last report argument is 1
     * when checked and 2 when unchecked.
     */
    @Override
    public void onCheckChanged(View view, boolean check) {
        switch (view.getId()) {
        case R.id.clear_history_on_exit:
            PrefSettingsModel.getInstance().saveClearHistoryExit(check);
            SearchEngineHelper.reportSetting(1, 20, check ? 1 : 2);
            break;
        case R.id.clear_cache_on_exit:
            PrefSettingsModel.getInstance().saveClearCacheOnExit(check);
            SearchEngineHelper.reportSetting(1, 21, check ? 1 : 2);
            break;
        case R.id.clear_cookie_on_exit:
            PrefSettingsModel.getInstance().saveClearCookieOnExit(check);
            SearchEngineHelper.reportSetting(1, 22, check ? 1 : 2);
            break;

        case R.id.clear_password_on_exit:
            PrefSettingsModel.getInstance().saveClearPasswordFormOnExit(check);
            SearchEngineHelper.reportSetting(1, 23, check ? 1 : 2);
            break;

        default:
            break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        historyCheckBox.setChecked(PrefSettingsModel.getInstance()
                .isClearHistoryExit());
        cacheCheckBox.setChecked(PrefSettingsModel.getInstance()
                .isClearCacheOnExit());
        cookieCheckBox.setChecked(PrefSettingsModel.getInstance()
                .isClearCookieOnExit());
        passwordCheckBox.setChecked(PrefSettingsModel.getInstance()
                .isClearPasswordFormOnExit());

        // Records that this screen has been opened. This happens on every resume.
        PrefSettingsModel.getInstance().saveClearDataOnExitVisited(true);
    }

    @Override
    public void setTitle(Activity activity) {
        activity.setTitle(R.string.clear_data_on_exit);
    }

    @Override
    public void setUp() {
        historyCheckBox = (KCheckBox) findViewById(R.id.clear_history_on_exit);
        cacheCheckBox = (KCheckBox) findViewById(R.id.clear_cache_on_exit);
        cookieCheckBox = (KCheckBox) findViewById(R.id.clear_cookie_on_exit);
        passwordCheckBox = (KCheckBox) findViewById(R.id.clear_password_on_exit);

        historyCheckBox.setOnCheckListener(this);
        cacheCheckBox.setOnCheckListener(this);
        cookieCheckBox.setOnCheckListener(this);
        passwordCheckBox.setOnCheckListener(this);

        // Clears the stored tip flag as soon as the screen is set up, before the boxes are filled.
        PrefSettingsModel.getInstance().saveClearDataOnExitTip(false);
        // Fills the checkboxes from the stored flags, after their listeners have been attached.
        onResume();
    }
}
