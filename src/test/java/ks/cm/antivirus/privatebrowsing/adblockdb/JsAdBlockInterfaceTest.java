package ks.cm.antivirus.privatebrowsing.adblockdb;

import android.os.Looper;

import com.drarivik.browser.env.BrowserPrefs;
import com.drarivik.browser.screen.BrowserActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * "Block element": the page script hands a rule for the element to JsAdBlockInterface; it is kept
 * for the site, applied on the next visit and its hits are counted for ADBlockActivity's list.
 */
@RunWith(RobolectricTestRunner.class)
public class JsAdBlockInterfaceTest {

    @Test
    public void ruleIsKeptPerSiteAndItsHitsAreCounted() {
        BrowserPrefs.setAgreementAccepted();
        Robolectric.buildActivity(BrowserActivity.class).setup();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        JsAdBlockInterface js = new JsAdBlockInterface();

        // add_custom_ad.js passes location.href and the element's selector, URI-encoded.
        js.addCustomRule("http://news.example.com/story/1", "img%5Bsrc%3D%22http%3A%2F%2Fads.test%2Fa.png%22%5D");
        js.addCustomRule("http://www.example.com/other", "a%5Bhref%3D%22http%3A%2F%2Fads.test%2Fb%22%5D");
        js.onCustomAdBlocked("http://www.example.com/other", 2);
        shadowOf(Looper.getMainLooper()).idle();

        CustomAdBlockDatabase db = CustomAdBlockDatabase.getInstance();
        String rule = db.queryRule("example.com");
        assertEquals("img%5Bsrc%3D%22http%3A%2F%2Fads.test%2Fa.png%22%5D,a%5Bhref%3D%22http%3A%2F%2Fads.test%2Fb%22%5D", rule);
        List<BlockRule> rules = db.getAllRules();
        assertEquals(1, rules.size());
        assertEquals("example.com", rules.get(0).getUrl());
        assertEquals(2, rules.get(0).getBlockedCount());
        assertEquals(2, rules.get(0).getPageCount());

        db.deleteRule("example.com");
        assertEquals(0, db.getAllRules().size());
    }
}
