package com.drarivik.browser.view.impl;

import android.view.View;

import com.armorfly.premium.R;
import com.drarivik.browser.RunningBrowser;
import com.drarivik.browser.ShadowEngineWebView;
import com.drarivik.download_refactor.DownloadManagerImp;
import com.drarivik.toolkit.download.DownloadActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main menu above the toolbar of the running browser: a finished download raises the bubble
 * on its Downloads entry; a tap on the entry clears the bubble, closes the menu and hands action
 * 3 to MainController, which opens the downloads.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp", shadows = ShadowEngineWebView.class)
public class KMenuPopWindowTest {

    @After
    public void endProcess() {
        RunningBrowser.endProcess();
    }

    @Test
    public void finishedDownloadMarksTheEntryAndATapClearsItAndOpensDownloads() {
        RunningBrowser browser = RunningBrowser.start();
        browser.tap(R.id.toolbar_menu);
        assertTrue(browser.main.isMenuShown());
        KMenuPopWindow menu = RunningBrowser.find(browser.decor(), KMenuPopWindow.class);
        View downloads = menu.findViewWithTag(3);
        assertEquals(View.GONE, downloads.findViewById(R.id.menu_item_bubble).getVisibility());

        DownloadManagerImp.updateBrowsingBadge("apk");
        browser.frames();
        assertEquals(View.VISIBLE, downloads.findViewById(R.id.menu_item_bubble).getVisibility());

        downloads.performClick();
        browser.frames();
        assertFalse(browser.main.isMenuShown());
        assertEquals(View.GONE, downloads.findViewById(R.id.menu_item_bubble).getVisibility());
        assertEquals(DownloadActivity.class.getName(),
                shadowOf(browser.activity).getNextStartedActivity().getComponent().getClassName());
    }
}
