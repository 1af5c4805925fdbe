package com.drarivik.browser.ad;

import android.app.Application;
import android.os.SystemClock;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The page container splits a fling at the boundary between its stacked children: the fling that
 * would carry the first child past its end stops with the next child's top at the viewport top.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MyNestedScrollViewTest {

    @Test
    public void flingStopsAtTheNextChildsTop() {
        Application app = RuntimeEnvironment.getApplication();
        MyNestedScrollView scrollView = new MyNestedScrollView(app);
        LinearLayout content = new LinearLayout(app);
        content.setOrientation(LinearLayout.VERTICAL);
        content.addView(new View(app), new LinearLayout.LayoutParams(480, 300));
        content.addView(new View(app), new LinearLayout.LayoutParams(480, 2000));
        scrollView.addView(content);
        scrollView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        scrollView.layout(0, 0, 480, 400);

        scrollView.fling(8000);
        int last = 0;
        for (int i = 0; i < 200 && scrollView.getScrollY() < 300; i++) {
            SystemClock.sleep(16);
            scrollView.computeScroll();
            assertTrue("never passes the boundary", scrollView.getScrollY() <= 300);
            last = scrollView.getScrollY();
        }
        assertEquals(300, last);
        // The fling ended there: later frames leave the container where it is.
        SystemClock.sleep(100);
        scrollView.computeScroll();
        assertEquals(300, scrollView.getScrollY());
    }

    @Test
    public void scrollingUpAcrossTheContainersHeightMovesUp() {
        Application app = RuntimeEnvironment.getApplication();
        MyNestedScrollView scrollView = new MyNestedScrollView(app);
        LinearLayout content = new LinearLayout(app);
        content.setOrientation(LinearLayout.VERTICAL);
        content.addView(new View(app), new LinearLayout.LayoutParams(480, 300));
        View page = new View(app);
        content.addView(page, new LinearLayout.LayoutParams(480, 2000));
        scrollView.addView(content);
        scrollView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        scrollView.layout(0, 0, 480, 400);
        scrollView.scrollTo(0, 420);

        // Scrolling back up by 50 stops this step at the container's height, 400.
        int[] consumed = new int[2];
        scrollView.onNestedPreScroll(page, 0, -50, consumed);
        assertEquals(-20, consumed[1]);
        assertEquals(400, scrollView.getScrollY());
    }
}
