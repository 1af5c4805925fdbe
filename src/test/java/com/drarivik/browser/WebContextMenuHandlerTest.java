/*
 * Long-presses a link, an image or a linked image on a loaded page and checks the menu entries and
 * what each entry does. The longPress helper sets the hit-test result on ShadowEngineWebView,
 * fires the view's long-click listener, runs frames, and returns the menu's items as string
 * resource ids. choose taps one of those entries and requires the menu to close. Results are read
 * from the tab controller, the clipboard, the shared text, the engine's recorded scripts and the
 * web view's last loaded URL.
 */
package com.drarivik.browser;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.armorfly.premium.R;
import com.drarivik.browser.tabswitch.MultiWindowController;
import com.drarivik.browser.ui.smart.widget.SmartListDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A long press on a link, an image or an image link of a loaded page: the menu of entries the
 * hit-test result calls for, and each entry's action.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp", shadows = ShadowEngineWebView.class)
public class WebContextMenuHandlerTest {

    private static final String PAGE = "http://www.example.com/page.html";
    private RunningBrowser browser;

    @Before
    public void openPage() {
        // The incognito flag is static, set through MultiWindowController, and the first test
        // turns it on. Clearing it before each start makes PAGE open in a normal tab.
        MultiWindowController.setIncognito(false);
        browser = RunningBrowser.start();
        browser.open(PAGE, "Page");
    }

    @After
    public void endProcess() {
        RunningBrowser.endProcess();
    }

    private ShadowEngineWebView engine() {
        // The cast holds only because the class's Config installs ShadowEngineWebView as the
        // WebView shadow.
        return (ShadowEngineWebView) Shadow.extract(browser.webView());
    }

