/*
 * Starts a full BrowserActivity under Robolectric and takes the WebSettings of the current tab's
 * web view. It checks the defaults written to them, then checks that refreshWebSettings pushes
 * changed preferences into that same object. The preferences are set up and the agreement is
 * accepted before the activity is built, so its setup runs with them in place.
 */
package com.drarivik.browser.model.impl;

import android.webkit.WebSettings;
import android.webkit.WebView;

import com.drarivik.browser.core.apis.IKWebSettings;
import com.drarivik.browser.screen.BrowserActivity;
import com.drarivik.browser.env.BrowserPrefs;
import com.drarivik.browser.core.glue.KWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The user's settings reach the WebSettings of a tab's web view, and change there when the
 * settings are refreshed.
 */
@RunWith(RobolectricTestRunner.class)
public class PrefSettingsModelTest {

    private static WebSettings tabWebSettings() {
        // BrowserPrefs must be initialised before setAgreementAccepted writes to it and before the
        // activity is set up.
        BrowserPrefs.init(RuntimeEnvironment.getApplication());
        BrowserPrefs.setAgreementAccepted();
        BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        // This WebSettings instance is kept and read again after each refresh, so the refresh has
        // to write into the tab's existing settings.
        KWebView web = activity.getMainController().getTabController().getCurrentWebView();
        return web.getWebView().getSettings();
    }

    @Test
    public void userSettingsReachTheTabsWebSettings() {
        WebSettings ws = tabWebSettings();
        PrefSettingsModel prefs = PrefSettingsModel.getInstance();

        // The defaults the browser writes: the usual WebView font sizes, popups asked for.
        assertEquals(8, ws.getMinimumFontSize());
        assertEquals(8, ws.getMinimumLogicalFontSize());
        assertEquals(16, ws.getDefaultFontSize());
        assertEquals(13, ws.getDefaultFixedFontSize());
        assertTrue(ws.getDomStorageEnabled());
        // These are compared with the preference rather than a fixed value, so they hold whatever
        // the stored defaults are.
        assertEquals(!prefs.isBlockPopupWindows(), ws.getJavaScriptCanOpenWindowsAutomatically());
        assertEquals(prefs.isLoadImages(), ws.getLoadsImagesAutomatically());

        prefs.saveLoadImages(false);
        // Open-link type 1 turns multiple-window support off and type 0 turns it on, as the two
        // refreshes show.
        prefs.saveOpenLinkType(1);
        // The saved values are checked only after refreshWebSettings, the step that applies them
        // to the web view.
        prefs.refreshWebSettings();
        assertFalse(ws.getLoadsImagesAutomatically());
        assertFalse(ws.supportMultipleWindows());

        prefs.saveLoadImages(true);
        prefs.saveOpenLinkType(0);
        prefs.refreshWebSettings();
        assertTrue(ws.getLoadsImagesAutomatically());
        assertTrue(ws.supportMultipleWindows());
    }
}
