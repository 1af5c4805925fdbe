package com.drarivik.browser.view;

import android.app.Activity;
import android.view.View;

import com.armorfly.premium.R;
import com.drarivik.browser.model.impl.PrefSettingsModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * The lock icon and its one-time tip on the bookmarks, downloads, files and album screens: each
 * screen's tip shows once, at most one tip a day, and its buttons hide it (the positive one also
 * runs the action).
 */
@RunWith(RobolectricTestRunner.class)
public class LockProtectionControllerTest {

    private Activity activity;
    private final List<String> actions = new ArrayList<String>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        PrefSettingsModel.init(activity.getApplicationContext());
    }

    private LockProtectionDialog dialog;
    private LockTitleIcon icon;

    private LockProtectionController controller(String key) {
        icon = new LockTitleIcon(activity);
        dialog = new LockProtectionDialog(activity);
        dialog.setVisibility(View.GONE);
        return new LockProtectionController(key, icon, dialog, new LockProtectionController.OnClickListener() {
            @Override
            public void onAction() {
                actions.add("lock");
            }
        });
    }

    @Test
    public void tipShowsOncePerScreenAndOnceADay() {
        LockProtectionController bookmarks = controller("bookmark_lock_wizard_showed");
        bookmarks.refreshTip();
        assertEquals(View.VISIBLE, dialog.getVisibility());
        dialog.findViewById(R.id.positive_button).performClick();
        assertEquals(View.GONE, dialog.getVisibility());
        assertEquals("[lock]", actions.toString());

        bookmarks.refreshTip();
        assertEquals(View.GONE, dialog.getVisibility());

        // Another screen within 24 h: no tip yet.
        LockProtectionController downloads = controller("download_lock_wizard_showed");
        downloads.refreshTip();
        assertEquals(View.GONE, dialog.getVisibility());

        // A day later it may show.
        PrefSettingsModel.getInstance().saveLockProtectionWizardTime(System.currentTimeMillis() - 25 * 3600 * 1000L);
        downloads.refreshTip();
        assertEquals(View.VISIBLE, dialog.getVisibility());
        dialog.findViewById(R.id.negative_button).performClick();
        assertEquals(View.GONE, dialog.getVisibility());
        assertEquals("[lock]", actions.toString());
    }
}
