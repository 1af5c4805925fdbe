/*
 * Saves the ad-block settings through PrefSettingsModel, builds ADBlockActivity with Robolectric
 * and reads the checked state of its two switches, once with blocking on and once with it off.
 */
package com.drarivik.browser;

import com.armorfly.premium.R;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.browser.model.impl.manager.CrashLogManager;
import com.drarivik.browser.view.impl.KCheckBox;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;


import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The ad-block screen's switches show the settings they write (blocking on/off, the blocked-ads
 * bubble), which also gate the in-page banner.
 */
@RunWith(RobolectricTestRunner.class)
public class ADBlockActivityTest {

    @After
    public void endProcess() throws Exception {
        // Clears CrashLogManager's static instance after each test, so the next test creates a new
        // one.
        ReflectionHelpers.setStaticField(CrashLogManager.class, "sInstance", null);
    }

    /**
     * Finds the view by id and reads its checked state as a KCheckBox.
     */
    private static boolean checked(ADBlockActivity activity, int id) {
        return ((KCheckBox) activity.findViewById(id)).isChecked();
    }

    @Test
    public void switchesShowTheStoredSettings() {
        PrefSettingsModel.getInstance().saveAdBlockOpen(true);
        PrefSettingsModel.getInstance().saveAdBlockWidgetBubble(false);
        ADBlockActivity activity = Robolectric.buildActivity(ADBlockActivity.class).setup().get();
        assertTrue(checked(activity, R.id.adblock_switch));
        assertFalse(checked(activity, R.id.adblock_widget_switch));

        // With blocking off the bubble switch is shown off too, whatever its own setting.
        PrefSettingsModel.getInstance().saveAdBlockOpen(false);
        PrefSettingsModel.getInstance().saveAdBlockWidgetBubble(true);
        // A new activity is built so that its switches are set from the settings just saved.
        activity = Robolectric.buildActivity(ADBlockActivity.class).setup().get();
        assertFalse(checked(activity, R.id.adblock_switch));
        assertFalse(checked(activity, R.id.adblock_widget_switch));
    }
}
