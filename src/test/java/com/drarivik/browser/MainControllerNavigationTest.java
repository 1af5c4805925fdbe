/*
 * Runs the whole browser through RunningBrowser in a 360 by 640 dp window with ShadowEngineWebView
 * installed, and checks what toolbar buttons, keys and the address bar do to the current WebTab
 * and its WebView. Most tests open pages with open or pageLoaded, act with tap, back, key or type,
 * and then read onHome or the shadow WebView's counters and last loaded URL. One test builds
 * BrowserActivity directly so it can control the launch intent and the saved state.
 * RunningBrowser.endProcess runs after every test.
 */
package com.drarivik.browser;

import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.armorfly.premium.R;
import com.drarivik.browser.env.BrowserPrefs;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.browser.screen.BrowserActivity;
import com.drarivik.browser.view.impl.KMenuPopWindow;
import com.drarivik.browser.view.impl.PageFindView;
import com.drarivik.browser.view.impl.SmartAddressBarPopup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The toolbar and the keys on the running browser: back, forward, home, menu, the address bar's
 * stop and reload, and the order in which BACK closes what is open.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp", shadows = ShadowEngineWebView.class)
public class MainControllerNavigationTest {

    @After
    public void endProcess() {
        RunningBrowser.endProcess();
    }

    @Test
    public void backAndForwardMoveThroughThePagesAndHome() {
        RunningBrowser browser = RunningBrowser.start();
        assertTrue(browser.onHome());
        WebTab tab = browser.open("http://www.example.com/one.html", "One");
        assertFalse(browser.onHome());
        browser.open("http://www.example.com/two.html", "Two");
        WebView view = browser.webView();
        // With canGoBack true, the back button must go through WebView.goBack and stay on the
        // page.
        shadowOf(view).setCanGoBack(true);

        // Back steps the page's own history first.
        browser.tap(R.id.toolbar_backward);
        assertEquals(1, shadowOf(view).getGoBackInvocations());
        assertFalse(browser.onHome());

        // With no history left, back shows the home page in the same tab.
        shadowOf(view).setCanGoBack(false);
        browser.tap(R.id.toolbar_backward);
        // The same WebTab is still current, so home is shown inside it rather than in a new tab,
        // and forward is enabled because there is a page to return to.
        assertSame(tab, browser.tab());
        assertTrue(browser.onHome());
        assertTrue(browser.activity.findViewById(R.id.toolbar_forward).isEnabled());

        // Forward returns to the page that was left.
        browser.tap(R.id.toolbar_forward);
        assertFalse(browser.onHome());
        assertSame(WebTab.TabState.STATE_WEB_PAGE, browser.tab().getTabState());
    }

    @Test
    public void pageBeginsRightUnderTheAddressBarWithoutTheTrendingRow() {
        RunningBrowser browser = RunningBrowser.start();
        browser.open("http://www.example.com/one.html", "One");
        View bar = browser.activity.findViewById(R.id.common_addressbar);
        int[] barAt = new int[2];
        int[] pageAt = new int[2];
        bar.getLocationInWindow(barAt);
        browser.activity.findViewById(R.id.webviewholder).getLocationInWindow(pageAt);
        assertFalse(browser.activity.findViewById(R.id.layout_hotwords).isShown());
        // The page holder's top must equal the bar's bottom with the trending row hidden; for
        // example, a bar at y 80 that is 56 tall puts the page at y 136.
        assertEquals(barAt[1] + bar.getHeight(), pageAt[1]);
    }

    @Test
    public void homeButtonShowsHomeAndTheAddressBarStopsAndReloads() {
        RunningBrowser browser = RunningBrowser.start();
        browser.open("http://www.example.com/one.html", "One");
        WebView view = browser.webView();

        // The page has loaded, so the address bar's button reloads it.
        browser.activity.findViewById(R.id.stop_refresh_btn).performClick();
        // The page has finished loading, so the first click counts one reload.
        assertEquals(1, shadowOf(view).getReloadInvocations());
        // While loading, the same button stops the page rather than reloading it.
        shadowOf(view).getWebViewClient().onPageStarted(view, "http://www.example.com/one.html", null);
        shadowOf(view).getWebChromeClient().onProgressChanged(view, 40);
        browser.activity.findViewById(R.id.stop_refresh_btn).performClick();
        assertEquals(1, shadowOf(view).getReloadInvocations());

        browser.tap(R.id.toolbar_home);
        assertTrue(browser.onHome());
        // While home is shown, the home button is disabled.
        assertFalse(browser.activity.findViewById(R.id.toolbar_home).isEnabled());
    }

