package ks.cm.antivirus.privatebrowsing.warning;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.armorfly.premium.R;
import com.drarivik.browser.MainController;
import com.drarivik.browser.env.BrowserPrefs;
import com.drarivik.browser.screen.BrowserActivity;
import com.drarivik.browser.ui.PrivateBrowsingPanelController;
import com.drarivik.safe.SafeService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The full-page warning: "Continue" lets the site through and reloads it, "Back" leaves it.
 */
@RunWith(RobolectricTestRunner.class)
public class WebsiteWarningViewTest {
    private static final String URL = "https://untrusted-cert.example/";

    private BrowserActivity start() {
        BrowserPrefs.setAgreementAccepted();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(URL))
                .setClass(RuntimeEnvironment.getApplication(), BrowserActivity.class);
        BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        return activity;
    }

    @Test
    public void continueLetsTheSiteThroughAndBackLeavesIt() {
        BrowserActivity activity = start();
        MainController controller = activity.getMainController();
        PrivateBrowsingPanelController panels = controller.getService(17);
        assertFalse(SafeService.getInstance().isAllowed(URL));

        panels.attachPanel(new UnsafeWebsiteWarning(controller, URL, URL));
        View title = activity.findViewById(R.id.textView_title);
        assertEquals(activity.getString(R.string.pb_ssl_bad_certificate_title), ((TextView) title).getText().toString());
        assertTrue(panels.isPanelShowing());

        activity.findViewById(R.id.textView_continue).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(SafeService.getInstance().isAllowed(URL));
        assertFalse(panels.isPanelShowing());
        assertNull(activity.findViewById(R.id.textView_continue));

        panels.attachPanel(new MaliciousWebsiteWarning(controller, "http://phishing.example/", "x"));
        activity.findViewById(R.id.btn_back).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(panels.isPanelShowing());
        assertFalse(SafeService.getInstance().isAllowed("http://phishing.example/"));
    }
}
