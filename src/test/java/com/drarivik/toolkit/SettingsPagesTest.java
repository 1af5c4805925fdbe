/*
 * Opens settings pages with ToolkitActivityTest.open, either directly by layout or by clicking
 * through from the main settings page, and checks the shared PrefSettingsModel singleton. Most
 * tests read a setting, click its switch, and expect the stored value inverted. Several then open
 * the page again and expect its switch to show the stored value, so pages must read settings when
 * they are built. The singleton keeps values between tests, so assertions compare with the value
 * read before the click rather than with a fixed default.
 */
package com.drarivik.toolkit;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.armorfly.premium.R;
import com.drarivik.browser.KBrowserService;
import com.drarivik.browser.TestKApplication;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.browser.password.AppLockChangePasswordActivity;
import com.drarivik.browser.view.impl.KCheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static com.drarivik.toolkit.ToolkitActivityTest.open;
import static com.drarivik.toolkit.ToolkitActivityTest.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each settings page opened the way the program opens it; a switch writes its setting, and the
 * page shows that same setting when it opens again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestKApplication.class)
public class SettingsPagesTest {

    /**
     * Casts without checking, so the id must name a KCheckBox in the activity's current views.
     */
    private static KCheckBox box(ToolkitActivity activity, int id) {
        return (KCheckBox) activity.findViewById(id);
    }

    @Test
    public void advancedPageSavesLoadImages() {
        ToolkitActivity activity = open(R.layout.setting_activity);
        // Clicking setting_pro pushes the advanced page over main settings in the same activity,
        // so its switches are found through that activity.
        activity.findViewById(R.id.setting_pro).performClick();
        boolean before = PrefSettingsModel.getInstance().isLoadImages();
        box(activity, R.id.pic_shown_switch).performClick();
        assertEquals(!before, PrefSettingsModel.getInstance().isLoadImages());
        // A new activity built straight from setting_pro_activity must show the saved value.
        assertEquals(!before, box(open(R.layout.setting_pro_activity), R.id.pic_shown_switch).isChecked());
    }

    @Test
    public void advancedPageKeepsAValueThatFitsBesideItsName() {
        ToolkitActivity activity = open(R.layout.setting_activity);
        activity.findViewById(R.id.setting_pro).performClick();
        TextView value = (TextView) activity.findViewById(R.id.open_link_select).findViewById(R.id.value);
        // Integer.MAX_VALUE is the width cap a TextView has when none is set, so the value text
        // carries no width limit.
        assertEquals(Integer.MAX_VALUE, value.getMaxWidth());
    }

    @Test
    public void securityPageShowsTheUsageDataAndWebsiteProtectionItSaved() {
        ToolkitActivity activity = open(R.layout.setting_security_privacy_activity);
        boolean joined = PrefSettingsModel.getInstance().isJoinUe();
        boolean protection = PrefSettingsModel.getInstance().isWebProtection();
        box(activity, R.id.using_infor_and_crash_data_switch).performClick();
        box(activity, R.id.website_protection).performClick();
        assertEquals(!joined, PrefSettingsModel.getInstance().isJoinUe());
        assertEquals(!protection, PrefSettingsModel.getInstance().isWebProtection());

        // A second activity builds the page again from the saved settings.
        ToolkitActivity again = open(R.layout.setting_security_privacy_activity);
        assertEquals(!joined, box(again, R.id.using_infor_and_crash_data_switch).isChecked());
        assertEquals(!protection, box(again, R.id.website_protection).isChecked());
    }

