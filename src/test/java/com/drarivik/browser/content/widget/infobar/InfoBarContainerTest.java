/*
 * Checks InfoBarContainer by building real bars under Robolectric and reading which bar it reports
 * as current as bars are added, dismissed or closed by tag, with the container placed in a plain
 * FrameLayout page. The bar helper gives each BottomInfoBar a do-nothing listener and one line of
 * content so it can be queued with no other setup. The geolocation test inflates the handler's bar
 * view, clicks its OK button and captures the callback's three arguments. The security test lets
 * five seconds of main-looper time pass before checking that the bar is still current.
 */
package com.drarivik.browser.content.widget.infobar;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.armorfly.premium.R;
import com.drarivik.browser.content.widget.infobar.handler.GeolocationHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The infobar queue shows one bar at a time, the highest sort order first; the location bar
 * answers the page's permission request.
 */
@RunWith(RobolectricTestRunner.class)
public class InfoBarContainerTest {

    /**
     * Builds a bar of the given type whose sort order is `order`, also used in its text ("bar 5"
     * for order 5), with a listener whose confirm and cancel do nothing.
     */
    private static BottomInfoBar bar(Context context, InfoBar.InfoBarType type, int order) {
        BottomInfoBar bar = new BottomInfoBar(null, context, type);
        bar.setListener(new BottomInfoBar.BottomInfoBarListener() {
            @Override
            public void onConfirm(View v) {
            }

            @Override
            public void onCancel() {
            }
        });
        bar.setSortOrder(order);
        bar.bind(BottomInfoBar.ContentMode.ONLY_CONTENT, "bar " + order, "Cancel", "OK", -1, null, null);
        return bar;
    }

    @Test
    public void barsShowOneAtATimeHighestOrderFirst() {
        Context context = RuntimeEnvironment.getApplication();
        FrameLayout page = new FrameLayout(context);
        // The container is given the page it adds itself to, which the index check below reads.
        InfoBarContainer container = new InfoBarContainer(context, page, false);

        BottomInfoBar first = bar(context, InfoBar.InfoBarType.Ad, 1);
        BottomInfoBar middle = bar(context, InfoBar.InfoBarType.VisitRemind, 3);
        BottomInfoBar night = bar(context, InfoBar.InfoBarType.NightMode, 5);
        // Only the first add is asserted to succeed; the later two arrive while a bar is showing
        // and wait in the queue.
        assertTrue(container.addInfoBar(first));
        container.addInfoBar(middle);
        container.addInfoBar(night);
        // A bar already showing stays until it goes, whatever comes later.
        assertSame(first, container.getCurrentInfoBar());
        // Showing a bar puts the container into the page as its first child.
        assertEquals(0, page.indexOfChild(container));

        first.dismiss();
        // With the shown bar gone, the waiting bars are order 3 and order 5, and order 5 wins, so
        // the night-mode bar is shown before the visit reminder.
        assertSame(night, container.getCurrentInfoBar());

        // Closing by tag takes the waiting bars but leaves a night-mode bar on screen.
        container.dismissByTag("http://news.example/");
        assertSame(night, container.getCurrentInfoBar());
        // The visit reminder was only waiting, so closing by tag removes it from the container
        // entirely.
        assertFalse(container.hasInfoBarOfType(InfoBar.InfoBarType.VisitRemind));

        night.dismiss();
        // Once the last bar goes, nothing is current.
        assertEquals(null, container.getCurrentInfoBar());
    }

    @Test
    public void theLocationBarAnswersThePage() {
        Context context = RuntimeEnvironment.getApplication();
        // The anonymous callback can only reach final locals, so it writes origin, allow and
        // retain into this array for the asserts.
        final Object[] answer = new Object[3];
        GeolocationPermissions.Callback callback = new GeolocationPermissions.Callback() {
            @Override
            public void invoke(String origin, boolean allow, boolean retain) {
                answer[0] = origin;
                answer[1] = allow;
                answer[2] = retain;
            }
        };
        GeolocationHandler handler = new GeolocationHandler(callback, "http://maps.example", context, null);
        View view = handler.getInfoBar().getView(context);
        TextView text = (TextView) view.findViewById(R.id.infobar_content);
        // The bar's text begins with the requesting origin followed by a space.
        assertTrue(text.getText().toString().startsWith("http://maps.example "));

        ((Button) view.findViewById(R.id.btn_ok)).performClick();
        // Pressing OK answers with the same origin, allow true and retain true.
        assertEquals("http://maps.example", answer[0]);
        assertEquals(true, answer[1]);
        assertEquals(true, answer[2]);
    }

    @Test
    public void aSecurityBarStaysUntilItsCloseButtonIsPressed() {
        Context context = RuntimeEnvironment.getApplication();
        FrameLayout page = new FrameLayout(context);
        InfoBarContainer container = new InfoBarContainer(context, page, false);
        SecuritySiteInfoBar security = new SecuritySiteInfoBar(null, 0);
        assertTrue(container.addInfoBar(security));
        View view = security.getView(context);

        // Runs every main-looper message due in the next 5000 ms, yet the security bar is still
        // current afterwards.
        shadowOf(Looper.getMainLooper()).idleFor(5000, TimeUnit.MILLISECONDS);
        assertSame(security, container.getCurrentInfoBar());

        view.findViewById(R.id.close_button).performClick();
        // The close button alone removes it, leaving no current bar.
        assertEquals(null, container.getCurrentInfoBar());
    }
}
