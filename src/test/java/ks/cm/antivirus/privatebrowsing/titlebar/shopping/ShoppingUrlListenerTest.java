package ks.cm.antivirus.privatebrowsing.titlebar.shopping;

import android.os.Looper;
import android.view.View;

import com.armorfly.premium.R;
import com.drarivik.browser.RunningBrowser;
import com.drarivik.browser.ShadowEngineWebView;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.browser.screen.BrowserActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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

    @Test
    public void shoppingSiteShowsTheScanDialogOnce() throws Exception {
        BrowserActivity activity = RunningBrowser.openFromApp("https://shop.example/cart");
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
