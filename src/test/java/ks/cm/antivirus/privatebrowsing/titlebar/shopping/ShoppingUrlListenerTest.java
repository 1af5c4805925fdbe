package ks.cm.antivirus.privatebrowsing.titlebar.shopping;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.armorfly.premium.R;
import com.drarivik.browser.ShadowEngineWebView;
import com.drarivik.browser.env.BrowserPrefs;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.browser.screen.BrowserActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The shopping check: a page that the safe-browsing service marks as a shopping site gets, the
 * first time, the scan dialog under the navigation bar; OK closes it for good.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowEngineWebView.class)
public class ShoppingUrlListenerTest {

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
    public void shoppingSiteShowsTheScanDialogOnce() throws Exception {
        BrowserActivity activity = open("https://shop.example/cart");
        View ok = activity.findViewById(R.id.ok);
        assertNotNull(ok);
        assertTrue(ok.isShown());

        // The two checks take 1.6 s on the scan's thread.
        Thread.sleep(2000);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ok.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PrefSettingsModel.getInstance().isShoppingScanDialogViewShowed());
        assertFalse(ok.isShown());
    }
}
