/*
 * Opens the running browser through RunningBrowser, picks main-menu entries by number with menu,
 * and checks what each entry did: the next started activity and its layout extra, the request code
 * of an activity started for a result, a PrefSettingsModel value, the window's flags, a toast, or
 * the shared text. bookmarked asks the bookmark store through a listener, the way the address bar
 * does. Each test starts its own browser, and endProcess ends it afterwards.
 */
package com.drarivik.browser;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;

import com.armorfly.premium.R;
import com.drarivik.browser.model.IBookmark;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.browser.privatealbum.AlbumActivity;
import com.drarivik.browser.screen.BookmarkFavorites;
import com.drarivik.toolkit.ToolkitActivity;
import com.drarivik.toolkit.download.DownloadActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main menu (the toolbar's menu button) and its entries on the running browser, with the bar
 * of more tools: settings and exit.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp", shadows = ShadowEngineWebView.class)
public class MainMenuTest {

    @After
    public void endProcess() {
        RunningBrowser.endProcess();
    }

    private static String startedClass(ShadowActivity activity) {
        // Each call takes the next queued intent, so the calls must follow the menu actions in the
        // same order; null means nothing was started.
        Intent intent = activity.getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void entriesOpenTheirScreens() {
        RunningBrowser browser = RunningBrowser.start();
        ShadowActivity shadow = shadowOf(browser.activity);

        // Entry 3 must close the menu and start DownloadActivity.
        browser.menu(3);
        assertFalse(browser.main.isMenuShown());
        assertEquals(DownloadActivity.class.getName(), startedClass(shadow));

        browser.menu(10);
        assertEquals(AlbumActivity.class.getName(), startedClass(shadow));
        // Entries 10 and 11 both open AlbumActivity but set its media type to 1 and to 2.
        assertEquals(1, AlbumActivity.getMediaType());
        browser.menu(11);
        assertEquals(AlbumActivity.class.getName(), startedClass(shadow));
        assertEquals(2, AlbumActivity.getMediaType());

        browser.menu(12);
        Intent security = shadow.getNextStartedActivity();
        assertEquals(R.layout.setting_security_privacy_activity, security.getIntExtra(ToolkitActivity.EXTRA_LAYOUT_ID, 0));

        // Bookmarks and history: the URL chosen there opens in the browser.
        browser.menu(9);
        ShadowActivity.IntentForResult history = shadow.getNextStartedActivityForResult();
        // Bookmarks and history open for a result with request code 8 and the
        // bookmark_history_view layout.
        assertEquals(8, history.requestCode);
        assertEquals(R.layout.bookmark_history_view, history.intent.getIntExtra(ToolkitActivity.EXTRA_LAYOUT_ID, 0));
        // The result intent's action carries the chosen URL and _click_ is true, and handling it
        // must load that URL in the current WebView.
        shadow.receiveResult(history.intent, Activity.RESULT_OK, new Intent("http://www.example.com/chosen.html").putExtra("_click_", true));
        browser.frames();
        assertEquals("http://www.example.com/chosen.html", shadowOf(browser.webView()).getLastLoadedUrl());
    }

    @Test
    public void favouriteEntryAddsThePageAndThenRemovesIt() {
        RunningBrowser browser = RunningBrowser.start();
        browser.open("http://www.example.com/fav.html", "Fav page");

        // The page folds into a star, then it is saved.
        browser.menu(13);
        browser.settle();
        assertEquals(browser.activity.getString(R.string.address_bar_add_bookmark), ShadowToast.getTextOfLatestToast());
        assertTrue(BookmarkFavorites.getInstance(browser.activity).isFavorited());
        assertEquals(Boolean.TRUE, bookmarked(browser, "http://www.example.com/fav.html"));

        // The menu now offers to remove it.
        browser.menu(18);
        browser.settle();
        assertEquals(browser.activity.getString(R.string.address_bar_cancel_bookmark), ShadowToast.getTextOfLatestToast());
        assertFalse(BookmarkFavorites.getInstance(browser.activity).isFavorited());
        assertEquals(Boolean.FALSE, bookmarked(browser, "http://www.example.com/fav.html"));
    }

    /** Asks the bookmark store, as the address bar does, whether the URL is bookmarked. */
    static Boolean bookmarked(RunningBrowser browser, final String url) {
        // The one-element array lets the anonymous listener hand the answer back; it stays null if
        // no callback for this URL comes before settle returns, so callers compare against
        // Boolean.TRUE or Boolean.FALSE instead of unboxing.
        final Boolean[] result = {null};
        IBookmark bookmark = BrowserEngine.getInstance().getManagers().getBookmark();
        IBookmark.BookmarkActionListener listener = new IBookmark.BookmarkActionListener() {
            @Override
            public void onBookmarkChecked(IBookmark.BookmarkNode node, boolean exists) {
                // Callbacks for other URLs are ignored.
                if (url.equals(node.url)) {
                    result[0] = exists;
                }
            }
        };
        bookmark.addListener(listener);
        IBookmark.BookmarkNode node = new IBookmark.BookmarkNode(false);
        node.url = url;
        node.title = url;
        // The answer arrives through onBookmarkChecked, so settle runs the queued work before the
        // listener is removed and the result is read.
        bookmark.checkBookmarked(node);
        browser.settle();
        bookmark.removeListener(listener);
        return result[0];
    }

    @Test
    public void nightModeRefreshFullScreenAndShare() {
        RunningBrowser browser = RunningBrowser.start();
        browser.open("http://www.example.com/page.html", "Page");
        // The starting value is read first, so the test holds whichever value night mode starts
        // with; two presses of entry 14 flip it and flip it back.
        boolean night = PrefSettingsModel.getInstance().isNightMode();

        browser.menu(14);
        assertEquals(!night, PrefSettingsModel.getInstance().isNightMode());
        browser.menu(14);
        assertEquals(night, PrefSettingsModel.getInstance().isNightMode());

        browser.menu(15);
        assertEquals(1, shadowOf(browser.webView()).getReloadInvocations());

        // Entry 16 toggles both the stored full-screen setting and FLAG_FULLSCREEN on the window.
        browser.menu(16);
        assertTrue(PrefSettingsModel.getInstance().isFullScreen());
        assertTrue((browser.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        browser.menu(16);
        assertFalse(PrefSettingsModel.getInstance().isFullScreen());
        assertTrue((browser.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0);

        browser.menu(17);
        // Entry 17 shares text that must contain the current page's URL.
        String shared = RunningBrowser.sharedText();
        assertNotNull(shared);
        assertTrue(shared, shared.contains("http://www.example.com/page.html"));
    }

    @Test
    public void moreToolsShowsTheBarWithSettingsAndExit() {
        RunningBrowser browser = RunningBrowser.start();
        browser.menu(19);
        View bar = browser.activity.findViewById(R.id.toolbar_menu_retract);
        assertTrue(bar.isShown());

        browser.activity.findViewById(R.id.toolbar_menu_settingview).performClick();
        // Settings opens for a result with request code 3 and the setting_activity layout.
        ShadowActivity.IntentForResult settings = shadowOf(browser.activity).getNextStartedActivityForResult();
        assertEquals(3, settings.requestCode);
        assertEquals(R.layout.setting_activity, settings.intent.getIntExtra(ToolkitActivity.EXTRA_LAYOUT_ID, 0));

        // Exit asks the download service how many downloads run; with none the browser closes
        // (once "don't show again" is ticked on the clear-on-exit dialog).
        PrefSettingsModel.getInstance().saveNotSelectDoNotShowAgain(true);
        browser.activity.findViewById(R.id.toolbar_menu_exitview).performClick();
        // The service is run and then the looper idled for 5000 ms, so the answer about running
        // downloads is handled before isFinishing is read.
        browser.runService();
        browser.idle(5000);
        assertTrue(browser.activity.isFinishing());
    }
}
