/*
 * Wraps the settings of a Robolectric WebView in WebSettingsWrapper, calls each setter and reads
 * the value back from the underlying WebSettings, so a setter wired to the wrong field fails. Font
 * sizes get the distinct values 9, 7, 17 and 14, so a swap between two size fields gives a wrong
 * reading, and booleans are set both true and false. A few values are read back through the
 * wrapper's own getters instead. The second test shows that after setIncognito(true) the wrapper
 * stores false for save-password and save-form-data whatever is asked.
 */
package com.drarivik.browser.core.kandroidwebview;

import android.app.Application;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.drarivik.browser.core.apis.IKWebSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Each setting of the wrapper lands on the WebSettings field of the same name.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WebSettingsWrapperTest {

    @Test
    public void eachSettingReachesItsOwnField() {
        WebSettings ws = new WebView(RuntimeEnvironment.getApplication()).getSettings();
        // Held as IKWebSettings so the calls go through the interface's methods.
        IKWebSettings s = new WebSettingsWrapper(ws);

        s.setMinimumFontSize(9);
        s.setMinimumLogicalFontSize(7);
        s.setDefaultFontSize(17);
        s.setDefaultFixedFontSize(14);
        s.setTextZoom(120);
        // Each getter must return exactly the number given to its own setter; a setter writing the
        // logical minimum would leave 7 where 9 is expected.
        assertEquals(9, ws.getMinimumFontSize());
        assertEquals(7, ws.getMinimumLogicalFontSize());
        assertEquals(17, ws.getDefaultFontSize());
        assertEquals(14, ws.getDefaultFixedFontSize());
        assertEquals(120, ws.getTextZoom());

        s.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        // A cache mode other than the default, so a setter that did nothing would fail here.
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, ws.getCacheMode());

        s.setDomStorageEnabled(true);
        s.setJavaScriptCanOpenWindowsAutomatically(false);
        assertTrue(ws.getDomStorageEnabled());
        // Opposite values, so crossed wiring between these two fields would show.
        assertFalse(ws.getJavaScriptCanOpenWindowsAutomatically());

        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(false);
        s.setSupportZoom(true);
        s.setBuiltInZoomControls(false);
        assertTrue(ws.getUseWideViewPort());
        assertFalse(ws.getLoadWithOverviewMode());
        assertTrue(ws.supportZoom());
        assertFalse(ws.getBuiltInZoomControls());

        s.setAllowFileAccess(false);
        s.setSupportMultipleWindows(true);
        s.setBlockNetworkImage(true);
        s.setAllowContentAccess(false);
        assertFalse(ws.getAllowFileAccess());
        assertTrue(ws.supportMultipleWindows());
        assertTrue(ws.getBlockNetworkImage());
        assertFalse(ws.getAllowContentAccess());

        s.setJavaScriptEnabled(true);
        s.setLoadsImagesAutomatically(false);
        // JavaScript is read back through the wrapper, checking its getter as well as its setter.
        assertTrue(s.isJavaScriptEnabled());
        assertFalse(ws.getLoadsImagesAutomatically());

        s.setDefaultTextEncodingName("GBK");
        s.setUserAgentString("Agent/1");
        // Both strings come back through the wrapper's getters, so each must reach the settings
        // and return unchanged.
        assertEquals("GBK", s.getDefaultTextEncodingName());
        assertEquals("Agent/1", s.getUserAgentString());
    }

    @Test
    public void incognitoKeepsPasswordsAndFormsOff() {
        WebSettings ws = new WebView(RuntimeEnvironment.getApplication()).getSettings();
        WebSettingsWrapper s = new WebSettingsWrapper(ws);

        s.setSavePassword(true);
        s.setSaveFormData(true);
        // Outside incognito both setters pass true straight through.
        assertTrue(ws.getSavePassword());
        assertTrue(ws.getSaveFormData());

        s.setIncognito(true);
        s.setSavePassword(true);
        s.setSaveFormData(true);
        // After setIncognito(true) the same true requests leave both fields false.
        assertFalse(ws.getSavePassword());
        assertFalse(ws.getSaveFormData());
    }
}