    @Test
    public void backClosesWhatIsOpenTopmostFirstThenLeavesThePage() {
        RunningBrowser browser = RunningBrowser.start();
        browser.open("http://www.example.com/one.html", "One");

        // The address input page is closed before anything else.
        browser.activity.findViewById(R.id.address_bar_hint).performClick();
        browser.frames();
        // Tapping the address hint opens SmartAddressBarPopup, which is looked up in the decor
        // view after frames runs.
        assertNotNull(RunningBrowser.find(browser.decor(), SmartAddressBarPopup.class));
        browser.back();
        assertNull(RunningBrowser.find(browser.decor(), SmartAddressBarPopup.class));

        // Then the find bar, then the menu (opening the menu closes the find bar).
        browser.pageTool(R.string.find_in_page);
        PageFindView find = RunningBrowser.find(browser.decor(), PageFindView.class);
        assertTrue(find.isShown());
        browser.back();
        assertFalse(find.isShown());
        browser.tap(R.id.toolbar_menu);
        assertTrue(browser.main.isMenuShown());
        browser.back();
        assertFalse(browser.main.isMenuShown());
        assertFalse(browser.onHome());

        // Then back leaves the page for home; on home it asks to press back again to quit (once
        // "don't show again" is ticked on the clear-on-exit dialog).
        browser.back();
        assertTrue(browser.onHome());
        com.drarivik.browser.model.impl.PrefSettingsModel.getInstance().saveNotSelectDoNotShowAgain(true);
        // With the dialog suppressed, back on home only shows the press-again toast and the
        // activity keeps running.
        browser.backAndAnswer();
        assertEquals(browser.activity.getString(R.string.quit_press_back_again), ShadowToast.getTextOfLatestToast());
        assertFalse(browser.activity.isFinishing());
    }

    @Test
    public void backOnALinkFromAnotherAppClosesItsTabAndReturnsToThatApp() {
        RunningBrowser browser = RunningBrowser.start(new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://www.example.com/shared.html")));
        WebTab linked = browser.tab();
        browser.pageLoaded("http://www.example.com/shared.html", "Shared");
        assertFalse(browser.onHome());

        browser.back();
        // Back closes the tab that came from the ACTION_VIEW intent: a different tab is current
        // and indexOfTab returns -1 for the old one.
        assertNotSame(linked, browser.tab());
        assertEquals(-1, browser.main.getTabController().indexOfTab(linked));
    }

    @Test
    public void aLinkFromAnotherAppOpensInAWindowRestartedWithNoSavedTabs() throws InterruptedException {
        // The last run left tabs, but the system restarts the window with no session in the cache.
        BrowserPrefs.setAgreementAccepted();
        // A restore count of 2 together with an empty Bundle sets up a restart that expects saved
        // tabs but finds none in the saved state.
        BrowserPrefs.setRestoreTabCount(2);
        ActivityController<BrowserActivity> window = Robolectric.buildActivity(BrowserActivity.class,
                new Intent(Intent.ACTION_MAIN).setClass(RuntimeEnvironment.getApplication(), BrowserActivity.class));
        window.setup(new Bundle());
        // 40 rounds of a 50 ms sleep and 100 ms of looper time, about 2 seconds of wall time and 4
        // of looper time, give work posted from other threads during start-up time to arrive.
        for (int i = 0; i < 40; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }

        String url = "http://www.example.com/shared.html";
        // The VIEW intent reaches the existing window through onNewIntent, and the current tab's
        // WebView must have loaded that URL.
        window.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        WebView view = window.get().getMainController().getTabController().getCurrentTab().getCurrentWebView().getWebView();
        assertEquals(url, shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void typedAddressesWithoutASchemeLoadOverHttp() {
        RunningBrowser browser = RunningBrowser.start();
        browser.type("www.example.com/a.html");
        assertEquals("http://www.example.com/a.html", shadowOf(browser.webView()).getLastLoadedUrl());
        browser.type("news.example");
        assertEquals("http://news.example", shadowOf(browser.webView()).getLastLoadedUrl());
    }

    @Test
    public void firstSearchAfterTheStartFinishesItsResultsPage() {
        RunningBrowser browser = RunningBrowser.start();
        browser.type("red apples");
        String results = shadowOf(browser.webView()).getLastLoadedUrl();
        // The expected URL is built by the default search item, so the test holds whichever engine
        // is configured; once the results page reports loaded, the tab has left home.
        assertEquals(PrefSettingsModel.getInstance().getDefaultSearchItem().buildSearchUrl("red apples"), results);
        browser.pageLoaded(results, "red apples - Google Search");
        assertFalse(browser.onHome());
    }

    @Test
    public void searchFromAnotherAppAtAColdStartIsSearched() {
        // An ACTION_WEB_SEARCH launch intent carrying SearchManager.QUERY is searched at once with
        // the default engine.
        RunningBrowser browser = RunningBrowser.start(new Intent(Intent.ACTION_WEB_SEARCH)
                .putExtra(SearchManager.QUERY, "green tea"));
        assertEquals(PrefSettingsModel.getInstance().getDefaultSearchItem().buildSearchUrl("green tea"),
                shadowOf(browser.webView()).getLastLoadedUrl());
    }

    @Test
    public void menuKeyAndMenuButtonOpenTheMainMenu() {
        RunningBrowser browser = RunningBrowser.start();
        // The hardware menu key and the toolbar button show the same KMenuPopWindow instance, and
        // back hides it.
        browser.key(KeyEvent.KEYCODE_MENU);
        KMenuPopWindow menu = RunningBrowser.find(browser.decor(), KMenuPopWindow.class);
        assertNotNull(menu);
        assertTrue(menu.isShown());
        browser.back();
        assertFalse(menu.isShown());
        browser.tap(R.id.toolbar_menu);
        assertTrue(menu.isShown());
    }
}
