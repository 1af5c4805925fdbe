package com.drarivik.browser.core.glue;

import com.drarivik.browser.KTabController;
import com.drarivik.browser.RunningBrowser;
import com.drarivik.browser.WebTab;
import com.drarivik.browser.core.kandroidwebview.ElementWebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A tab's KWebView, built by KTabController through the web view factory, reaches the engine's
 * WebView for each of its calls: loads, form data, history, pause and resume, back and forward
 * across the pages opened from links, and destruction when the tab closes.
 */
@RunWith(RobolectricTestRunner.class)
public class KWebViewTest {

    private RunningBrowser browser;
    private KTabController tabs;

    @Before
    public void startBrowser() {
        // A later start in the same process waits for the window's first frames before it opens
        // the launch tab: RunningBrowser draws them.
        browser = RunningBrowser.start();
        tabs = browser.main.getTabController();
    }

    @After
    public void endProcess() {
        RunningBrowser.endProcess();
    }

    @Test
    public void callsReachTheTabsWebView() {
        KWebView web = tabs.getCurrentWebView();
        ElementWebView view = web.getWebView();
        ShadowWebView shadow = shadowOf(view);

        web.loadUrl("http://news.example/today");
        assertEquals("http://news.example/today", shadow.getLastLoadedUrl());

        web.clearFormData();
        assertTrue(shadow.wasClearFormDataCalled());
        web.clearHistory();
        assertTrue(shadow.wasClearHistoryCalled());
        web.onPauseView();
        assertTrue(shadow.wasOnPauseCalled());
        web.onResumeView();
        assertTrue(shadow.wasOnResumeCalled());
    }

    @Test
    public void backAndForwardMoveBetweenLinkedPages() {
        KWebView web = tabs.getCurrentWebView();
        web.loadUrl("http://news.example/today");
        ElementWebView first = web.getWebView();

        // A tapped link opens in a new web view after the current one.
        first.jumpToNextPage("http://news.example/story");
        browser.frames();
        ElementWebView second = web.getWebView();
        assertNotSame(first, second);
        assertEquals("http://news.example/story", shadowOf(second).getLastLoadedUrl());
        assertTrue(web.canGoBack());

        web.goBack();
        browser.frames();
        assertSame(first, web.getWebView());
        assertTrue(web.canGoForward());

        web.goForward();
        browser.frames();
        assertSame(second, web.getWebView());
    }

    @Test
    public void closingATabDestroysItsWebViews() {
        WebTab tab = tabs.getCurrentTab();
        KWebView web = tab.getCurrentWebView();
        web.loadUrl("http://news.example/today");
        ElementWebView first = web.getWebView();
        first.jumpToNextPage("http://news.example/story");
        browser.frames();
        ElementWebView second = web.getWebView();

        tabs.removeTab(tab);

        assertTrue(shadowOf(first).wasDestroyCalled());
        assertTrue(shadowOf(second).wasDestroyCalled());
    }
}
