/*
 * Opens the picture gallery the way a user does. A running browser loads a page, the image
 * collector gets three 400x300 pictures, and a tap on the second picture opens the gallery. The
 * tests then check paging and its index text, select all and download from the thumbnail grid, and
 * how back first clears a selection and then closes the gallery. Downloads are checked by draining
 * the services the application started and reading each request's first parceled string.
 */
package com.drarivik.browser.gallery;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.armorfly.premium.R;
import com.drarivik.browser.MainController;
import com.drarivik.browser.RunningBrowser;
import com.drarivik.browser.ShadowEngineWebView;
import com.drarivik.browser.screen.BrowserActivity;
import com.drarivik.download_refactor.Request;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The gallery a tap on a page's picture opens (MainController.showGalleryImage): the page's
 * pictures one by one, the thumbnail grid, select all and download.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowEngineWebView.class)
public class GalleryOneImageViewTest {
    private static final String PAGE = "http://www.example.com/album.html";
    private static final List<String> IMAGES = Arrays.asList(
            "http://www.example.com/1.jpg", "http://www.example.com/2.jpg", "http://www.example.com/3.jpg");

    /** The page has finished with three pictures, and the user taps the second. */
    private BrowserActivity openGallery() throws InterruptedException {
        RunningBrowser browser = RunningBrowser.start();
        browser.open(PAGE, "Album");
        // Builds [[url,400,300],...]. A comma is added only once the builder holds more than the
        // opening bracket, so the first entry gets none.
        StringBuilder json = new StringBuilder("[");
        for (String image : IMAGES) {
            json.append(json.length() > 1 ? "," : "").append("[\"").append(image).append("\",400,300]");
        }
        WebView page = browser.webView();
        // Answers the collector's script and waits until all three urls are registered.
        RemoteImageManagerTest.answer(page, PAGE, json.append("]").toString(), IMAGES.size());
        // An image hit result on the second picture, so the tap opens the gallery at index 1.
        shadowOf(page).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE,
                IMAGES.get(1)));
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point, 80 ms apart, make a tap.
        page.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 200, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(now, now + 80, MotionEvent.ACTION_UP, 100, 200, 0));
        browser.frames();
        assertTrue(browser.main.isGalleryShowing());
        return browser.activity;
    }

    private static String text(BrowserActivity activity, int id) {
        // Assumes the id names a TextView. A missing view throws.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void tappedPictureOpensAmongThePagesPictures() throws Exception {
        BrowserActivity activity = openGallery();

        GalleryViewPager pager = (GalleryViewPager) activity.findViewById(R.id.gallery_viewpager);
        assertEquals(View.VISIBLE, pager.getVisibility());
        assertEquals(IMAGES.size(), pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        // The index text is 1-based: position 1 of 3 reads "2/3".
        assertEquals("2/3", text(activity, R.id.gallery_pager_index));

        pager.setCurrentItem(2);
        // Idling lets the page change update the index text.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("3/3", text(activity, R.id.gallery_pager_index));
    }

    @Test
    public void selectAllThenDownloadHandsEveryPictureToTheDownloader() throws Exception {
        BrowserActivity activity = openGallery();
        Application app = RuntimeEnvironment.getApplication();
        // Drains the services started before the gallery, so only the gallery's own are counted
        // later.
        while (shadowOf(app).getNextStartedService() != null) {
            // earlier services of the start are not the gallery's
        }

        activity.findViewById(R.id.gallery_thumb_mode_icon).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.gallery_grid_layout).getVisibility());
        // In grid mode the same icon selects all. The index then shows the count selected, "3",
        // next to the total "/3".
        activity.findViewById(R.id.gallery_thumb_mode_icon).performClick();
        assertEquals("3", text(activity, R.id.gallery_pager_index));
        assertEquals("/3", text(activity, R.id.gallery_list_size));
        activity.findViewById(R.id.gallery_download_icon).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Set<String> requested = new HashSet<String>();
        Intent service;
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            if ("START_DOWNLOAD_FILE".equals(service.getAction())) {
                // The first string Request writes to a parcel is taken as its URL. The set
                // comparison ignores the order of the downloads.
                Request request = service.getParcelableExtra("download_request");
                Parcel parcel = Parcel.obtain();
                request.writeToParcel(parcel, 0);
                parcel.setDataPosition(0);
                requested.add(parcel.readString());
                parcel.recycle();
            }
        }
        assertEquals(new HashSet<String>(IMAGES), requested);
        // The selection is dropped once the downloads are handed over.
        assertEquals("0/3", text(activity, R.id.gallery_pager_index));
    }

    @Test
    public void backClearsAGridSelectionFirstThenClosesTheGallery() throws Exception {
        BrowserActivity activity = openGallery();
        MainController controller = activity.getMainController();
        activity.findViewById(R.id.gallery_thumb_mode_icon).performClick();
        // The first click opens the grid, and the second selects all.
        activity.findViewById(R.id.gallery_thumb_mode_icon).performClick();

        // The first back only clears the selection: the gallery stays open and the count drops to
        // "0/3".
        activity.findViewById(R.id.gallery_back_icon).performClick();
        assertTrue(controller.isGalleryShowing());
        assertEquals("0/3", text(activity, R.id.gallery_pager_index));

        // The second back closes the gallery, removes its views and keeps the controller.
        activity.findViewById(R.id.gallery_back_icon).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(controller.isGalleryShowing());
        assertNotNull(activity.getMainController());
        assertEquals(null, activity.findViewById(R.id.gallery_viewpager));
    }
}
