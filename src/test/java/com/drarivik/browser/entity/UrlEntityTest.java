/*
 * Covers the hot-sites list. A valid update file is installed into the files directory,
 * address-bar suggestions rank domain matches before title matches, and a broken, empty or missing
 * update is refused while the installed list stays. The browser's own pages are kept out of typed
 * history. setUp gives the engine the Robolectric application and clears UrlEntity, so each test
 * starts with no list loaded.
 */
package com.drarivik.browser.entity;

import android.app.Application;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.drarivik.browser.BrowserEngine;
import com.drarivik.browser.model.impl.HistoryEntry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

/** The hot-sites data update (type 14) and the domain suggestions the address bar adds from it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UrlEntityTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        BrowserEngine.setAppContext(context);
        UrlEntity.clearAll();
    }

    /**
     * Writes the text as UTF-8 into the cache directory, replacing any file of that name, and
     * returns its path.
     */
    private String write(String name, String text) throws IOException {
        File f = new File(context.getCacheDir(), name);
        FileOutputStream out = new FileOutputStream(f);
        out.write(text.getBytes("UTF-8"));
        out.close();
        return f.getPath();
    }

    @Test
    public void aValidUpdateIsInstalledAndSuggestsByDomainThenTitle() throws IOException {
        String path = write("download.tmp", "{\"hotsites\":["
                + "{\"url\":\"http://www.news.example/\",\"title\":\"Daily News\"},"
                + "{\"url\":\"https://shop.example\",\"title\":\"Shop news\"},"
                + "{\"url\":\"http://mail.example\",\"title\":\"Mail\"}]}");
        // An accepted update is copied into the files directory under the given name.
        assertTrue(UrlEntity.checkUpdate("hotsites", path));
        assertTrue(new File(context.getFilesDir(), "hotsites").isFile());

        // The upper-case query still matches lower-case hosts, so matching ignores case.
        Vector<HistoryEntry> found = UrlEntity.findDomainSuggestions("NEWS");
        assertEquals(2, found.size());
        assertEquals("http://www.news.example/", found.get(0).getUrl());
        assertEquals(2, found.get(0).getMatchType());
        assertEquals("https://shop.example", found.get(1).getUrl());
        // Match type 3 means only the title "Shop news" matched, since the host shop.example lacks
        // the query. The mail site matches neither.
        assertEquals(3, found.get(1).getMatchType());

        // A later start reads the installed file again.
        UrlEntity.clearAll();
        // After clearAll nothing is held in memory, so load() must read the installed file again
        // to find the mail site.
        assertTrue(UrlEntity.findDomainSuggestions("mail").isEmpty());
        UrlEntity.load();
        assertEquals("http://mail.example", UrlEntity.findDomainSuggestions("mail").get(0).getUrl());
    }

    @Test
    public void aBrokenOrEmptyUpdateIsRefusedAndKeepsTheOldList() throws IOException {
        assertTrue(UrlEntity.checkUpdate("hotsites",
                write("good.tmp", "{\"hotsites\":[{\"url\":\"http://a.example\",\"title\":\"A\"}]}")));
        // Text that is not JSON is refused.
        assertFalse(UrlEntity.checkUpdate("hotsites", write("bad.tmp", "<html>")));
        // Valid JSON with an empty list is refused too.
        assertFalse(UrlEntity.checkUpdate("hotsites", write("empty.tmp", "{\"hotsites\":[]}")));
        assertFalse(UrlEntity.checkUpdate("hotsites", new File(context.getCacheDir(), "none").getPath()));
        // A partial host query still finds the first, valid update, which shows the refused files
        // left it in place.
        assertEquals(1, UrlEntity.findDomainSuggestions("a.ex").size());
    }

    @Test
    public void theBrowsersOwnPagesAreExcludedFromTypedHistory() {
        assertTrue(UrlEntity.isExcludedUrl("about:blank"));
        assertTrue(UrlEntity.isExcludedUrl("file:///android_asset/welcome.html"));
        assertFalse(UrlEntity.isExcludedUrl("http://www.example.com/"));
        // A normal http(s) page may be prefetched, while about:blank is not.
        assertTrue(UrlEntity.isPrefetchable("https://www.example.com/"));
        assertFalse(UrlEntity.isPrefetchable("about:blank"));
    }
}
