package com.drarivik.browser.model.impl;

import android.content.ContentResolver;
import android.content.Context;

import com.drarivik.browser.android.provider.BrowserProvider;
import com.drarivik.browser.android.provider.HistoryProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Vector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Visited pages feed the most-visited list and the address-bar suggestions.
 */
@RunWith(RobolectricTestRunner.class)
public class UrlSuggestionQueryTest {

    private Context context;

    @Before
    public void visitPages() throws Exception {
        // The provider's database helper is made once per process; each test has a new one.
        ReflectionHelpers.setStaticField(BrowserProvider.class, "helper", null);
        context = RuntimeEnvironment.getApplication();
        ContentResolver cr = context.getContentResolver();
        for (int i = 0; i < 3; i++) {
            HistoryProvider.updateVisitedHistory(cr, "http://news.example/", true);
        }
        HistoryProvider.updateVisitedHistory(cr, "http://mail.example/", true);
        // Typed but never loaded: no visit is counted.
        HistoryProvider.updateVisitedHistory(cr, "http://typed.example/", false);
    }

    @Test
    public void mostVisitedComesFirstAndUnvisitedIsLeftOut() {
        Vector<HistoryEntry> top = UrlSuggestionQuery.loadTopSuggestions(context, 5);
        assertEquals(2, top.size());
        assertEquals("http://news.example/", top.get(0).getUrl());
        assertEquals(3, top.get(0).getVisitCount());
        assertEquals("http://mail.example/", top.get(1).getUrl());

        assertEquals(1, UrlSuggestionQuery.loadTopSuggestions(context, 1L).size());
    }

    @Test
    public void typedTextIsCompletedFromHistory() {
        Vector<HistoryEntry> suggestions = UrlSuggestionQuery.getSuggestions(context, "new", -1);
        assertEquals("http://news.example", suggestions.get(0).getUrl());
        assertEquals("http://news.example", UrlSuggestionQuery.getInlineCompletion());
        // Text without a dot also offers a web search as the last entry.
        HistoryEntry search = suggestions.get(suggestions.size() - 1);
        assertEquals(4, search.getType());
        assertTrue(search.getTitle().contains("\"new\""));

        // Typing on narrows the last results; other text is looked up afresh.
        suggestions = UrlSuggestionQuery.getSuggestions(context, "news", -1);
        assertEquals("http://news.example", suggestions.get(0).getUrl());
        suggestions = UrlSuggestionQuery.getSuggestions(context, "mai", -1);
        assertEquals("http://mail.example", suggestions.get(0).getUrl());
    }

    @Test
    public void typingOnAnAddressKeepsItsSuggestion() {
        Vector<HistoryEntry> suggestions = UrlSuggestionQuery.getSuggestions(context, "news.e", -1);
        assertEquals("http://news.example", suggestions.get(0).getUrl());

        // Typing on narrows the last results, which hold the address with its scheme.
        suggestions = UrlSuggestionQuery.getSuggestions(context, "news.ex", -1);
        assertTrue("suggestion dropped", !suggestions.isEmpty()
                && "http://news.example".equals(suggestions.get(0).getUrl()));
    }
}
