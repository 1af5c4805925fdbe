package com.drarivik.browser.view.fivestar;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.armorfly.premium.R;
import com.drarivik.browser.model.impl.PrefSettingsModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The rating prompt as MainController.ensureFiveStarView wires it to the five_star_layout stub:
 * the close button (five_star_close_view) closes it; a tap on the card keeps it.
 */
@RunWith(RobolectricTestRunner.class)
public class FiveStarViewTest {

    private View root;
    private FiveStarView fiveStar;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PrefSettingsModel.init(activity.getApplicationContext());
        root = LayoutInflater.from(activity).inflate(R.layout.five_star_view, null);
        fiveStar = new FiveStarView(null);
        fiveStar.setPromptView(root.findViewById(R.id.five_star_container));
        fiveStar.setCloseView(root.findViewById(R.id.five_star_close_view));
        fiveStar.setContainerView(root.findViewById(R.id.five_star_view));
        fiveStar.setGoButton((Button) root.findViewById(R.id.five_star_go_btn_view));
        fiveStar.setFeedbackButton((Button) root.findViewById(R.id.five_star_send_feedback_btn_view));
        root.findViewById(R.id.five_star_container).setVisibility(View.VISIBLE);
        PrefSettingsModel.getInstance().saveFiveStarVideoDownloadTimes(3);
    }

    @Test
    public void closeButtonClosesThePromptAndResetsTheDownloadCount() {
        assertTrue(fiveStar.isPromptShowing());
        root.findViewById(R.id.five_star_view).performClick();
        assertTrue(fiveStar.isPromptShowing());
        root.findViewById(R.id.five_star_close_view).performClick();
        assertFalse(fiveStar.isPromptShowing());
        assertEquals(0, PrefSettingsModel.getInstance().getVideoDownloadTimes());
    }
}
