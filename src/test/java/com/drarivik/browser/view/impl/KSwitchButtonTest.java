/*
 * Builds a bare switch in a plain activity, taps it with raw touch events and then draws it
 * repeatedly to play its slide. The checks show that the checked state and the listener call
 * arrive only after the slide is played, not on the tap itself. newSwitch wires the recording
 * listener and lays the view out at its measured size; tap and then playSlide act on that view
 * once per toggle.
 */
package com.drarivik.browser.view.impl;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The sliding switch of the settings screens: a tap slides the thumb to the other side and the
 * listener hears the new state once the slide ends.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class KSwitchButtonTest {

    /**
     * Each state the listener reports, in the order reported.
     */
    private final List<Boolean> heard = new ArrayList<Boolean>();

    private KSwitchButton newSwitch() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        KSwitchButton button = new KSwitchButton(activity);
        button.setKCheckBoxOnCheckListener(new KSwitchButton.OnKCheckBoxOnCheckListener() {
            @Override
            public void onCheckChanged(View buttonView, boolean isChecked) {
                heard.add(isChecked);
            }
        });
        // Measures with unspecified specs so the switch picks its own size, then lays it out at
        // that size so the tap point falls inside it.
        button.measure(0, 0);
        button.layout(0, 0, button.getMeasuredWidth(), button.getMeasuredHeight());
        return button;
    }

    private static void tap(View view) {
        long t = SystemClock.uptimeMillis();
        // Down and up at the same point (2, 2), 50 ms apart, go straight to onTouchEvent, so no
        // parent dispatch is involved.
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 2, 2, 0));
        view.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 2, 2, 0));
    }

    /** The slide runs one step per frame; drawing frames plays it to the end. */
    private static void playSlide(View view) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
        // Fifteen draws onto a 200 x 100 bitmap; the test relies on fifteen frames being enough
        // for the slide to reach its end.
        for (int i = 0; i < 15; i++) {
            view.draw(canvas);
        }
    }

    @Test
    public void tapTogglesAndTellsTheListenerWhenTheSlideEnds() {
        KSwitchButton button = newSwitch();
        assertFalse(button.isChecked());

        tap(button);
        // Right after the tap nothing is reported yet; the listener hears the new state only once
        // the slide has been drawn.
        assertTrue(heard.isEmpty());
        playSlide(button);
        assertTrue(button.isChecked());
        assertEquals(1, heard.size());
        assertTrue(heard.get(0));

        // The second toggle goes back to unchecked and adds a second entry, false.
        tap(button);
        playSlide(button);
        assertFalse(button.isChecked());
        assertEquals(2, heard.size());
        assertFalse(heard.get(1));
    }
}
