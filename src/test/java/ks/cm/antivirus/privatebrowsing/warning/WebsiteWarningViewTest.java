/*
 * Opens the browser on an HTTPS host that gets the bad-certificate warning and checks the title
 * text and that the panel controller, service 17, is showing a panel. Continue must mark the URL
 * allowed in SafeService, close the panel and take the Continue view out of the layout. Loading a
 * phishing host afterwards must show a panel again, and Back must close it without allowing that
 * URL.
 */
package ks.cm.antivirus.privatebrowsing.warning;

import android.os.Looper;
import android.widget.TextView;

import com.armorfly.premium.R;
import com.drarivik.browser.RunningBrowser;
import com.drarivik.browser.ShadowEngineWebView;
import com.drarivik.browser.screen.BrowserActivity;
import com.drarivik.browser.ui.PrivateBrowsingPanelController;
import com.drarivik.safe.SafeService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The full-page warning: a page that the safe-browsing service judges unsafe or malicious gets
 * it when it loads; "Continue" lets the site through and reloads it, "Back" leaves it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowEngineWebView.class)
public class WebsiteWarningViewTest {
    private static final String URL = "https://untrusted-cert.example/";

    @Test
    public void unsafePageShowsTheWarningContinueLetsItThroughAndBackLeaves() {
        BrowserActivity activity = RunningBrowser.openFromApp(URL);
        PrivateBrowsingPanelController panels = activity.getMainController().getService(17);

        TextView title = (TextView) activity.findViewById(R.id.textView_title);
        // The bad-certificate title shows that the verdict for this URL picked which warning text
        // appears.
        assertEquals(activity.getString(R.string.pb_ssl_bad_certificate_title), title.getText().toString());
        assertTrue(panels.isPanelShowing());
        activity.findViewById(R.id.textView_continue).performClick();
        // Runs the work the click posted before the state is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(SafeService.getInstance().isAllowed(URL));
        assertFalse(panels.isPanelShowing());
        // Null means the warning view was removed from the hierarchy, not merely hidden.
        assertNull(activity.findViewById(R.id.textView_continue));

        RunningBrowser.engineLoad(activity, "http://phishing.example/");
        assertTrue(panels.isPanelShowing());
        activity.findViewById(R.id.btn_back).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(panels.isPanelShowing());
        // Back only leaves the page, so the phishing URL is still not allowed.
        assertFalse(SafeService.getInstance().isAllowed("http://phishing.example/"));
    }
}
