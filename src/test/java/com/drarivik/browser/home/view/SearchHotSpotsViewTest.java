package com.drarivik.browser.home.view;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import com.armorfly.premium.R;
import com.drarivik.browser.service.NotificationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/**
 * The trending block of the search page follows the night-mode message that the toolbar, the tab
 * list and the root view get (channel one, the flag as first argument).
 */
@RunWith(RobolectricTestRunner.class)
public class SearchHotSpotsViewTest {

    @Test
    public void nightModeMessageRestylesTheBlock() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View view = View.inflate(activity, R.layout.search_hot_spots, null);
        View title = view.findViewById(R.id.home_title);
        int day = activity.getResources().getColor(R.color.white);
        int night = activity.getResources().getColor(R.color.home_bg_color);

        NotificationService.getInstance().postEvent(NotificationService.CHANNEL_ONE, Boolean.TRUE, null);
        assertEquals(night, ((ColorDrawable) title.getBackground()).getColor());
        NotificationService.getInstance().postEvent(NotificationService.CHANNEL_ONE, Boolean.FALSE, null);
        assertEquals(day, ((ColorDrawable) title.getBackground()).getColor());
    }
}
