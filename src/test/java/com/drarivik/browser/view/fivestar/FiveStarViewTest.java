package com.drarivik.browser.view.fivestar;

import android.view.View;

import com.armorfly.premium.R;
import com.drarivik.browser.RunningBrowser;
import com.drarivik.browser.ShadowEngineWebView;
import com.drarivik.browser.model.impl.PrefSettingsModel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The rating prompt of the running browser, as MainController.ensureFiveStarView wires it to the
 * five_star_layout stub: a scheduled prompt opens a second later (never shown before, so the gate
 * is open); a tap on the card keeps it; the close button (five_star_close_view) closes it and
 * resets the download count.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp", shadows = ShadowEngineWebView.class)
public class FiveStarViewTest {

    @After
    public void endProcess() {
        RunningBrowser.endProcess();
    }

    @Test
    public void scheduledPromptOpensAndTheCloseButtonClosesIt() {
        RunningBrowser browser = RunningBrowser.start();
        PrefSettingsModel.getInstance().saveFiveStarVideoDownloadTimes(3);
        FiveStarView fiveStar = browser.main.ensureFiveStarView();
        fiveStar.schedulePrompt();
        assertFalse(fiveStar.isPromptShowing());
        browser.idle(1000);
        assertTrue(fiveStar.isPromptShowing());
        assertEquals(1, PrefSettingsModel.getInstance().getFiveStarDialogShowTimes());

        browser.activity.findViewById(R.id.five_star_view).performClick();
        assertTrue(fiveStar.isPromptShowing());
        browser.activity.findViewById(R.id.five_star_close_view).performClick();
        assertFalse(fiveStar.isPromptShowing());
        assertEquals(View.INVISIBLE, browser.activity.findViewById(R.id.five_star_container).getVisibility());
        assertEquals(0, PrefSettingsModel.getInstance().getVideoDownloadTimes());
    }
}
