package ks.cm.antivirus.privatebrowsing.titlebar;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.armorfly.premium.R;
import com.drarivik.browser.ShadowEngineWebView;
import com.drarivik.browser.env.BrowserPrefs;
import com.drarivik.browser.screen.BrowserActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The HTTPS badge of the address bar follows the safe-browsing verdict of the page loaded.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowEngineWebView.class)
public class SslBadgePresenterTest {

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
    public void badgeShowsOnlyForSafeHttpsPages() {
        BrowserActivity activity = open("https://www.wikipedia.org/wiki/Main_Page");
        ImageView badge = (ImageView) activity.findViewById(R.id.badge);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals(R.drawable.pb_ssl_safe_badge, shadowOf(badge.getDrawable()).getCreatedFromResId());

        load(activity, "http://www.wikipedia.org/");
        assertEquals(View.GONE, badge.getVisibility());

        load(activity, "https://login.phishing.example/");
        assertEquals(View.GONE, badge.getVisibility());
    }
}
