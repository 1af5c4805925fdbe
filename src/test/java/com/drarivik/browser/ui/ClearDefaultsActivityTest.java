package com.drarivik.browser.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.armorfly.premium.R;
import com.balysv.materialripple.MaterialRippleLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The "clear the other browser's defaults" guides that the default-browser setting opens (the
 * first before Android M, the second from M on): launchDelayed opens the guide 300 ms later, the
 * animation's buttons are shown and "Got it" closes the guide.
 */
@RunWith(RobolectricTestRunner.class)
public class ClearDefaultsActivityTest {

    /** Opens the guide as DefaultBrowserView does and returns it once its animation runs. */
    private static <T extends Activity> T launch(Class<T> guide, Runnable launchDelayed) {
        // The hand animation loops for as long as the guide is open.
        ShadowChoreographer.setPaused(true);
        launchDelayed.run();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(300, TimeUnit.MILLISECONDS);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(guide.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(guide, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(3000, TimeUnit.MILLISECONDS);
        return activity;
    }

    private static void gotItCloses(Activity activity) {
        assertTrue(activity.findViewById(R.id.clear_btn) instanceof MaterialRippleLayout);
        assertTrue(activity.findViewById(R.id.clear_back) instanceof MaterialRippleLayout);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.got_it).getVisibility());
        activity.findViewById(R.id.got_it).performClick();
        assertTrue(activity.isFinishing());
    }

    private static Activity settings() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void guideBeforeMarshmallowOpensAndGotItClosesIt() {
        gotItCloses(launch(ClearDefaultsActivity.class, new Runnable() {
            @Override
            public void run() {
                ClearDefaultsActivity.launchDelayed(settings());
            }
        }));
    }

    @Test
    public void guideFromMarshmallowOnOpensAndGotItClosesIt() {
        Activity activity = launch(ClearDefaultsActivity2.class, new Runnable() {
            @Override
            public void run() {
                ClearDefaultsActivity2.launchDelayed(settings());
            }
        });
        assertTrue(activity.findViewById(R.id.set_as_default_btn) instanceof MaterialRippleLayout);
        gotItCloses(activity);
    }
}
