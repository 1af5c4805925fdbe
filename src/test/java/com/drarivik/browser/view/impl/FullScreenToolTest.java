package com.drarivik.browser.view.impl;

import android.view.View;

import com.armorfly.premium.R;
import com.drarivik.browser.KFullScreenManager;
import com.drarivik.browser.RunningBrowser;
import com.drarivik.browser.ShadowEngineWebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The floating button of full-screen mode on the running browser: the menu's full-screen entry
 * hides the bars and shows the button over the page; a tap on it brings the bars back and the
 * button goes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp", shadows = ShadowEngineWebView.class)
public class FullScreenToolTest {

    @After
    public void endProcess() {
        RunningBrowser.endProcess();
    }

    @Test
    public void fullScreenShowsTheButtonAndATapBringsTheBarsBack() {
        RunningBrowser browser = RunningBrowser.start();
        browser.open("http://www.example.com/full.html", "Full page");
        View tool = browser.activity.findViewById(R.id.full_screen_tool);
        assertEquals(View.GONE, tool.getVisibility());

        browser.menu(16);
        assertEquals(View.VISIBLE, tool.getVisibility());
        assertFalse(browser.main.getFullScreenStatus().isManagerActive());

        tool.performClick();
        browser.frames();
        assertEquals(View.GONE, tool.getVisibility());
        assertEquals(KFullScreenManager.BarVisibility.Visible, KFullScreenManager.getVisibility());
        assertTrue(browser.activity.findViewById(R.id.common_addressbar).isShown());
    }
}
