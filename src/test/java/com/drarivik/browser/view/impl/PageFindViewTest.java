package com.drarivik.browser.view.impl;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.armorfly.premium.R;
import com.drarivik.browser.RunningBrowser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Find in page on the running browser (MainController's "find in page" command): the bar opens
 * over the page, the text typed is searched in the page, the engine's count shows as
 * "current/total", the arrows step through the matches, and close clears the highlights and
 * hides the bar (a late count from the engine after that does no harm).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp", shadows = ShadowFindingWebView.class)
public class PageFindViewTest {

    @After
    public void endProcess() {
        RunningBrowser.endProcess();
    }

    @Test
    public void typedTextIsFoundInThePageAndCloseClearsIt() {
        RunningBrowser browser = RunningBrowser.start();
        browser.open("http://www.example.com/find.html", "Find page");
        ShadowFindingWebView engine = Shadow.extract(browser.webView());

        browser.pageTool(R.string.find_in_page);
        View bar = browser.activity.findViewById(R.id.webpage_find_view);
        assertTrue(bar.isShown());

        ((EditText) bar.findViewById(R.id.find_input)).setText("kitten");
        engine.getFindListener().onFindResultReceived(0, 3, true);
        assertEquals("1/3", ((TextView) bar.findViewById(R.id.find_count)).getText().toString());
        bar.findViewById(R.id.find_next).performClick();
        bar.findViewById(R.id.find_previous).performClick();

        bar.findViewById(R.id.find_close).performClick();
        browser.frames();
        assertFalse(bar.isShown());
        assertEquals("[clear, find kitten, next, previous, clear]", engine.getFinds().toString());
        // A count the engine was still making arrives after the close.
        engine.getFindListener().onFindResultReceived(0, 0, true);
    }
}
