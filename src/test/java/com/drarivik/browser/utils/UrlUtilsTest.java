/*
 * Checks how UrlUtils turns incoming intents and typed text into what the browser opens.
 * fromIntent and parseIntent build a UrlEntity from a view or web-search intent. getInputType
 * sorts typed text into INPUT_URI, INPUT_HOST or INPUT_TEXT. normalizeInput and normalize clean
 * text before it is classified or stored. The runner provides real Intent, Uri and Bundle
 * behaviour, plus the application's content resolver where a test passes one.
 */
package com.drarivik.browser.utils;

import android.app.Application;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Browser;

import com.drarivik.browser.entity.UrlEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

/** What an incoming intent or typed text asks the browser to open. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UrlUtilsTest {

    @Test
    public void viewIntentGivesItsUrlAndReferer() {
        // The data URI has a space on each side, and getUrl returns it trimmed.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(" http://www.example.com/a?b=1 "));
        Bundle headers = new Bundle();
        headers.putString("Referer", "http://ref.example/");
        // The referer arrives inside the Browser.EXTRA_HEADERS bundle and is copied into the
        // entity's referer field.
        intent.putExtra(Browser.EXTRA_HEADERS, headers);
        UrlEntity e = UrlUtils.fromIntent(RuntimeEnvironment.getApplication().getContentResolver(), intent);
        assertEquals("http://www.example.com/a?b=1", e.getUrl());
        assertEquals("http://ref.example/", e.referer);
    }

    @Test
    public void contentUrisCarryTheirMimeTypeAfterAQuestionMark() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse("content://downloads/page/1"), "text/html");
        UrlEntity e = UrlUtils.parseIntent(RuntimeEnvironment.getApplication().getContentResolver(), intent);
        assertEquals("content://downloads/page/1?text/html", e.getUrl());
    }

    @Test
    public void searchIntentsWithAUrlQueryGiveThatUrl() {
        Intent search = new Intent(Intent.ACTION_WEB_SEARCH);
        // The query is written in full-width characters, full stops included, and is folded to
        // plain ASCII before it comes back as the URL.
        search.putExtra(SearchManager.QUERY, "ｗｗｗ．ｅｘａｍｐｌｅ．ｃｏｍ");
        assertEquals("www.example.com", UrlUtils.fromIntent(null, search).getUrl());
    }

    @Test
    public void intentsRelaunchedFromRecentsOpenNothing() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com/"));
        intent.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
        // FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY makes the entity empty even though the intent
        // carries a URL. A null intent also gives an empty entity rather than null.
        assertTrue(UrlUtils.getUrlEntityFromIntent(null, intent).isEmpty());
        assertTrue(UrlUtils.fromIntent(null, null).isEmpty());
    }

    @Test
    public void typedTextIsAUriAHostOrSearchText() {
        assertEquals(UrlUtils.INPUT_URI, UrlUtils.getInputType("https://a.example/x"));
        assertEquals(UrlUtils.INPUT_URI, UrlUtils.getInputType("about:blank"));
        // A dotted host with a path and query, an IP address with a port, and a bare "localhost"
        // all count as hosts. "weather today" with its space, the undotted "hello" and the empty
        // string all count as text.
        assertEquals(UrlUtils.INPUT_HOST, UrlUtils.getInputType("news.example/today?x=1"));
        assertEquals(UrlUtils.INPUT_HOST, UrlUtils.getInputType("192.168.0.1:8080"));
        assertEquals(UrlUtils.INPUT_HOST, UrlUtils.getInputType("localhost"));
        assertEquals(UrlUtils.INPUT_TEXT, UrlUtils.getInputType("weather today"));
        assertEquals(UrlUtils.INPUT_TEXT, UrlUtils.getInputType("hello"));
        assertEquals(UrlUtils.INPUT_TEXT, UrlUtils.getInputType(""));
    }

    @Test
    public void fullWidthInputBecomesAscii() {
        // The full-width letters and solidus, the ideographic full stop and the ideographic space
        // U+3000 become a, ., / and a plain space.
        assertEquals("a.b/c d", UrlUtils.normalizeInput("ａ。ｂ／ｃ\u3000ｄ"));
        assertEquals("", UrlUtils.normalizeInput(null));
    }

    @Test
    public void storedFormDropsTheRootSlashAndNullsBlankInput() {
        // A URL stores the same with or without its root slash. Blank input gives null rather than
        // an empty string.
        assertEquals(UrlUtils.normalize("http://www.example.com"), UrlUtils.normalize("http://www.example.com/"));
        assertNull(UrlUtils.normalize("  "));
    }
}
