/*
 * Tests the host activity that shows pages from a layout id, and supplies the helpers the other
 * page tests import statically. open builds a ToolkitActivity with the layout in EXTRA_LAYOUT_ID.
 * top takes the last child of activity_content as the visible page, and title reads the title bar
 * text. The tests check stacking and back navigation, the night-mode mask, and closing on the
 * finish broadcast.
 */
package com.drarivik.toolkit;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.armorfly.premium.R;
import com.drarivik.browser.TestKApplication;
import com.drarivik.browser.model.impl.PrefSettingsModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The page host: a layout id opens a page, later pages stack on top, BACK pops them and then
 * closes the activity, night mode lays a mask over everything, and the finish broadcast closes it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestKApplication.class)
public class ToolkitActivityTest {

    static ToolkitActivity open(int layout) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ToolkitActivity.class)
                .putExtra(ToolkitActivity.EXTRA_LAYOUT_ID, layout);
        // setup runs the activity through create, start, resume and visible, so the page is built
        // when this returns.
        return Robolectric.buildActivity(ToolkitActivity.class, intent).setup().get();
    }

    static View top(ToolkitActivity activity) {
        ViewGroup content = (ViewGroup) activity.findViewById(R.id.activity_content);
        // If activity_content is empty, getChildAt(-1) returns null.
        return content.getChildAt(content.getChildCount() - 1);
    }

    static String title(ToolkitActivity activity) {
        return ((TextView) activity.findViewById(R.id.k_title_text)).getText().toString();
    }

    @Test
    public void pagesStackAndBackPopsThemThenCloses() {
        ToolkitActivity activity = open(R.layout.setting_activity);
        assertTrue(top(activity) instanceof MainSettingsView);
        String settingsTitle = title(activity);

        activity.findViewById(R.id.setting_pro).performClick();
        assertTrue(top(activity) instanceof AdvancedSettingView);
        assertEquals(activity.getString(R.string.setting_pro_title), title(activity));

        // The first back pops the advanced page and restores the settings title without finishing.
        // The second back, with one page left, finishes the activity.
        activity.onBackPressed();
        assertEquals(settingsTitle, title(activity));
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void nightModeMasksThePage() {
        // Night mode is saved before opening so the activity sees it while building.
        PrefSettingsModel.getInstance().saveNightMode(true);
        ToolkitActivity activity = open(R.layout.setting_activity);
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // The mask must be the last child of the content root, drawn above the page, with the
        // night_mode_mask colour.
        View mask = root.getChildAt(root.getChildCount() - 1);
        assertEquals(activity.getResources().getColor(R.color.night_mode_mask),
                ((ColorDrawable) mask.getBackground()).getColor());
    }

    @Test
    public void finishBroadcastClosesTheActivity() {
        ToolkitActivity activity = open(R.layout.setting_activity);
        activity.sendBroadcast(new Intent("ACTION_FINISH_ACTIVITY"));
        // The broadcast is handled on the main looper, so the looper is idled before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
