package ks.cm.antivirus.privatebrowsing.titlebar;

import android.view.View;
import android.widget.ImageView;

import com.drarivik.safe.SafeService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The HTTPS badge of the address bar follows the safe-browsing verdict of the page.
 */
@RunWith(RobolectricTestRunner.class)
public class SslBadgePresenterTest {

    @Test
    public void badgeShowsOnlyForSafeHttpsPages() {
        ImageView badge = new ImageView(RuntimeEnvironment.getApplication());
        badge.setVisibility(View.GONE);
        new SslBadgePresenter(badge, new EventBus());
        SafeService service = SafeService.getInstance();

        service.checkUrl(1, "https://www.wikipedia.org/wiki/Main_Page");
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals(com.armorfly.premium.R.drawable.pb_ssl_safe_badge, shadowOf(badge.getDrawable()).getCreatedFromResId());

        service.checkUrl(1, "http://www.wikipedia.org/");
        assertEquals(View.GONE, badge.getVisibility());

        service.checkUrl(1, "https://www.wikipedia.org/");
        service.checkUrl(1, "https://login.phishing.example/");
        assertEquals(View.GONE, badge.getVisibility());
    }
}
