/*
 * Checks that AsyncColorImageView puts a colour filter on its drawable while a press is held and
 * removes it after release, while still delivering the click. The view is placed in an activity's
 * content so that it is attached and laid out. Touches are fed straight to dispatchTouchEvent. The
 * main looper is advanced by hand because Robolectric runs posted work only when the looper is
 * idled.
 */
package com.drarivik.browser.view;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The image that greys its picture while a finger is on it and acts on the tap like any view.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AsyncColorImageViewTest {

    @Test
    public void heldTapGreysThePictureThenClicks() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout frame = new FrameLayout(activity);
        AsyncColorImageView logo = new AsyncColorImageView(activity, null);
        // A real 10x10 bitmap gives getDrawable a drawable whose colour filter can be read back.
        logo.setImageDrawable(new BitmapDrawable(activity.getResources(),
                Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
        // A one-element array lets the anonymous listener count clicks, since a captured local
        // variable must be effectively final.
        final int[] clicks = {0};
        logo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clicks[0]++;
            }
        });
        frame.addView(logo, 100, 100);
        activity.setContentView(frame);
        // Runs the pending layout so the 100x100 view has bounds before the touch at (50, 50).
        shadowOf(Looper.getMainLooper()).idle();

        long t = SystemClock.uptimeMillis();
        logo.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
        // 300 ms pass with the finger still down, and by then the drawable carries a filter.
        shadowOf(Looper.getMainLooper()).idleFor(300, TimeUnit.MILLISECONDS);
        assertNotNull(logo.getDrawable().getColorFilter());
        // An up event at the same point 300 ms after the down completes the tap. Idling again lets
        // the click and the filter reset take effect.
        logo.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 50, 50, 0));
        shadowOf(Looper.getMainLooper()).idleFor(300, TimeUnit.MILLISECONDS);

        assertEquals(1, clicks[0]);
        assertNull(logo.getDrawable().getColorFilter());
    }
}