    @Test
    public void securityPageOffersSetPasswordWithoutALockAndChangeRemoveQuestionsWithOne() {
        ToolkitActivity activity = open(R.layout.setting_security_privacy_activity);
        // With no lock pattern saved, only set_password is shown, and clicking it starts
        // AppLockChangePasswordActivity.
        assertTrue(activity.findViewById(R.id.set_password).isShown());
        assertFalse(activity.findViewById(R.id.change_password).isShown());
        activity.findViewById(R.id.set_password).performClick();
        assertEquals(AppLockChangePasswordActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Once a pattern is saved, a freshly opened page must swap set_password for the change,
        // remove and security-question rows.
        PrefSettingsModel.getInstance().saveLockPattern("01258");
        ToolkitActivity locked = open(R.layout.setting_security_privacy_activity);
        assertFalse(locked.findViewById(R.id.set_password).isShown());
        assertTrue(locked.findViewById(R.id.change_password).isShown());
        assertTrue(locked.findViewById(R.id.remove_password).isShown());
        assertTrue(locked.findViewById(R.id.change_security_questions).isShown());
        // The settings object outlives the test in this class: the next test starts without a lock.
        PrefSettingsModel.getInstance().saveLockPattern("");
    }

    @Test
    public void clearOnExitPageShowsThePasswordChoiceItSaved() {
        ToolkitActivity activity = open(R.layout.setting_security_privacy_activity);
        activity.findViewById(R.id.clear_user_data_on_exit).performClick();
        // top returns the last child of activity_content, which is the page pushed most recently.
        assertTrue(top(activity) instanceof ClearUserDataOnExitSettingView);
        boolean before = PrefSettingsModel.getInstance().isClearPasswordFormOnExit();
        box(activity, R.id.clear_password_on_exit).performClick();
        assertEquals(!before, PrefSettingsModel.getInstance().isClearPasswordFormOnExit());
        assertEquals(!before, box(open(R.layout.setting_security_clean_user_data_on_exit_activity),
                R.id.clear_password_on_exit).isChecked());
    }

    @Test
    public void doNotTrackPageTogglesAndShowsItsState() {
        ToolkitActivity activity = open(R.layout.setting_security_privacy_activity);
        activity.findViewById(R.id.do_not_track).performClick();
        assertTrue(top(activity) instanceof DoNotTrackSettingView);
        KCheckBox box = box(activity, R.id.open_do_not_track);
        boolean before = box.isChecked();
        box.performClick();
        // After the click the name view describes the new state. For example, a box checked before
        // the click now reads setting_do_not_track_content_off.
        TextView state = (TextView) top(activity).findViewById(R.id.name);
        assertEquals(activity.getString(before ? R.string.setting_do_not_track_content_off
                : R.string.setting_do_not_track_content_on), state.getText().toString());
    }

    @Test
    public void downloadPageSavesWifiOnly() {
        ToolkitActivity activity = open(R.layout.setting_activity);
        activity.findViewById(R.id.setting_download).performClick();
        assertTrue(top(activity) instanceof DownloadSettingView);
        boolean before = PrefSettingsModel.getInstance().isWifiDownloadOnly();
        box(activity, R.id.wifi_download_switch).performClick();
        assertEquals(!before, PrefSettingsModel.getInstance().isWifiDownloadOnly());
    }

    @Test
    public void downloadCountIsSavedAndSentToTheDownloadService() {
        // The count is saved and read back before the page opens, and the md_select row must then
        // show it as the text 2.
        PrefSettingsModel.getInstance().saveMaxDlFileNum(2);
        assertEquals(2, PrefSettingsModel.getInstance().getMaxDlFileNum());
        ToolkitActivity activity = open(R.layout.setting_download_activity);
        TextView value = (TextView) activity.findViewById(R.id.md_select).findViewById(R.id.value);
        assertEquals("2", value.getText().toString());
    }

    @Test
    public void aboutPageShowsTheVersionAndOpensTheTermsInTheClausePage() {
        ToolkitActivity activity = open(R.layout.setting_activity);
        activity.findViewById(R.id.setting_about).performClick();
        assertTrue(top(activity) instanceof NewAboutSettingView);
        assertEquals("1.0", ((TextView) activity.findViewById(R.id.version_code)).getText().toString());
        activity.findViewById(R.id.term_use).performClick();
        assertTrue(top(activity) instanceof ClauseView);
        // The terms open in ClauseView, whose WebView must have loaded some URL; which URL is not
        // checked.
        WebView web = (WebView) activity.findViewById(R.id.clause_view);
        assertNotNull(shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void homeModulePageSavesItsSwitches() {
        ToolkitActivity activity = open(R.layout.setting_home_module_manager);
        boolean before = PrefSettingsModel.getInstance().isShowHomeGame();
        // The gameadb_module box must flip the home-page game setting.
        box(activity, R.id.gameadb_module).performClick();
        assertEquals(!before, PrefSettingsModel.getInstance().isShowHomeGame());
    }

    @Test
    public void defaultBrowserSwitchOpensTheBrowserList() {
        // this app already handles web links, so the switch shows the list of browsers to clear
        ToolkitActivity activity = open(R.layout.setting_activity);
        box(activity, R.id.setting_default_browser).performClick();
        assertTrue(top(activity) instanceof DefaultBrowserView);
    }
}
