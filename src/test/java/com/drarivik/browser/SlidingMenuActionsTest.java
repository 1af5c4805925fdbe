/*
 * Runs the browser under Robolectric on a 360 by 640 dp screen, with ShadowEngineWebView in place
 * of the engine, and checks the entries of the Page tools panel and what tapping each one does.
 * Each test starts its own browser and usually opens a page with a title. It then taps entries by
 * their string resource and checks the result: the next started activity, the latest toast, the
 * settings model, the web view's settings and reload count, the pinned shortcuts, or the dialog
 * that shows.
 */
package com.drarivik.browser;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.armorfly.premium.R;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.toolkit.ToolkitActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The sliding menu's actions, each tapped in its panel (main menu, Tools, Page tools), on the
 * running browser.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp", shadows = ShadowEngineWebView.class)
public class SlidingMenuActionsTest {

    @After
    public void endProcess() {
        // Runs after every test, passed or failed, because each test starts a browser of its own
        // with RunningBrowser.start.
        RunningBrowser.endProcess();
    }

    @Test
    public void pageToolsPanelListsTheEntriesTheMainMenuLacks() {
        RunningBrowser browser = RunningBrowser.start();
        browser.open("http://www.example.com/tools.html", "Tools");

        // The labels come from the first child of the panel's ScrollView, and each row is cast to
        // TextView, so a row of another type fails here with a ClassCastException rather than an
        // assertion.
        ViewGroup list = (ViewGroup) RunningBrowser.find(browser.pageTools(), ScrollView.class).getChildAt(0);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            labels.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        List<String> expected = new ArrayList<>();
        // List equality compares position by position, so reordering, adding or dropping a panel
        // entry fails this test. With the page freshly opened, the panel lists the desktop-site
        // switch, and the desktop test below taps the mobile-site entry only after switching.
        for (int id : new int[]{R.string.sliding_menu_feedback, R.string.setting_about_our_facebook,
                R.string.adblock_title_text, R.string.adjust_text_size_auto, R.string.adjust_text_size_plus,
                R.string.adjust_text_size_minus, R.string.translate_page, R.string.translate_menu_cancel,
                R.string.sliding_menu_add_navigator, R.string.send_to_desk, R.string.find_in_page,
                R.string.switch_desktop_site, R.string.save_offline_page}) {
            expected.add(browser.activity.getString(id));
        }
        assertEquals(expected, labels);
    }

    @Test
    public void onHomePageOnlyEntriesAreRefusedAndTheOthersOpenTheirScreens() {
        RunningBrowser browser = RunningBrowser.start();

        // With no page open, find in page is refused with the home_not_support toast and the
        // browser stays on its home page.
        browser.pageTool(R.string.find_in_page);
        assertEquals(browser.activity.getString(R.string.home_not_support), ShadowToast.getTextOfLatestToast());
        assertTrue(browser.onHome());

        // Entries that need no page still work on home. getNextStartedActivity takes the started
        // intents off a queue, so each check reads the activity started by the tap just before it.
        browser.pageTool(R.string.adblock_title_text);
        assertEquals(ADBlockActivity.class.getName(),
                shadowOf(browser.activity).getNextStartedActivity().getComponent().getClassName());
        browser.pageTool(R.string.sliding_menu_feedback);
        assertEquals(R.layout.feedback_layout, shadowOf(browser.activity).getNextStartedActivity()
                .getIntExtra(ToolkitActivity.EXTRA_LAYOUT_ID, 0));
        browser.pageTool(R.string.setting_about_our_facebook);
        assertEquals("https://social.example/page", shadowOf(browser.webView()).getLastLoadedUrl());
    }

    @Test
    public void textSizeStepsByTenAndAutoResets() {
        RunningBrowser browser = RunningBrowser.start();
        browser.open("http://www.example.com/text.html", "Text");
        // The start size is read from the current preference instead of being assumed. For
        // example, from 100, plus gives 110, two minuses give 90, and auto sets both the
        // preference and the text zoom back to 100.
        int start = PrefSettingsModel.getInstance().getPageFontSize();

        browser.pageTool(R.string.adjust_text_size_plus);
        assertEquals(start + 10, PrefSettingsModel.getInstance().getPageFontSize());
        // Checking the web view's text zoom as well shows the new size is applied to the page and
        // not only stored.
        assertEquals(start + 10, browser.webView().getSettings().getTextZoom());
        browser.pageTool(R.string.adjust_text_size_minus);
        browser.pageTool(R.string.adjust_text_size_minus);
        assertEquals(start - 10, browser.webView().getSettings().getTextZoom());
        browser.pageTool(R.string.adjust_text_size_auto);
        assertEquals(100, PrefSettingsModel.getInstance().getPageFontSize());
        assertEquals(100, browser.webView().getSettings().getTextZoom());
    }

    @Test
    public void desktopSiteReloadsWithADesktopAgentAndMobileSiteSwitchesBack() {
        RunningBrowser browser = RunningBrowser.start();
        browser.open("http://www.example.com/ua.html", "UA");

        // The reload count on the shadow adds up across taps: each switch of the user agent
        // reloads the page once, so after the two switches it reads 2.
        browser.pageTool(R.string.switch_desktop_site);
        assertTrue(browser.webView().getSettings().getUserAgentString().contains("Macintosh"));
        assertEquals(1, shadowOf(browser.webView()).getReloadInvocations());
        browser.pageTool(R.string.switch_mobile_site);
        String agent = browser.webView().getSettings().getUserAgentString();
        assertFalse(agent.contains("Macintosh"));
        // The agent string is the failure message, so a mismatch prints the whole agent.
        assertTrue(agent, agent.contains("Mobile") && agent.contains(" ABROWSERI/"));
        assertEquals(2, shadowOf(browser.webView()).getReloadInvocations());
    }

    @Test
    public void sendToDeskPinsThePageAndQuickSiteOffersItPrefilled() {
        RunningBrowser browser = RunningBrowser.start();
        browser.open("http://www.example.com/desk.html", "Desk page");

        // Pinning must add exactly one shortcut, labelled with the page title. Its intent carries
        // the page URL as data and must pass IntentHelper.isDrarivikIntent.
        browser.pageTool(R.string.send_to_desk);
        List<ShortcutInfo> pinned = ((ShortcutManager) browser.activity.getSystemService(Context.SHORTCUT_SERVICE))
                .getPinnedShortcuts();
        assertEquals(1, pinned.size());
        assertEquals("Desk page", pinned.get(0).getShortLabel().toString());
        Intent open = pinned.get(0).getIntent();
        assertEquals("http://www.example.com/desk.html", open.getDataString());
        assertTrue(IntentHelper.isDrarivikIntent(open));

        // The add-to-navigator dialog must come up with its EditText already holding the page
        // title.
        browser.pageTool(R.string.sliding_menu_add_navigator);
        EditText name = RunningBrowser.find(RunningBrowser.shownDialog().getWindow().getDecorView(), EditText.class);
        assertNotNull(name);
        assertEquals("Desk page", name.getText().toString());
    }
}
