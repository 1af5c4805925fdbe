/*
 * Opens the browser on an HTTPS page and expects the address bar badge to be visible with the
 * safe-certificate drawable. It then loads a plain HTTP page and an HTTPS page on a phishing host
 * in the same activity and expects the badge hidden after each.
 */
package ks.cm.antivirus.privatebrowsing.titlebar;

import android.view.View;
import android.widget.ImageView;

import com.armorfly.premium.R;
import com.drarivik.browser.RunningBrowser;
import com.drarivik.browser.ShadowEngineWebView;
import com.drarivik.browser.screen.BrowserActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;


import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The HTTPS badge of the address bar follows the safe-browsing verdict of the page loaded.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowEngineWebView.class)
public class SslBadgePresenterTest {

    @Test
    public void badgeShowsOnlyForSafeHttpsPages() {
        BrowserActivity activity = RunningBrowser.openFromApp("https://www.wikipedia.org/wiki/Main_Page");
        ImageView badge = (ImageView) activity.findViewById(R.id.badge);
        assertEquals(View.VISIBLE, badge.getVisibility());
        // getCreatedFromResId tells which drawable resource the badge is showing.
        assertEquals(R.drawable.pb_ssl_safe_badge, shadowOf(badge.getDrawable()).getCreatedFromResId());

        RunningBrowser.engineLoad(activity, "http://www.wikipedia.org/");
        assertEquals(View.GONE, badge.getVisibility());

        RunningBrowser.engineLoad(activity, "https://login.phishing.example/");
        // This page is HTTPS and the badge still hides, so the scheme alone does not decide it.
        assertEquals(View.GONE, badge.getVisibility());
    }
}
