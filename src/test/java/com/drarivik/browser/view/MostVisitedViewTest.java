package com.drarivik.browser.view;

import android.view.View;

import com.armorfly.premium.R;
import com.drarivik.browser.RunningBrowser;
import com.drarivik.browser.ShadowEngineWebView;
import com.drarivik.browser.android.provider.HistoryProvider;
import com.drarivik.browser.view.impl.SmartAddressBarPopup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The "most visited" page of the address input page on the running browser: the page fills
 * when the input page has loaded the history (its history-changed event), and a tap on a site
 * opens it and, through the url-opened event, closes the input page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp", shadows = ShadowEngineWebView.class)
public class MostVisitedViewTest {

    @After
    public void endProcess() {
        RunningBrowser.endProcess();
    }

    @Test
    public void visitedSiteIsListedAndATapOpensItAndClosesTheInputPage() {
        RunningBrowser browser = RunningBrowser.start();
        // The visits as the engine's history update records them (a followed link, not typed).
        String url = "http://www.example.com/visited.html";
        HistoryProvider.updateVisitedHistory(browser.activity.getContentResolver(), url, true);
        HistoryProvider.updateVisitedHistory(browser.activity.getContentResolver(), url, true);

        browser.activity.findViewById(R.id.home_address_bar).performClick();
        browser.settle();
        browser.frames();
        MostVisitedView mostVisited = RunningBrowser.find(browser.decor(), MostVisitedView.class);
        assertNotNull(mostVisited);
        assertEquals(View.VISIBLE, mostVisited.findViewById(R.id.most_visited_items).getVisibility());
        assertEquals(View.GONE, mostVisited.findViewById(R.id.most_visited_empty_view).getVisibility());
        View site = RunningBrowser.findText(mostVisited, url);
        assertNotNull(site);

        ((View) site.getParent()).performClick();
        browser.frames();
        assertNull(RunningBrowser.find(browser.decor(), SmartAddressBarPopup.class));
        assertEquals(url, shadowOf(browser.webView()).getLastLoadedUrl());
        // The closed page's list no longer listens for night mode.
        assertFalse(RunningBrowser.listensForNightMode(ReflectionHelpers.getField(mostVisited, "dataAdapter")));
    }
}
