/*
 * Feeds the page-image registry the answer a page script would give, and checks what it keeps:
 * pictures in first-seen order, with duplicates and small images left out, lookup of one entry,
 * and forgetting on eviction. collect and answer are shared with GalleryOneImageViewTest. answer
 * polls because filtering finishes on another thread.
 */
package com.drarivik.browser.gallery;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The page-image registry: a finished page's pictures are read from it, small ones (icons,
 * spacers) are left out, and going back from the page forgets them.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteImageManagerTest {

    /** Collects from a page whose script answers json, and waits for the filter's thread. */
    static List<String> collect(String pageUrl, String json, int expected) throws InterruptedException {
        // A fresh WebView, so the callback read in answer is the one from this collect.
        WebView webView = new WebView(RuntimeEnvironment.getApplication());
        RemoteImageManager.getInstance().collect(webView, pageUrl);
        return answer(webView, pageUrl, json, expected);
    }

    /** The page's script answers json to the collector's question; waits for the filter's thread. */
    static List<String> answer(WebView webView, String pageUrl, String json, int expected) throws InterruptedException {
        // The callback of the last evaluated script, meaning the collector's question, is given
        // json as the page's result.
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue(json);
        List<String> urls = RemoteImageManager.getInstance().getUrls(pageUrl);
        // Polls up to 100 times at 20 ms, about 2 seconds, idling the main looper each time, until
        // expected urls appear. Whatever is there by then is returned, even if fewer.
        for (int i = 0; i < 100 && urls.size() < expected; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            urls = RemoteImageManager.getInstance().getUrls(pageUrl);
        }
        return urls;
    }

    @Test
    public void pagePicturesAreKeptInOrderAndIconsLeftOut() throws Exception {
        String page = "http://news.example/story.html";
        // Five entries go in, and only a.jpg and b.jpg are expected. The duplicate a.jpg, the
        // 16x16 icon and the 728x60 banner are all left out.
        List<String> urls = collect(page, "[[\"http://news.example/a.jpg\",640,480],"
                + "[\"http://news.example/icon.png\",16,16],"
                + "[\"http://news.example/banner.gif\",728,60],"
                + "[\"http://news.example/b.jpg\",300,200],"
                + "[\"http://news.example/a.jpg\",640,480]]", 2);
        // The extra wait after the count is reached lets a late third url show up and fail the
        // assertion.
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
        urls = RemoteImageManager.getInstance().getUrls(page);

        assertEquals(Arrays.asList("http://news.example/a.jpg", "http://news.example/b.jpg"), urls);
        RemoteImageInfo entry = RemoteImageManager.getInstance().getEntry(page, "http://news.example/b.jpg");
        assertEquals(page, entry.getPageUrl());
        assertEquals("http://news.example/b.jpg", entry.getImageUrl());
        // A filtered image has no entry.
        assertNull(RemoteImageManager.getInstance().getEntry(page, "http://news.example/icon.png"));
    }

    @Test
    public void evictingThePageForgetsItsPictures() throws Exception {
        String page = "http://shop.example/item.html";
        assertEquals(1, collect(page, "[[\"http://shop.example/item.jpg\",800,800]]", 1).size());

        RemoteImageManager.getInstance().evict(page);

        // After evict, the page yields an empty list rather than null.
        assertTrue(RemoteImageManager.getInstance().getUrls(page).isEmpty());
        assertNull(RemoteImageManager.getInstance().getEntry(page, "http://shop.example/item.jpg"));
    }
}
