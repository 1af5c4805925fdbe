/*
 * Builds a 480 by 700 home card and saves it with a 50-pixel top strip and a 50-pixel bottom
 * strip, then waits for the file to appear. It loads the picture back and checks its size and that
 * the load consumes the file. Last, it checks that handing the picture to a view as background
 * releases it from the manager.
 */
package com.drarivik.browser.home;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;

import com.armorfly.premium.R;
import com.drarivik.browser.home.view.HomeCardView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/**
 * On exit the home page is saved as one picture (address bar, home view, toolbar); the next cold
 * start loads it once, to show before the home view is built.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenShotLoadManagerTest {

    @Test
    public void savedHomeScreenshotIsLoadedOnceAtTheNextStart() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        HomeCardView home = (HomeCardView) View.inflate(activity, R.layout.view_home_card, null);
        // Exact measure specs plus layout give the card a real size; without them it would be 0 by
        // 0 and there would be nothing to draw.
        home.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(700, View.MeasureSpec.EXACTLY));
        home.layout(0, 0, 480, 700);

        HomeScreenShotLoadManager manager = HomeScreenShotLoadManager.getInstance();
        manager.setTopBitmap(activity, Bitmap.createBitmap(480, 50, Bitmap.Config.RGB_565));
        manager.setBottomBitmap(activity, Bitmap.createBitmap(480, 50, Bitmap.Config.RGB_565));
        manager.saveScreenshot(activity, home);
        File file = new File(activity.getFilesDir(), "home_screenshot_whole");
        // Polls up to 100 times at 100 ms, about ten seconds in all, because saveScreenshot
        // returns before the file is written.
        for (int i = 0; i < 100 && !file.exists(); i++) {
            Thread.sleep(100); // the save runs on its own thread
        }
        manager.loadScreenshot(activity);
        Bitmap whole = manager.getWholeScreenshot();
        assertNotNull(whole);
        assertEquals(480, whole.getWidth());
        // The parts are stacked top to bottom: 50 + 700 + 50 = 800 pixels high, and the width of
        // 480 is shared by all three.
        assertEquals(800, whole.getHeight());
        assertFalse("read once", file.exists());

        View background = new View(activity);
        manager.useScreenshotAsBackground(activity, background);
        assertNotNull(background.getBackground());
        // After useScreenshotAsBackground the manager holds no picture, so a later call would find
        // none to use.
        assertNull(manager.getWholeScreenshot());
    }
}
