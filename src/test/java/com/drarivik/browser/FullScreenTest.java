/*
 * Exercises full-screen video and the bars that hide while scrolling, on a page loaded in the
 * running browser and driven with synthetic touch events. The video test hands a view to the
 * page's WebChromeClient as a custom view. It then follows the window flags, the orientation, the
 * brightness and the control panel through lock, unlock and BACK. The scroll test gives the engine
 * WebView's shadow a tall content height and swipes up and down. It compares the window positions
 * of the address bar, the trending row and the page holder.
 */
package com.drarivik.browser;

import android.content.pm.ActivityInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.armorfly.premium.R;
import com.drarivik.browser.data_manage.provider.trending_searches.HotWord;
import com.drarivik.browser.data_manage.provider.trending_searches.HotWordDatabase;
import com.drarivik.cloudconfig.core.CloudConfigSdk;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Full screen on a loaded page: a video the page plays full screen, with the browser's panel over
 * it, and the bars that slide away while the page scrolls.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp", shadows = ShadowEngineWebView.class)
public class FullScreenTest {

    @After
    public void endProcess() {
        RunningBrowser.endProcess();
    }

    /**
     * A down, five evenly spaced moves and an up along one vertical line, with 16 ms of idle
     * before each move so that each event gets its own time. For fromY 400 and toY 150, the moves
     * land at 350, 300, 250, 200 and 150.
     */
    private static void swipe(RunningBrowser browser, View view, float x, float fromY, float toY) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, fromY, 0));
        for (int i = 1; i <= 5; i++) {
            browser.idle(16);
            view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x, fromY + (toY - fromY) * i / 5, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, toY, 0));
        browser.frames();
    }

    /**
     * Down and up 50 ms apart at the view's centre, followed by frames so that the tap's effects
     * run.
     */
    private static void tap(RunningBrowser browser, View view) {
        long down = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        browser.frames();
    }

    @Test
    public void videoPlaysFullScreenUnderThePanelAndBackReturnsToThePage() {
        RunningBrowser browser = RunningBrowser.start();
        browser.open("http://www.example.com/video.html", "Video");
        WebView page = browser.webView();
        // An array, so the anonymous callback can set it; it records whether the browser asked the
        // page to hide its video.
        final boolean[] hidden = {false};
        FrameLayout video = new FrameLayout(browser.activity);

        // Acts as the page: the browser is asked, through the chrome client it set on the WebView,
        // to show this view full screen.
        shadowOf(page).getWebChromeClient().onShowCustomView(video, new WebChromeClient.CustomViewCallback() {
            @Override
            public void onCustomViewHidden() {
                hidden[0] = true;
            }
        });
        browser.frames();

        VideoControllerPanel panel = RunningBrowser.find(browser.decor(), VideoControllerPanel.class);
        assertNotNull(panel);
        // The panel is expected in the same parent as the video, over it.
        assertSame(panel.getParent(), video.getParent());
        assertTrue((browser.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, browser.activity.getRequestedOrientation());
        // The page's container is hidden while the video is full screen, and the end of the test
        // expects it shown again.
        assertFalse(browser.tab().getCurrentWebView().getWebViewContainer().isShown());

        // A tap shows the panel; locked, BACK is held and the video stays.
        tap(browser, panel);
        panel.findViewById(R.id.lock_btn).performClick();
        assertEquals(browser.activity.getString(R.string.akbm_screen_locked), ShadowToast.getTextOfLatestToast());
        browser.back();
        assertEquals(browser.activity.getString(R.string.akbm_back_key_locked), ShadowToast.getTextOfLatestToast());
        assertFalse(hidden[0]);
        assertNotNull(RunningBrowser.find(browser.decor(), VideoControllerPanel.class));

        // Unlocked, a swipe up in the left third brightens the screen, then BACK leaves the video.
        panel.findViewById(R.id.lock_btn).performClick();
        // x at a tenth of the width lies in the left third; the finger moves upward, from 80% to
        // 30% of the height.
        swipe(browser, panel, panel.getWidth() * 0.1f, panel.getHeight() * 0.8f, panel.getHeight() * 0.3f);
        browser.back();
        assertTrue(hidden[0]);
        assertNull(RunningBrowser.find(browser.decor(), VideoControllerPanel.class));
        // After BACK the fullscreen flag is cleared and the brightness is back at -1, the window
        // value that means no override.
        assertTrue((browser.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0);
        assertEquals(-1f, browser.activity.getWindow().getAttributes().screenBrightness, 0f);
        assertTrue(browser.tab().getCurrentWebView().getWebViewContainer().isShown());
    }

    /**
     * The view's y position in the window, so that views in different parents can be compared.
     */
    private static int top(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return at[1];
    }

    private static void swipeUpAndDown(RunningBrowser browser, View addressBar) {
        // A swipe from 400 up to 150 scrolls the page; the address bar must then be hidden and
        // wholly above the page holder, while the tool bar stays shown.
        swipe(browser, browser.webView(), 180, 400, 150);
        assertFalse(addressBar.isShown());
        assertTrue(top(addressBar) + addressBar.getHeight() <= top(browser.activity.findViewById(R.id.webviewholder)));
        assertTrue(browser.activity.findViewById(R.id.tool_bar).isShown());
        // The reverse swipe brings the bar back.
        swipe(browser, browser.webView(), 180, 150, 400);
        assertTrue(addressBar.isShown());
    }

    @Test
    public void scrollingALongPageSlidesTheAddressBarAwayAndBackAboveThePage() throws Exception {
        // The cloud switch of the trending row, read by the new process, and ten hot words.
        RunningBrowser.storeCloudConfig("{\"4\":{\"cmb_hotwords_bar_cfg\":{\"cmb_hotwords_bar_switch\":true}}}");
        // Both calls come before RunningBrowser.start, so the switch is in place when the browser
        // reads it.
        CloudConfigSdk.init(RuntimeEnvironment.getApplication());
        CloudConfigSdk.start();
        List<HotWord> words = new ArrayList<HotWord>();
        for (int i = 0; i < 10; i++) {
            HotWord word = new HotWord();
            word.setTitle("word" + i);
            words.add(word);
        }
        // Replaces the stored hot words with these ten; the completion callback does nothing.
        HotWordDatabase.replaceAll(words, () -> { });
        RunningBrowser browser = RunningBrowser.start();
        browser.open("http://www.example.com/long.html", "Long");
        ((ShadowEngineWebView) Shadow.extract(browser.webView())).setContentHeight(6000);
        View addressBar = browser.main.getAddressBar();
        View row = browser.activity.findViewById(R.id.layout_hotwords);
        View page = browser.activity.findViewById(R.id.webviewholder);
        assertTrue(row.isShown());
        // The row sits directly above the page: its bottom equals the page's top.
        assertEquals(top(row) + row.getHeight(), top(page));

        // The row comes back right above the page, and hides with the bar.
        swipeUpAndDown(browser, addressBar);
        assertEquals(top(row) + row.getHeight(), top(page));

        // Without the row the page comes back right under the bar.
        tap(browser, row.findViewById(R.id.resident_trending_bar_close));
        assertFalse(row.isShown());
        swipeUpAndDown(browser, addressBar);
        assertEquals(top(addressBar) + addressBar.getHeight(), top(page));
    }
}
