/*
 * Calls setIcon as a page script would, then polls the icon store until an entry for the host
 * appears, and checks its title and that its width is 48 dp in pixels. query turns the store's
 * callback into a blocking call: the callback puts the result into a one-slot array and counts
 * down a latch of one, which the test thread waits on.
 */
package com.drarivik.browser.webui_interface;

import com.drarivik.browser.data_manage.DataManager;
import com.drarivik.browser.data_manage.DataThread;
import com.drarivik.browser.data_manage.provider.wabapp_icon.WebAppIconProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The page script calls FaveIconJavaInterface.setIcon with the page's icon; the icon is fetched,
 * made into a 48 dp rounded shortcut icon and stored for the page's host.
 */
@RunWith(RobolectricTestRunner.class)
public class WebAppIconJavaInterfaceTest {

    private static WebAppIconProvider.IconQueryResult query(final String host) throws Exception {
        // A one-element array lets the anonymous callback hand back a result that the enclosing
        // method can return.
        final WebAppIconProvider.IconQueryResult[] result = new WebAppIconProvider.IconQueryResult[1];
        final CountDownLatch done = new CountDownLatch(1);
        DataManager.getInstance().getWebAppIconProvider().queryIcon(host, new WebAppIconProvider.QueryCallback() {
            @Override
            public void onQueryResult(WebAppIconProvider.IconQueryResult iconQueryResult) {
                result[0] = iconQueryResult;
                done.countDown();
            }
        });
        // Fails if no answer comes within 20 seconds; a null answer still counts as an answer and
        // is returned.
        assertTrue(done.await(20, TimeUnit.SECONDS));
        return result[0];
    }

    @Test
    public void pageIconIsStoredForItsHost() throws Exception {
        DataThread.sync();
        // No icon is stored for the host before setIcon is called.
        assertNull(query("www.example.com"));

        new WebAppIconJavaInterface(RuntimeEnvironment.getApplication()).setIcon(
                "assets://speeddial/google.png", "48x48", "image/png", 1.0, "apple-touch-icon",
                "www.example.com", "https://www.example.com/", "Example", "1");
        WebAppIconProvider.IconQueryResult icon = null;
        // Up to 100 tries 100 ms apart, about 10 seconds in all, stopping at the first non-null
        // result.
        for (int i = 0; i < 100 && icon == null; i++) {
            Thread.sleep(100); // the image loader works on its own thread
            icon = query("www.example.com");
        }
        assertNotNull(icon);
        assertEquals("Example", icon.title);
        // At density 1.0 the expected width is 48 px and at 1.5 it is 72; the int cast drops any
        // fraction.
        int size = (int) (48 * RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().density);
        assertEquals(size, icon.icon.getWidth());
    }
}
