/*
 * Runs a browser on a photo page and follows a long press on a photo link. The finished page first
 * gets a cleanup script. The long press then injects a javascript: question about the link, and
 * the save menu opens only after the page answers through its registered JavaScript interface,
 * which the test calls by reflection. The save entry then offers the image from that answer, not
 * the link. ShadowEngineWebView records the scripts, and frames() lets UI work run between steps.
 */
package com.drarivik.browser.facebook;

import android.app.Dialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.armorfly.premium.R;
import com.drarivik.browser.RunningBrowser;
import com.drarivik.browser.ShadowEngineWebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A long press on a photo link of m.facebook.com: the page is asked for the real image, and the
 * answer of its script (through the CMSpecialImageDownload object) opens the menu to save it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp", shadows = ShadowEngineWebView.class)
public class FacebookImageHelperTest {

    /**
     * Ends the process RunningBrowser.start began after each test, even one that failed, so the
     * next test starts fresh.
     */
    @After
    public void endProcess() {
        RunningBrowser.endProcess();
    }

    @Test
    public void longPressOnAPhotoLinkOffersToSaveTheRealImage() throws Exception {
        RunningBrowser browser = RunningBrowser.start();
        browser.open("https://m.facebook.com/story.php?id=1", "Facebook");
        WebView view = browser.webView();
        ShadowEngineWebView engine = (ShadowEngineWebView) Shadow.extract(view);
        // The same list is read again after the long press, so it grows as scripts run. before
        // marks where the new ones begin.
        List<String> scripts = engine.getScripts();
        boolean cleanup = false;
        for (String script : scripts) {
            // The |= keeps cleanup true once any script contains the class lookup.
            cleanup |= script.contains("getElementsByClassName('_i81')");
        }
        assertTrue("the class cleanup runs on the finished page", cleanup);

        String link = "https://m.facebook.com/photo.php?fbid=42";
        // An anchor hit result carrying the photo link makes the long press act on that link.
        engine.setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, link));
        int before = scripts.size();
        engine.longPress();
        browser.frames();
        assertNull("no menu before the page answers", RunningBrowser.shownDialog());
        // Other scripts (the login-form check, 200 ms after the page changes) may come in between.
        String asked = ShadowEngineWebView.last(scripts.subList(before, scripts.size()),
                "CMSpecialImageDownload.facebookImageUrlResult");
        assertNotNull("the page is asked for the image", asked);
        // The script is the failure message. It must be a javascript: URL that quotes the link.
        assertTrue(asked, asked.startsWith("javascript:") && asked.contains("'" + link + "'"));

        // The page's script answers with the background image of the photo.
        Object pageObject = shadowOf(view).getJavascriptInterface("CMSpecialImageDownload");
        // The interface's class is not known here, so its method is found by name. setAccessible
        // allows the call even if that class is not public.
        Method result = pageObject.getClass().getMethod("facebookImageUrlResult", String.class);
        result.setAccessible(true);
        // The answer has the CSS url("...") form a background-image value takes.
        result.invoke(pageObject, "url(\"https://scontent.example.net/photo.jpg\")");
        browser.frames();

        Dialog menu = RunningBrowser.shownDialog();
        assertNotNull("the menu shows for the image", menu);
        ListView list = RunningBrowser.find(menu.getWindow().getDecorView(), ListView.class);
        ListAdapter adapter = list.getAdapter();
        // The adapter's items are string resource ids, and the first is the save-picture entry.
        assertEquals(R.string.contextmenu_save_pic, (int) (Integer) adapter.getItem(0));
        View row = adapter.getView(0, null, list);
        list.performItemClick(row, 0, adapter.getItemId(0));
        browser.frames();
        // The download offer names the real image, not the link.
        assertTrue(shows(browser.decor(), "photo.jpg"));
    }

    private static boolean shows(View view, String text) {
        // Unlike the update test's search, this matches a substring and only counts views that are
        // shown.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (shows(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
