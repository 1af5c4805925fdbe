package ks.cm.antivirus.privatebrowsing.adblocker.task;

import android.content.Context;
import android.net.ConnectivityManager;

import com.drarivik.browser.RunningBrowser;
import com.drarivik.browser.env.BrowserPrefs;
import com.drarivik.browser.screen.BrowserActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

import ks.cm.antivirus.privatebrowsing.adblock2.PBAdBlocker;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The filter update: a due update asks update.example (the stand-in server, reached through the
 * hosts file; stubs/data/update.example/adblock) for the list, downloads it and blocks by its
 * rules.
 */
@RunWith(RobolectricTestRunner.class)
public class AdblockUpdateTaskTest {

    @Test
    public void dueUpdateDownloadsTheListAndBlocksByIt() throws Exception {
        StandInServer.start();
        Context context = RuntimeEnvironment.getApplication();
        RunningBrowser.connect(ConnectivityManager.TYPE_WIFI);
        // The last update was long ago.
        context.getSharedPreferences("adblock", 0).edit().putLong("update_last_time", 1L).commit();
        PBAdBlocker blocker = startBlockerOnAPage();

        blocker.loadFilters(true);

        assertTrue(blocksTheTrackerWithin20s(blocker));
        List<StandInServer.Request> asked = StandInServer.received("update.example", "/adblock/getAll");
        assertFalse(asked.isEmpty());
        assertTrue(asked.get(0).query, asked.get(0).query.contains("type=local"));
        assertEquals(7, context.getSharedPreferences("adblock", 0).getInt("adblock_rule_version_local", 0));
    }

    /** Starts the browser past its agreement and gives its ad blocker, on a news page. */
    static PBAdBlocker startBlockerOnAPage() {
        BrowserPrefs.setAgreementAccepted();
        BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        PBAdBlocker blocker = activity.getMainController().getService(1);
        blocker.setCurrentUrl("http://news.test/");
        return blocker;
    }

    /** Whether the rule list's tracker script is blocked within 20 s (the list loads in the background). */
    static boolean blocksTheTrackerWithin20s(PBAdBlocker blocker) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        boolean blocked = false;
        while (!blocked && System.currentTimeMillis() < end) {
            blocked = blocker.shouldBlock("http://tracker.test/t.js", null, null, null);
            Thread.sleep(50);
        }
        return blocked;
    }
}
