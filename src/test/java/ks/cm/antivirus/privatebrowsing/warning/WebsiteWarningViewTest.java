package ks.cm.antivirus.privatebrowsing.warning;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.armorfly.premium.R;
import com.drarivik.browser.ShadowEngineWebView;
import com.drarivik.browser.env.BrowserPrefs;
import com.drarivik.browser.screen.BrowserActivity;
import com.drarivik.browser.ui.PrivateBrowsingPanelController;
import com.drarivik.safe.SafeService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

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

    /** The browser started on this page, as a link from another app opens it. */
    private static BrowserActivity open(String url) {
        BrowserPrefs.setAgreementAccepted();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                .setClass(RuntimeEnvironment.getApplication(), BrowserActivity.class);
        BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        load(activity, url);
        return activity;
    }

    /** The current tab goes to the page; the engine's calls for its load (Robolectric's WebView loads nothing). */
    private static void load(BrowserActivity activity, String url) {
        WebView view = activity.getMainController().getTabController().getCurrentTab().getCurrentWebView().getWebView();
        view.loadUrl(url);
        shadowOf(view).getWebViewClient().onPageStarted(view, url, null);
        shadowOf(view).getWebViewClient().doUpdateVisitedHistory(view, url, false);
        shadowOf(view).getWebViewClient().onPageFinished(view, url);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void unsafePageShowsTheWarningContinueLetsItThroughAndBackLeaves() {
        BrowserActivity activity = open(URL);
        PrivateBrowsingPanelController panels = activity.getMainController().getService(17);

        TextView title = (TextView) activity.findViewById(R.id.textView_title);
        assertEquals(activity.getString(R.string.pb_ssl_bad_certificate_title), title.getText().toString());
        assertTrue(panels.isPanelShowing());
        activity.findViewById(R.id.textView_continue).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(SafeService.getInstance().isAllowed(URL));
        assertFalse(panels.isPanelShowing());
        assertNull(activity.findViewById(R.id.textView_continue));

        load(activity, "http://phishing.example/");
        assertTrue(panels.isPanelShowing());
        activity.findViewById(R.id.btn_back).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(panels.isPanelShowing());
        assertFalse(SafeService.getInstance().isAllowed("http://phishing.example/"));
    }
}
