package com.drarivik.browser.view;

import android.app.Activity;
import android.app.Application;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

/**
 * The bubbles of the address input page: laid out left to right, wrapped to the next line, and
 * cut after the second line (UrlSuggestionAdapter sets setMaxLines(2)).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FlowLayoutTest {

    @Test
    public void wrapsBubblesAndHidesThoseBeyondTheLastLine() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FlowLayout flow = new FlowLayout(activity);
        flow.setMaxLines(2);
        for (int i = 0; i < 7; i++) {
            flow.addView(new View(activity), new FlowLayout.LayoutParams(40, 10));
        }
        // 100 px wide: two 40 px bubbles per line.
        flow.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        flow.layout(0, 0, 100, flow.getMeasuredHeight());

        assertEquals(20, flow.getMeasuredHeight());
        assertEquals(0, flow.getChildAt(0).getLeft());
        assertEquals(40, flow.getChildAt(1).getLeft());
        assertEquals(0, flow.getChildAt(2).getLeft());
        assertEquals(10, flow.getChildAt(2).getTop());
        assertEquals(10, flow.getChildAt(3).getTop());
        // Bubbles of a third line get no space.
        assertEquals(0, flow.getChildAt(4).getWidth());
        assertEquals(0, flow.getChildAt(6).getWidth());
    }
}
