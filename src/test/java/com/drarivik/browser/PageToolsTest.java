/*
 * Checks page tools reached through the main menu's Page tools panel on an opened page. Translate
 * either asks for a target language (when none is saved) or refuses certain sites. Save offline
 * writes a web archive into the album directory and names repeat copies apart. Preferences are set
 * before opening, and results are read from the WebView shadow, toasts, files and shown views.
 */
package com.drarivik.browser;

import android.app.Dialog;
import android.widget.TextView;

import com.armorfly.premium.R;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.browser.privatealbum.utils.AlbumStorage;
import com.drarivik.browser.screen.TranslateHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The page tools on a loaded page: translating it, and keeping it offline as a web archive.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp", shadows = ShadowEngineWebView.class)
public class PageToolsTest {

    @After
    public void endProcess() {
        // Clears static singletons Robolectric keeps between tests, so the saved translate
        // language does not leak between tests.
        RunningBrowser.endProcess();
    }

    @Test
    public void translateAsksForTheLanguageOnceThenOpensTheTranslatedPage() {
        RunningBrowser browser = RunningBrowser.start();
        // An empty saved language is what makes translate ask for one first.
        PrefSettingsModel.getInstance().saveTranslateLanguage("");
        browser.open("http://www.example.com/fr.html", "French page");

        browser.pageTool(R.string.translate_page);
        Dialog dialog = RunningBrowser.shownDialog();
        assertNotNull("the language dialog shows", dialog);
        TextView language = (TextView) dialog.findViewById(R.id.dialog_translate_select_lg);
        // The dialog offers English by default.
        assertEquals(TranslateHelper.getLanguageName("en"), language.getText().toString());
        dialog.findViewById(R.id.dialog_translate_ok).performClick();
        browser.frames();

        assertEquals("en", PrefSettingsModel.getInstance().getTranslateLanguage());
        // The translated address wraps the page's own with source "auto", "auto" and target "en",
        // the language just saved.
        assertEquals(TranslateHelper.buildTranslateUrl("http://www.example.com/fr.html", "auto", "auto", "en"),
                shadowOf(browser.webView()).getLastLoadedUrl());
    }

    @Test
    public void translateOfASocialPageIsRefused() {
        RunningBrowser browser = RunningBrowser.start();
        // With a language already saved, no dialog should come between the tap and the result.
        PrefSettingsModel.getInstance().saveTranslateLanguage("en");
        browser.open("https://m.facebook.com/page", "Social");

        browser.pageTool(R.string.translate_page);
        assertEquals(browser.activity.getString(R.string.translate_not_supprt_url_tip), ShadowToast.getTextOfLatestToast());
        // The page's address is unchanged, so no translation load took place.
        assertEquals("https://m.facebook.com/page", shadowOf(browser.webView()).getLastLoadedUrl());
    }

    @Test
    public void saveOfflineWritesTheArchiveIntoTheAlbumAndShowsTheBanner() {
        RunningBrowser browser = RunningBrowser.start();
        browser.open("http://www.example.com/keep.html", "Keep me");
        browser.pageTool(R.string.save_offline_page);

        // The archive is named from the page title plus .mht, in the album's storage directory.
        File archive = new File(AlbumStorage.getStorageDir(), "Keep me.mht");
        assertTrue(archive.getPath(), archive.isFile());
        assertTrue(browser.activity.findViewById(R.id.toolbar_menu_bubble).isShown());
        assertNotNull(RunningBrowser.findText(browser.decor(), "Keep me.mht"));

        // Saving it again names the second copy apart.
        browser.pageTool(R.string.save_offline_page);
        // A second save under the same title gets a "(1)" suffix rather than overwriting the first
        // file.
        assertTrue(new File(AlbumStorage.getStorageDir(), "Keep me(1).mht").isFile());
    }
}
