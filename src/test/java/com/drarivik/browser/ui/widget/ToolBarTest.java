/*
 * Inflates the browser_toolbar layout on its own and runs initViews. It then attaches a callback
 * that records "home" and "forward" in order. The first test clicks buttons with real sleeps
 * between them to probe the half-second tap window. The other two set the tab count and read the
 * text and text size of the right_active item, once comparing one and two digits and once matching
 * an xhdpi dimension.
 */
package com.drarivik.browser.ui.widget;

import android.app.Activity;
import android.view.LayoutInflater;

import com.armorfly.premium.R;
import com.drarivik.browser.model.impl.PrefSettingsModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * The bottom toolbar routes its buttons to its ToolBarCallback (MainController's commands), and
 * drops a second tap that comes within half a second of the last one.
 */
@RunWith(RobolectricTestRunner.class)
public class ToolBarTest {

    private ToolBar toolBar;
    /**
     * Callback calls in the order they arrived; each test gets a new instance, so it starts empty.
     */
    private final List<String> heard = new ArrayList<String>();

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PrefSettingsModel.init(activity.getApplicationContext());
        toolBar = (ToolBar) LayoutInflater.from(activity).inflate(R.layout.browser_toolbar, null);
        toolBar.initViews();
        toolBar.setToolBarNavigateListener(new ToolBarCallback() {
            @Override
            public void onForward() {
                heard.add("forward");
            }

            @Override
            public void onHome() {
                heard.add("home");
            }
        });
    }

    @Test
    public void buttonsReachTheCallbackButNotTwiceWithinHalfASecond() throws InterruptedException {
        // The toolbar reads the wall clock; a tap in the same millisecond as the last one passes.
        toolBar.findViewById(R.id.toolbar_home).performClick();
        // 50 ms is well inside the 500 ms window after the home tap, so this forward tap must be
        // dropped.
        Thread.sleep(50);
        toolBar.findViewById(R.id.toolbar_forward).performClick();
        assertEquals("[home]", heard.toString());
        // 600 ms clears the window, so the next forward tap reaches the callback.
        Thread.sleep(600);
        toolBar.findViewById(R.id.toolbar_forward).performClick();
        assertEquals("[home, forward]", heard.toString());
    }

    @Test
    public void tabCountGetsTheSmallerTextForTwoDigits() {
        // A single digit sets the baseline text size.
        toolBar.setMultiWindowCount(7);
        ToolBarViewItem count = (ToolBarViewItem) toolBar.findViewById(R.id.right_active);
        float single = count.getTextSize();
        assertEquals("7", count.getText().toString());
        // Two digits must give a text size below the single-digit baseline.
        toolBar.setMultiWindowCount(12);
        assertEquals("12", count.getText().toString());
        assertEquals(true, count.getTextSize() < single);
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void tabCountTextHasItsPixelSizeOnADenseScreen() {
        // Under xhdpi the density is 2, so the dimension's pixel size is twice its dp value.
        // getTextSize returns pixels as a float, so a 0.5 tolerance covers the rounding done by
        // getDimensionPixelSize.
        toolBar.setMultiWindowCount(7);
        ToolBarViewItem count = (ToolBarViewItem) toolBar.findViewById(R.id.right_active);
        assertEquals(toolBar.getResources().getDimensionPixelSize(R.dimen.toolbar_multi_win_text_size_single_digit),
                count.getTextSize(), 0.5f);
    }
}
