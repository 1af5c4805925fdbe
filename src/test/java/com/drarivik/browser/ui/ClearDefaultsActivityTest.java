package com.drarivik.browser.ui;

import android.app.Application;
import android.view.View;

import com.armorfly.premium.R;
import com.balysv.materialripple.MaterialRippleLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertTrue;

/**
 * The "clear the other browser's defaults" guide that the default-browser setting opens: the
 * animation's buttons are shown and "Got it" closes the guide.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ClearDefaultsActivityTest {

    @Test
    public void guideShowsItsButtonsAndGotItClosesIt() {
        ActivityController<ClearDefaultsActivity> controller = Robolectric.buildActivity(ClearDefaultsActivity.class).setup();
        ClearDefaultsActivity activity = controller.get();
        assertTrue(activity.findViewById(R.id.clear_btn) instanceof MaterialRippleLayout);
        assertTrue(activity.findViewById(R.id.clear_back).getVisibility() == View.VISIBLE);
        activity.findViewById(R.id.got_it).performClick();
        assertTrue(activity.isFinishing());
    }
}
