/*
 * Starts a full browser, loads a page in the current tab, asks TabSaveScheduler to save, then
 * reads the SessionData back from FileCacheManager under the key "disk_cache_for_tabs" and hands
 * it to TabRestoreGuard. A second test sets BrowserPrefs crash counts and passes crash times
 * relative to now into TabRestoreGuard.canShowOnce. RunningBrowser.endProcess runs after each
 * test.
 */
package com.drarivik.browser.core.glue;

import android.os.Environment;

import com.drarivik.browser.KTabController;
import com.drarivik.browser.MainController;
import com.drarivik.browser.RunningBrowser;
import com.drarivik.browser.env.BrowserPrefs;
import com.drarivik.browser.home.cache.FileCacheManager;
import com.drarivik.browser.webdata.SessionData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The open tabs are saved to the file cache and come back through TabRestoreGuard; restoring is
 * refused after repeated crashes.
 */
@RunWith(RobolectricTestRunner.class)
public class TabSaveSchedulerTest {

    @Before
    public void mountStorage() {
        // The file cache lives on the external storage (Robolectric's default has none mounted).
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void endProcess() {
        RunningBrowser.endProcess();
    }

    @Test
    public void savedTabsAreRestored() {
        RunningBrowser browser = RunningBrowser.start();
        MainController controller = browser.main;
        KTabController tabs = controller.getTabController();
        tabs.getCurrentWebView().loadUrl("http://news.example/today");
        browser.frames();

        // The first argument, 1, is the value BrowserPrefs.getTabType reports afterwards.
        new TabSaveScheduler(tabs).saveTab(1, true);

        SessionData saved = (SessionData) FileCacheManager.getInstance().get("disk_cache_for_tabs");
        assertNotNull(saved);
        assertEquals(tabs.getTabCount(), saved.getTabCount());
        // Saving also records the saved item count as the restore count.
        assertEquals(saved.getItemCount(), BrowserPrefs.getRestoreTabCount());
        assertEquals(1, BrowserPrefs.getTabType());

        int before = tabs.getTabCount();
        assertTrue(new TabRestoreGuard(controller).restoreTab(saved));
        // Restored tabs are added beside the open ones: with one open tab and one saved, the
        // controller ends with two.
        assertEquals(before + saved.getTabCount(), tabs.getTabCount());
    }

    @Test
    public void repeatedCrashesStopTheRestore() {
        // No browser is started in this test, so the preferences are set up by hand.
        BrowserPrefs.init(RuntimeEnvironment.getApplication());
        long now = System.currentTimeMillis();

        // A count of 2 with a crash one second ago is allowed, and so is a count of 3 when the
        // crash was two minutes ago.
        BrowserPrefs.setCrashCount(2);
        assertTrue(TabRestoreGuard.canShowOnce(now - 1000));
        BrowserPrefs.setCrashCount(3);
        assertTrue(TabRestoreGuard.canShowOnce(now - 2 * 60 * 1000));
        // A third crash within a minute, or a fourth at any time, refuses and starts counting
        // again.
        assertFalse(TabRestoreGuard.canShowOnce(now - 1000));
        // A refusal resets the stored crash count to 0.
        assertEquals(0, BrowserPrefs.getCrashCount());
        BrowserPrefs.setCrashCount(4);
        // A count of 4 is refused even when the crash was two minutes ago.
        assertFalse(TabRestoreGuard.canShowOnce(now - 2 * 60 * 1000));
    }
}
