package com.drarivik.browser.core.glue;

import android.os.Looper;

import com.drarivik.browser.KTabController;
import com.drarivik.browser.MainController;
import com.drarivik.browser.env.BrowserPrefs;
import com.drarivik.browser.home.cache.FileCacheManager;
import com.drarivik.browser.screen.BrowserActivity;
import com.drarivik.browser.webdata.SessionData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The open tabs are saved to the file cache and come back through TabRestoreGuard; restoring is
 * refused after repeated crashes.
 */
@RunWith(RobolectricTestRunner.class)
public class TabSaveSchedulerTest {

    @Test
    public void savedTabsAreRestored() {
        BrowserPrefs.init(RuntimeEnvironment.getApplication());
        BrowserPrefs.setAgreementAccepted();
        BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        MainController controller = activity.getMainController();
        KTabController tabs = controller.getTabController();
        tabs.getCurrentWebView().loadUrl("http://news.example/today");
        shadowOf(Looper.getMainLooper()).idle();

        new TabSaveScheduler(tabs).saveTab(1, true);

        SessionData saved = (SessionData) FileCacheManager.getInstance().get("disk_cache_for_tabs");
        assertNotNull(saved);
        assertEquals(tabs.getTabCount(), saved.getTabCount());
        assertEquals(saved.getItemCount(), BrowserPrefs.getRestoreTabCount());
        assertEquals(1, BrowserPrefs.getTabType());

        int before = tabs.getTabCount();
        assertTrue(new TabRestoreGuard(controller).restoreTab(saved));
        assertEquals(before + saved.getTabCount(), tabs.getTabCount());
    }

    @Test
    public void repeatedCrashesStopTheRestore() {
        BrowserPrefs.init(RuntimeEnvironment.getApplication());
        long now = System.currentTimeMillis();

        BrowserPrefs.setCrashCount(2);
        assertTrue(TabRestoreGuard.canShowOnce(now - 1000));
        BrowserPrefs.setCrashCount(3);
        assertTrue(TabRestoreGuard.canShowOnce(now - 2 * 60 * 1000));
        // A third crash within a minute, or a fourth at any time, refuses and starts counting
        // again.
        assertFalse(TabRestoreGuard.canShowOnce(now - 1000));
        assertEquals(0, BrowserPrefs.getCrashCount());
        BrowserPrefs.setCrashCount(4);
        assertFalse(TabRestoreGuard.canShowOnce(now - 2 * 60 * 1000));
    }
}