    /** Presses and holds on the page where the engine finds this target; returns the menu's entries. */
    private List<Integer> longPress(int type, String extra) {
        // The hit-test result must be in place before the press, since it decides which menu is
        // built. The frames after the press let the dialog show before it is read.
        engine().setHitTestResult(ShadowWebView.createHitTestResult(type, extra));
        engine().longPress();
        browser.frames();
        SmartListDialog dialog = (SmartListDialog) RunningBrowser.shownDialog();
        assertNotNull("a menu shows", dialog);
        ListAdapter adapter = list(dialog).getAdapter();
        List<Integer> entries = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            entries.add((Integer) adapter.getItem(i));
        }
        return entries;
    }

    private static ListView list(Dialog dialog) {
        return RunningBrowser.find(dialog.getWindow().getDecorView(), ListView.class);
    }

    /** Taps the entry of the menu that shows. */
    private void choose(int entry) {
        Dialog dialog = RunningBrowser.shownDialog();
        ListView list = list(dialog);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // The stored Integer is unboxed and compared by value with the resource id.
            if (((Integer) adapter.getItem(i)) == entry) {
                View row = adapter.getView(i, null, list);
                // performItemClick calls the list's item-click listener with this row, position
                // and id, as a tap would. If no entry matches, the AssertionError names the
                // missing entry's text.
                list.performItemClick(row, i, adapter.getItemId(i));
                browser.frames();
                assertFalse(dialog.isShowing());
                return;
            }
        }
        throw new AssertionError("no entry " + browser.activity.getString(entry));
    }

    private String clipboard() {
        ClipboardManager clipboard = (ClipboardManager) browser.activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Reads the text of the clip's first item, so it fails with an exception if nothing was
        // copied.
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    /**
     * Searches depth-first and counts only TextViews that are shown whose text contains the given
     * part.
     */
    private static boolean showsText(View view, String text) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (showsText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void linkEntriesOpenCopyShareAndBlock() {
        String link = "http://www.example.com/link.html";
        WebTab page = browser.tab();
        // The tab count is taken before the tap, to show that exactly one tab is added.
        int tabs = browser.main.getTabController().getTabCount();

        List<Integer> entries = longPress(WebView.HitTestResult.SRC_ANCHOR_TYPE, link);
        assertEquals(R.string.contextmenu_openlink_newtab, (int) entries.get(0));
        assertTrue(entries.contains(R.string.custom_block_element));
        // A new tab opens behind the page; the address bar still shows the page.
        TextView address = (TextView) browser.activity.findViewById(R.id.address_bar_hint);
        String shown = address.getText().toString();
        choose(R.string.contextmenu_openlink_newtab);
        // The new tab opens behind: the count rises by one, the current tab stays the same object,
        // and the address bar text is unchanged.
        assertEquals(tabs + 1, browser.main.getTabController().getTabCount());
        assertSame(page, browser.tab());
        assertEquals(shown, address.getText().toString());

        longPress(WebView.HitTestResult.SRC_ANCHOR_TYPE, link);
        choose(R.string.contextmenu_copy_curlink);
        assertEquals(link, clipboard());

        longPress(WebView.HitTestResult.SRC_ANCHOR_TYPE, link);
        choose(R.string.contextmenu_share);
        String shared = RunningBrowser.sharedText();
        assertNotNull(shared);
        assertTrue(shared, shared.contains(link));
        // Sharing leaves a dialog open. Dismissing it makes shownDialog at the next long press
        // return that press's menu.
        RunningBrowser.shownDialog().dismiss();

        longPress(WebView.HitTestResult.SRC_ANCHOR_TYPE, link);
        // getScripts returns the shadow's live list of javascript: URLs. Taking a subList from the
        // size before the tap keeps scripts sent earlier from matching, and last picks the newest
        // one that holds the rule call.
        List<String> scripts = engine().getScripts();
        int before = scripts.size();
        choose(R.string.custom_block_element);
        String block = ShadowEngineWebView.last(scripts.subList(before, scripts.size()), "addCustomAdBlockRule(");
        assertNotNull(block);
        assertTrue(block, block.startsWith("javascript:addCustomAdBlockRule("));

        // In an incognito tab: the page behind is left and the link opens privately.
        longPress(WebView.HitTestResult.SRC_ANCHOR_TYPE, link);
        // Opening privately sets the static incognito flag, makes the current tab private and
        // loads the link in its web view.
        choose(R.string.contextmenu_open_in_incognito_tab);
        assertTrue(MultiWindowController.isIncognito());
        assertTrue(browser.tab().isPrivateBrowsing());
        assertEquals(link, shadowOf(browser.webView()).getLastLoadedUrl());
    }

    @Test
    public void imageEntriesViewSaveOpenAndShareTheImage() {
        String image = "http://www.example.com/img/pic.jpg";

        List<Integer> entries = longPress(WebView.HitTestResult.IMAGE_TYPE, image);
        assertEquals(R.string.contextmenu_image_viewed, (int) entries.get(0));
        choose(R.string.contextmenu_save_image);
        // The download offer names the file.
        assertTrue(showsText(browser.decor(), "pic.jpg"));

        longPress(WebView.HitTestResult.IMAGE_TYPE, image);
        choose(R.string.contextmenu_share);
        assertTrue(RunningBrowser.sharedText().contains(image));
        RunningBrowser.shownDialog().dismiss();

        longPress(WebView.HitTestResult.IMAGE_TYPE, image);
        choose(R.string.contextmenu_image_viewed);
        // Viewing the image loads its URL in the current web view.
        assertEquals(image, shadowOf(browser.webView()).getLastLoadedUrl());
    }

    @Test
    public void imageLinkEntriesUseTheLinkAroundTheImage() {
        String image = "http://www.example.com/img/pic.jpg";
        String link = "http://www.example.com/photo.html";
        // With the focus node link set, requestFocusNodeHref reports it as the url and the image
        // as the src. The image-link entries must therefore use the photo page, not the image URL
        // passed as the hit-test extra.
        engine().setFocusNodeHref(link);
        WebTab page = browser.tab();

        longPress(WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE, image);
        choose(R.string.contextmenu_copypiclink);
        assertEquals(link, clipboard());

        longPress(WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE, image);
        choose(R.string.contextmenu_share);
        String shared = RunningBrowser.sharedText();
        assertNotNull(shared);
        assertTrue(shared, shared.contains(link));
        RunningBrowser.shownDialog().dismiss();

        longPress(WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE, image);
        choose(R.string.contextmenu_openpiclink_newtab);
        // Unlike the plain link entry, opening an image link in a new tab switches to that tab, so
        // the last loaded URL is read from the new tab's web view.
        assertNotSame(page, browser.tab());
        assertEquals(link, shadowOf(browser.webView()).getLastLoadedUrl());
    }
}
