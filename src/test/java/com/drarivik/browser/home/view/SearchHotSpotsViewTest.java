/*
 * Starts a full BrowserActivity and checks two things about the search_hot_spots layout. First,
 * its title background follows each togglePrivateBrowsing call on the controller. Second, it
 * listens for night mode only while it sits under the controller's root view.
 */
package com.drarivik.browser.home.view;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.armorfly.premium.R;
import com.drarivik.browser.MainController;
import com.drarivik.browser.RunningBrowser;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.browser.env.BrowserPrefs;
import com.drarivik.browser.screen.BrowserActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The trending block of the search page follows the night-mode switch of the menu
 * (MainController.togglePrivateBrowsing), as the toolbar and the root view do.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchHotSpotsViewTest {

    @Test
    public void nightModeSwitchRestylesTheBlock() {
        // Called before each activity is built, so setup sees the agreement as already accepted.
        BrowserPrefs.setAgreementAccepted();
        BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class,
                new Intent(Intent.ACTION_MAIN).setClass(RuntimeEnvironment.getApplication(), BrowserActivity.class))
                .setup().get();
        MainController controller = activity.getMainController();
        View view = View.inflate(activity, R.layout.search_hot_spots, null);
        View title = view.findViewById(R.id.home_title);
        int day = activity.getResources().getColor(R.color.white);
        int night = activity.getResources().getColor(R.color.home_bg_color);
        // Brings the start state to day mode whatever the saved preference was, so the next toggle
        // always goes to night.
        if (PrefSettingsModel.getInstance().isNightMode()) {
            controller.togglePrivateBrowsing();
        }

        controller.togglePrivateBrowsing();
        // Night puts home_bg_color behind the title, and day puts white.
        assertEquals(night, ((ColorDrawable) title.getBackground()).getColor());
        controller.togglePrivateBrowsing();
        assertEquals(day, ((ColorDrawable) title.getBackground()).getColor());
    }

    @Test
    public void aClosedSearchPageNoLongerListensForNightMode() {
        BrowserPrefs.setAgreementAccepted();
        BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        ViewGroup page = new FrameLayout(activity);
        activity.getMainController().getRootView().addView(page);
        // Inflating into page attaches the block under the root view, so page.getChildAt(0) is the
        // block itself.
        View.inflate(activity, R.layout.search_hot_spots, page);
        View hotSpots = page.getChildAt(0);
        assertTrue(RunningBrowser.listensForNightMode(hotSpots));

        // Removing the page detaches the block, which must also drop it from the night-mode
        // listeners.
        activity.getMainController().getRootView().removeView(page);
        assertFalse(RunningBrowser.listensForNightMode(hotSpots));
    }
}
