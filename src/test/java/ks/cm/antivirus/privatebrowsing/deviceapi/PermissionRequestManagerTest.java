/*
 * Drives the browser's geolocation prompt handling under Robolectric. Before each test the app
 * holds the fine-location permission and the browser is open on a map page. ask loads a page in
 * the current tab and calls the web view's chrome client prompt method with a recording callback.
 * One case expects a listed host to be answered true without any bar. The other expects no answer
 * until Block is pressed on the bar, then false, and false again from the stored record on a
 * second request.
 */
package ks.cm.antivirus.privatebrowsing.deviceapi;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.widget.TextView;

import com.armorfly.premium.R;
import com.drarivik.browser.RunningBrowser;
import com.drarivik.browser.ShadowEngineWebView;
import com.drarivik.browser.env.BrowserPrefs;
import com.drarivik.browser.screen.BrowserActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The location guard: the built-in allow list answers at once, other sites get the Allow/Block
 * bar, and the answer is remembered for the site.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowEngineWebView.class)
public class PermissionRequestManagerTest {
    /**
     * PAGE is both the page the activity is started on and the text the bar is expected to show,
     * so changing it moves both.
     */
    private static final String PAGE = "http://maps.test/find";
    private BrowserActivity activity;

    /**
     * Keeps only the allow flag of the latest invoke call; origin and retain are dropped. A null
     * flag means the callback has not been called yet, which ask's wait loop and the first-ask
     * assertion depend on.
     */
    private static class Answer implements GeolocationPermissions.Callback {
        Boolean allowed;

        @Override
        public void invoke(String origin, boolean allow, boolean retain) {
            allowed = allow;
        }
    }

    @Before
    public void start() {
        // The app-level grant comes first so the browser already holds location permission when it
        // starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        BrowserPrefs.setAgreementAccepted();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(PAGE))
                .setClass(RuntimeEnvironment.getApplication(), BrowserActivity.class);
        activity = Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
        // Runs three seconds of virtual time on the main looper so delayed startup posts finish
        // before the test reaches the tab.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
    }

    /** The page at url, loaded in the current tab, asks for the location (as the engine does). */
    private Answer ask(String origin, String url) throws InterruptedException {
        RunningBrowser.engineLoad(activity, url);
        WebView view = activity.getMainController().getTabController().getCurrentTab().getCurrentWebView().getWebView();
        Answer answer = new Answer();
        // The chrome client comes from the shadow of the web view the current tab shows, so the
        // request reaches the browser's own handler.
        shadowOf(view).getWebChromeClient().onGeolocationPermissionsShowPrompt(origin, answer);
        // The stored records are read on their own thread and answered on the main thread.
        for (int i = 0; i < 100 && answer.allowed == null; i++) {
            // At most 100 rounds of 20 ms, about 2 s of real time: the sleep lets the reading
            // thread work, and the idle delivers what it posted to the main looper.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // On timeout allowed is still null, and nothing here fails.
        return answer;
    }

    @Test
    public void builtInAllowListAnswersWithoutAsking() throws Exception {
        Answer answer = ask("http://www.bing.com/", "http://www.bing.com/maps/?q=cafe");
        assertEquals(Boolean.TRUE, answer.allowed);
    }

    @Test
    public void barAnswerIsRememberedForTheSite() throws Exception {
        Answer first = ask("http://maps.test/", PAGE);
        // Null here means the request went to the bar instead of being answered.
        assertNull(first.allowed);
        View bar = activity.findViewById(R.id.navigation_bar_dialog_new);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // The bar describes the page URL passed to engineLoad, not the origin given to the prompt.
        assertEquals(PAGE, ((TextView) bar.findViewById(R.id.description)).getText().toString());

        bar.findViewById(R.id.btn_block).performClick();
        // Runs the work the click posted, after which the callback holds false and the bar is
        // gone.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Boolean.FALSE, first.allowed);
        assertEquals(View.GONE, bar.getVisibility());

        // Real time for the stored record of the block answer to be written before the second
        // request reads it.
        Thread.sleep(200);
        // Asked again, the stored record answers, not the user.
        Answer again = ask("http://maps.test/", PAGE);
        assertEquals(Boolean.FALSE, again.allowed);
    }
}
