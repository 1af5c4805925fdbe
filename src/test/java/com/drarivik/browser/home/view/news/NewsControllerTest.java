/*
 * Drives the whole browser through RunningBrowser on a US English 360 by 640 dp device, with
 * ShadowEngineWebView as the web view shadow. Each test starts a browser, acts through taps,
 * editor actions and settle calls, and reads views from the decor. @After ends the process, so
 * every test starts its own browser.
 */
package com.drarivik.browser.home.view.news;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.armorfly.premium.R;
import com.drarivik.browser.RunningBrowser;
import com.drarivik.browser.ShadowEngineWebView;
import com.drarivik.browser.home.view.HomeCardView;
import com.drarivik.browser.home.view.HomeView;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.browser.view.impl.SmartSearchInputView;
import com.drarivik.toolkit.ToolkitActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.file.Files;
import java.nio.file.Paths;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The news home (HomeView) on a US English device with the news module on: its search box
 * rotates the trending words and opens the search page, whose history lists the searches made
 * there until its clear button empties it. With the module switched off the home stays the card
 * home.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rUS-w360dp-h640dp", shadows = ShadowEngineWebView.class)
public class NewsControllerTest {

    @After
    public void endProcess() {
        RunningBrowser.endProcess();
    }

    /**
     * Taps the HomeView search box and lets the browser settle so the search page is shown, then
     * returns that page. The caller must already have a HomeView on screen.
     */
    private static SmartSearchInputView openSearchPage(RunningBrowser browser) {
        RunningBrowser.find(browser.decor(), HomeView.class).findViewById(R.id.home_search_input).performClick();
        browser.settle();
        return RunningBrowser.find(browser.decor(), SmartSearchInputView.class);
    }

    @Test
    public void newsHomeShowsTrendingWordsAndOpensTheSearchPage() throws Exception {
        // The cloud switch for trending words on the home page, read by the new process.
        RunningBrowser.storeCloudConfig("{\"4\":{\"cmb_hotwords_homepage_cfg\":{\"cmb_hotwords_homepage_swtich\":true}}}");
        // StandInServer.start() is called before the browser starts, so the trending words the
        // home shows can be checked against the feed file read below.
        StandInServer.start();
        RunningBrowser browser = RunningBrowser.start();
        // isShown() also requires every parent to be visible, so this proves the news home is the
        // one on screen.
        assertTrue(RunningBrowser.find(browser.decor(), HomeView.class).isShown());

        // A search on the search page opens its results.
        SmartSearchInputView page = openSearchPage(browser);
        EditText input = (EditText) page.findViewById(R.id.home_search_edit_text);
        input.setText("cheap flights");
        // IME_ACTION_GO is the action the keyboard's Go key sends; here it submits the typed text
        // as a search.
        input.onEditorAction(EditorInfo.IME_ACTION_GO);
        browser.settle();
        // The URL is passed as the failure message. The space in the query is expected to arrive
        // encoded as "+".
        assertTrue(browser.webView().getUrl(), browser.webView().getUrl().contains("q=cheap+flights"));

        // Back home, the search box shows the words of the trending feed in turn.
        browser.tap(R.id.toolbar_home);
        TextSwitcher box = (TextSwitcher) RunningBrowser.find(browser.decor(), HomeView.class)
                .findViewById(R.id.home_search_input);
        // The box may still be empty right after going home, so the test settles up to ten times
        // until a word appears.
        for (int i = 0; i < 10 && ((TextView) box.getCurrentView()).getText().length() == 0; i++) {
            browser.settle();
        }
        String word = ((TextView) box.getCurrentView()).getText().toString();
        String feed = new String(Files.readAllBytes(Paths.get("stubs/data/hotwords.example/yahoohot")), "UTF-8");
        assertFalse(word.isEmpty());
        // The shown word must be the value of a "q" key somewhere in the feed file, compared as
        // exact JSON text.
        assertTrue(word, feed.contains("\"q\":\"" + word + "\""));

        // The search page lists the search made there until its clear button empties the history.
        page = openSearchPage(browser);
        assertNotNull(RunningBrowser.findText(page, "cheap flights"));
        // The same page object is searched again after settling, so clearing the history takes
        // effect on the open page.
        page.findViewById(R.id.clear_history).performClick();
        browser.settle();
        assertNull(RunningBrowser.findText(page, "cheap flights"));
    }

    @Test
    public void goWithAnEmptyBoxSearchesNothingWhileWordsAreSearchedAndListed() {
        RunningBrowser browser = RunningBrowser.start();
        SmartSearchInputView page = openSearchPage(browser);
        EditText input = (EditText) page.findViewById(R.id.home_search_edit_text);
        String before = browser.webView().getUrl();
        // Go is sent with nothing typed in the box.
        input.onEditorAction(EditorInfo.IME_ACTION_GO);
        browser.settle();
        // An empty Go leaves the loaded URL as it was and stores no search word.
        assertEquals(before, browser.webView().getUrl());
        assertTrue(TextUtils.isEmpty(PrefSettingsModel.getInstance().getSearchWord()));

        input.setText("solar panels");
        input.onEditorAction(EditorInfo.IME_ACTION_GO);
        browser.settle();
        assertTrue(browser.webView().getUrl(), browser.webView().getUrl().contains("q=solar+panels"));
        browser.tap(R.id.toolbar_home);
        // The search made from the page is listed the next time the page opens, after a trip home.
        assertNotNull(RunningBrowser.findText(openSearchPage(browser), "solar panels"));
    }

    @Test
    public void withTheNewsSwitchOffTheHomeIsTheCardHome() {
        // Opens the home-module settings screen on its own through ToolkitActivity, with the
        // layout passed as an extra.
        Intent settings = new Intent(RuntimeEnvironment.getApplication(), ToolkitActivity.class)
                .putExtra(ToolkitActivity.EXTRA_LAYOUT_ID, R.layout.setting_home_module_manager);
        View news = Robolectric.buildActivity(ToolkitActivity.class, settings).setup().get().findViewById(R.id.news_module);
        assertTrue(news.isShown());
        // One tap turns the news module off, and the preference reflects the change at once.
        news.performClick();
        assertFalse(PrefSettingsModel.getInstance().isShowHomeNews());

        RunningBrowser browser = RunningBrowser.start();
        // The browser started after the switch builds no HomeView at all, only the card home.
        assertNull(RunningBrowser.find(browser.decor(), HomeView.class));
        assertTrue(RunningBrowser.find(browser.decor(), HomeCardView.class).isShown());
    }
}
