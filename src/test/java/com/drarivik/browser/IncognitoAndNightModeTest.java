/*
 * Tests the info bars that offer a visit to a copied URL, a switch to incognito and night mode.
 * The phone's local hour is set through the default time zone, so a test can choose day or night.
 * Before each test incognito is switched off; afterwards the saved time zone is put back and the
 * process ended. Switching to incognito runs through the GL tab switcher, whose renderer a test
 * drives by hand with a GL10 proxy whose calls do nothing.
 */
package com.drarivik.browser;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.opengl.GLSurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.armorfly.premium.R;
import com.drarivik.browser.content.widget.infobar.IncognitoInfoBarHelper;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.browser.tabswitch.MultiWindowController;
import com.drarivik.browser.tabswitch.gl_draw.GLUIView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Calendar;
import java.util.TimeZone;

import javax.microedition.khronos.opengles.GL10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Incognito and night mode with the bars that offer them: the copied-URL "Visit" bar, the
 * incognito suggestion on a sensitive search, and the night-mode tip late at night.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp", shadows = ShadowEngineWebView.class)
public class IncognitoAndNightModeTest {

    /** Robolectric has no GL: the test renders the tab switcher's frames with a GL that does nothing. */
    private static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
            new Class<?>[] {GL10.class}, new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) {
                    // Returns a zero-like value for boolean, int and float return types, an empty
                    // string for String, and null for any other type.
                    Class<?> type = method.getReturnType();
                    return type == boolean.class ? false : type == int.class ? 0 : type == float.class ? 0f
                            : type == String.class ? "" : null;
                }
            });

    /**
     * The default zone from before the test, restored afterwards so that localHour does not carry
     * into later tests.
     */
    private TimeZone zone;

    @Before
    public void normalMode() {
        zone = TimeZone.getDefault();
        // Incognito is a static switch, so each test first turns it off.
        MultiWindowController.setIncognito(false);
    }

    @After
    public void endProcess() {
        TimeZone.setDefault(zone);
        RunningBrowser.endProcess();
    }

    /** Sets the phone's time zone so that the local hour is now this one. */
    private static void localHour(int hour) {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // The hour offset from UTC, kept in 0..23. For example, hour 0 when UTC reads 15 gives ((0
        // - 15) % 24 + 24) % 24 = 9, so GMT+9; hour 12 when UTC reads 20 gives 16.
        int offset = ((hour - utc.get(Calendar.HOUR_OF_DAY)) % 24 + 24) % 24;
        // Offsets up to 12 become GMT+offset; larger ones become west of UTC, so the 16 above
        // gives GMT-8, and 20 - 8 is 12.
        TimeZone.setDefault(TimeZone.getTimeZone(offset <= 12 ? "GMT+" + offset : "GMT-" + (24 - offset)));
    }

    /** The shown button with this text, under view. */
    private static View button(View root, String text) {
        View found = RunningBrowser.findText(root, text);
        assertNotNull("shows " + text, found);
        return found;
    }

    @Test
    public void aUrlCopiedElsewhereIsOfferedOnReturnAndVisitOpensIt() {
        // At noon, with the copy-to-open helper switched on in the settings.
        localHour(12);
        RunningBrowser browser = RunningBrowser.start();
        // Switched on after start, before the browser goes into the background and comes back.
        PrefSettingsModel.getInstance().saveCopyToOpenStatus(true);
        browser.open("http://www.example.com/reading.html", "Reading");
        // The activity is paused and stopped, the clip is set, then the activity comes back; the
        // bar is expected to show the copied URL on return.
        browser.controller.pause().stop();
        ClipboardManager clipboard = (ClipboardManager) browser.activity.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(null, "http://www.example.com/copied.html"));
        browser.controller.restart().start().resume();
        browser.frames();

        assertNotNull(RunningBrowser.findText(browser.decor(), "http://www.example.com/copied.html"));
        button(browser.decor(), browser.activity.getString(R.string.infobar_visit)).performClick();
        browser.frames();
        // The bar hands the URL to the browser as a new intent.
        browser.controller.newIntent(shadowOf(browser.activity).getNextStartedActivity());
        browser.frames();
        assertEquals("http://www.example.com/copied.html", shadowOf(browser.webView()).getLastLoadedUrl());
    }

    @Test
    public void theIncognitoSuggestionSwitchesToIncognitoAndTellsHowToLeave() {
        localHour(12);
        RunningBrowser browser = RunningBrowser.start();
        browser.open("http://www.example.com/results.html", "Results");
        // The sensitive-word check found the search sensitive.
        IncognitoInfoBarHelper helper = ReflectionHelpers.getField(browser.main, "infoBarController");
        helper.onVisitUrl("http://www.example.com/results.html");
        browser.frames();

        // The switch button starts the tab switcher, whose GLUIView is looked up next.
        button(browser.decor(), browser.activity.getString(R.string.infobar_incognito_switch)).performClick();
        browser.idle(20);
        GLUIView view = RunningBrowser.find(browser.decor(), GLUIView.class);
        // Nothing draws the frames unless the test does: the renderer is created, sized to 360 by
        // 640 to match the qualifiers, then drawn 150 times with 16 ms of idle between frames, so
        // the switch can finish.
        GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(view, "mRenderer");
        renderer.onSurfaceCreated(GL, null);
        renderer.onSurfaceChanged(GL, 360, 640);
        for (int i = 0; i < 150; i++) {
            renderer.onDrawFrame(GL);
            browser.idle(16);
        }
        browser.frames();

        assertTrue(MultiWindowController.isIncognito());
        assertFalse(browser.main.isTabSwitchShowing());
        assertNotNull(RunningBrowser.findText(browser.decor(),
                browser.activity.getString(R.string.switch_normal_from_slidingmenu)));
    }

    @Test
    public void lateAtNightAFinishedPageOffersNightModeAndTheMaskCoversTheScreen() {
        // It is past midnight where the phone is.
        localHour(0);
        RunningBrowser browser = RunningBrowser.start();
        assertFalse(PrefSettingsModel.getInstance().isNightMode());
        browser.open("http://www.example.com/late.html", "Late");

        // At hour 0 the finished page's bar carries a button with the incognito_switch label; the
        // test expects it to turn night mode on.
        button(browser.decor(), browser.activity.getString(R.string.infobar_incognito_switch)).performClick();
        browser.frames();

        assertTrue(PrefSettingsModel.getInstance().isNightMode());
        ViewGroup root = browser.main.getRootView();
        // The mask is expected as the last child of the root, drawn over all the others.
        View top = root.getChildAt(root.getChildCount() - 1);
        assertTrue(top.getBackground() instanceof ColorDrawable);
        assertEquals(browser.activity.getResources().getColor(R.color.night_mode_mask),
                ((ColorDrawable) top.getBackground()).getColor());
    }

    @Test
    public void aSuggestionNotShownLeavesTheNightModeBarItsOwnButtons() {
        localHour(0);
        RunningBrowser browser = RunningBrowser.start();
        browser.open("http://www.example.com/late.html", "Late");
        // The page is sensitive, but the incognito suggestion was already shown three times.
        IncognitoInfoBarHelper.IncognitoPrefs.setShowTimes(3);
        IncognitoInfoBarHelper helper = ReflectionHelpers.getField(browser.main, "infoBarController");
        helper.onVisitUrl("http://www.example.com/late.html");
        browser.frames();

        button(browser.decor(), browser.activity.getString(R.string.infobar_incognito_switch)).performClick();
        browser.frames();
        assertTrue(PrefSettingsModel.getInstance().isNightMode());
        // The same button label turns night mode on here without switching to incognito.
        assertFalse(MultiWindowController.isIncognito());
    }
}
