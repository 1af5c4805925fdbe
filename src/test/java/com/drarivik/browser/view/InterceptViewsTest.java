/*
 * Checks four views that block touches. InterceptView consumes touches in onTouchEvent only while
 * setInterceptEnabled(true) is in force. InterceptRelativeLayout and InterceptLinearLayout claim
 * touches in onInterceptTouchEvent while their switch is on. InterceptTouchRelativeLayout consumes
 * touches that reach its own onTouchEvent once setIsInterceptTouch(true) is set, yet it does not
 * intercept them from its children. Each test builds its views on a fresh activity and calls the
 * handlers directly.
 */
package com.drarivik.browser.view;

import android.app.Activity;
import android.app.Application;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The views that keep touches from what lies under or inside them while the home grid is edited
 * (InterceptView, InterceptRelativeLayout, InterceptLinearLayout) or while a banner is up
 * (InterceptTouchRelativeLayout).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class InterceptViewsTest {

    /**
     * Rebuilt before each test, so no view carries state over from an earlier test.
     */
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Uses the current uptime as both down time and event time, so each call gets a new
     * ACTION_DOWN event.
     */
    private static MotionEvent down() {
        long t = SystemClock.uptimeMillis();
        return MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0);
    }

    @Test
    public void overlayTakesTouchesOnlyWhileInterceptionIsOn() {
        InterceptView overlay = new InterceptView(activity);
        // Interception is off by default: the overlay returns false, leaving the touch for
        // whatever lies below.
        assertFalse(overlay.onTouchEvent(down()));
        overlay.setInterceptEnabled(true);
        assertTrue(overlay.onTouchEvent(down()));
        overlay.setInterceptEnabled(false);
        // Turning interception off again restores false, so the switch works in both directions.
        assertFalse(overlay.onTouchEvent(down()));
    }

    @Test
    public void layoutsKeepTouchesFromTheirChildrenWhileInterceptionIsOn() {
        InterceptRelativeLayout bar = new InterceptRelativeLayout(activity);
        bar.addView(new Button(activity));
        assertFalse(bar.onInterceptTouchEvent(down()));
        bar.setInterceptEnabled(true);
        assertTrue(bar.onInterceptTouchEvent(down()));

        InterceptLinearLayout section = new InterceptLinearLayout(activity);
        assertFalse(section.onInterceptTouchEvent(down()));
        // This layout is switched by PrepareForHomeViewGridEditMode, not by setInterceptEnabled.
        section.PrepareForHomeViewGridEditMode(true);
        assertTrue(section.onInterceptTouchEvent(down()));
        section.PrepareForHomeViewGridEditMode(false);
        assertFalse(section.onInterceptTouchEvent(down()));
    }

    @Test
    public void bannerStopsTouchesThatNoChildTakes() {
        InterceptTouchRelativeLayout banner = new InterceptTouchRelativeLayout(activity);
        assertFalse(banner.onTouchEvent(down()));
        banner.setIsInterceptTouch(true);
        assertTrue(banner.onTouchEvent(down()));
        // The banner consumes touches in onTouchEvent but returns false from onInterceptTouchEvent
        // both before and after a child is added, so a child such as play still gets the touch
        // first.
        assertFalse(banner.onInterceptTouchEvent(down()));
        View play = new Button(activity);
        banner.addView(play);
        assertFalse(banner.onInterceptTouchEvent(down()));
    }
}
