/*
 * Starts the whole BrowserActivity on a page and takes the ad blocker from its MainController,
 * then drives it as the browser would. Filter loading is asynchronous, so the first test polls
 * shouldBlock until the list has taken effect. The second test posts hit events and reads the
 * stored total from PrefSettingsModel. It also reads the count shown in the root view's
 * adblock_count.
 */
package ks.cm.antivirus.privatebrowsing.adblock2;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.armorfly.premium.R;
import com.drarivik.browser.MainController;
import com.drarivik.browser.env.BrowserPrefs;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.browser.screen.BrowserActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Ad blocking as the browser runs it: the filter list in assets/adblocklist.zip is installed and
 * loaded, requests of a page are matched, ad elements are hidden, and hits reach the counter.
 */
@RunWith(RobolectricTestRunner.class)
public class PBAdBlockerTest {
    /**
     * The page the browser opens; the blocker is also given it as its current URL.
     */
    private static final String PAGE = "http://www.example.com/";

    private MainController start() {
        // The agreement flag is set before the activity is built with the VIEW intent.
        BrowserPrefs.setAgreementAccepted();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(PAGE))
                .setClass(RuntimeEnvironment.getApplication(), BrowserActivity.class);
        BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
        // Three seconds of main-looper time let posted start-up work run before the controller is
        // used.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        return activity.getMainController();
    }

    /**
     * Polls for up to 15 s of wall time, sleeping 50 ms and idling the main looper each round so
     * work posted back from loading can land; returns false on timeout.
     */
    static boolean waitUntilBlocked(PBAdBlocker blocker, String url) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            if (blocker.shouldBlock(url, null, null, null)) {
                return true;
            }
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return false;
    }

    @Test
    public void localFilterListBlocksAdRequestsAndHidesAdElements() throws Exception {
        MainController controller = start();
        PBAdBlocker blocker = controller.getService(1);
        blocker.setCurrentUrl(PAGE);

        // The rules aren't ready when this returns, which is why the next check polls.
        blocker.loadFilters(true);

        assertTrue(waitUntilBlocked(blocker, "http://ads.example.com/banner.js"));
        // Once one rule from the list works, the list has loaded, so the later checks need no
        // wait.
        assertTrue(blocker.shouldBlock("http://cdn.test/banner/ads/1.png", null, null, null));
        // A script from the page's own host is not blocked.
        assertFalse(blocker.shouldBlock("http://www.example.com/app.js", null, null, null));
        // example.com's rules reach its subdomains (the list's order is not kept).
        assertEquals(new HashSet<String>(Arrays.asList(".ad-banner", "div#sponsored")),
                new HashSet<String>(blocker.getSelectors("www.example.com", PAGE)));
    }

    @Test
    public void customRuleHitsReachTheBlockedAdsCounter() {
        MainController controller = start();
        PrefSettingsModel prefs = PrefSettingsModel.getInstance();
        prefs.saveSettingNewfuncTip(true);
        // The total is read first, so the checks below are relative to whatever earlier runs
        // stored.
        int before = prefs.getAdblockTotal();
        PBAdBlocker blocker = controller.getService(1);
        blocker.setCurrentUrl(PAGE);

        // What the page's hide_custom_ad.js reports through JsAdBlockInterface.onCustomAdBlocked.
        blocker.postHitEvent(PAGE, 3);
        // Idling the main looper lets the posted hit event reach the counter and the view.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(before + 3, prefs.getAdblockTotal());
        TextView count = (TextView) controller.getRootView().findViewById(R.id.adblock_count);
        // The shown count is this page's hits only, 3, not the stored total.
        assertEquals("3", count.getText().toString());

        // The count is one byte: a larger report stops at 127 instead of wrapping.
        blocker.postHitEvent(PAGE, 150);
        shadowOf(Looper.getMainLooper()).idle();
        // The expected total is before + 3 + 127: the first report's 3 plus the capped second
        // report.
        assertEquals(before + 3 + 127, prefs.getAdblockTotal());
    }
}
