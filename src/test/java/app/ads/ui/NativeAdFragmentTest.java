/*
 * Hosts NativeAdFragment in a Robolectric activity and uses the analytics listener to check that
 * pausing the activity sends exactly one app_wall_impression report with zero counts.
 */
package app.ads.ui;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

import nativesdk.ad.common.analytics.AnalyticsCallback;
import nativesdk.ad.common.analytics.AnalyticsManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The native-ad fragment on the plain ad SDK: it shows its loading view, no ad arrives, and
 * leaving it reports the app-wall impression with no ad in it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class NativeAdFragmentTest {

    @Test
    public void fragmentShowsItsLoadingViewAndReportsAnEmptyImpressionWhenLeft() throws Exception {
        final List<String> events = new ArrayList<String>();
        // Each report is stored as its name, a space, then its data; the assertions below split it
        // at the first space.
        AnalyticsManager.getInstance().setListener(new AnalyticsCallback() {
            @Override
            public void report(String eventName, String eventData) {
                events.add(eventName + " " + eventData);
            }
        });
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = controller.get();
        FrameLayout container = new FrameLayout(activity);
        container.setId(View.generateViewId());
        activity.setContentView(container);
        NativeAdFragment fragment = new NativeAdFragment();
        activity.getFragmentManager().beginTransaction().add(container.getId(), fragment).commitNow();
        // Runs the work posted to the main looper so the fragment's view is in place before it is
        // checked.
        shadowOf(activity.getMainLooper()).idle();

        assertNotNull(fragment.getView());
        // The fragment's view is the container's only child.
        assertEquals(1, container.getChildCount());

        // Pausing the activity is what must produce the single report checked below.
        controller.pause();
        assertEquals(1, events.size());
        String event = events.get(0);
        assertEquals("app_wall_impression", event.substring(0, event.indexOf(' ')));
        // The data part must parse as JSON; "tac" and "eac" must both be 0, and "sdkv" must equal
        // the given SDK version string.
        JSONObject data = new JSONObject(event.substring(event.indexOf(' ') + 1));
        assertEquals(0, data.getInt("tac"));
        assertEquals(0, data.getInt("eac"));
        assertEquals("3.0.5.070315", data.getString("sdkv"));
        // The manager is shared across tests, so the listener is removed; this line is reached
        // only when every assertion above has passed.
        AnalyticsManager.getInstance().setListener(null);
    }
}
