/*
 * Loads one bundled icon twice through the application's ImageLoader. The first load is
 * asynchronous and waited for with a latch, and the second must come from the memory cache the
 * first load filled.
 */
package com.drarivik.browser.home;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Site icons named by the data files ("assets://...") load through the image loader and stay in
 * its memory cache.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {

    @Test
    public void assetIconLoadsAndIsCached() throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        final LoadTask<Bitmap> task = new LoadTask<Bitmap>("assets://speeddial/google.png");
        final boolean[] ok = new boolean[1];
        ImageLoader loader = ImageLoader.getInstance(RuntimeEnvironment.getApplication());
        loader.load(task, new LoadListener<Bitmap>() {
            @Override
            public void onLoadSuccess(LoadTask<Bitmap> loadtask) {
                ok[0] = true;
                done.countDown();
            }

            @Override
            public void onLoadFail(LoadTask<Bitmap> loadtask, Exception e) {
                done.countDown();
            }
        });
        // Both callbacks count down, so the latch ends the wait either way, and ok tells success
        // from failure.
        assertTrue(done.await(20, TimeUnit.SECONDS));
        assertTrue(ok[0]);
        // The decoded icon is expected to be 48 pixels wide.
        assertEquals(48, task.getResult().getWidth());
        // The cache is looked up with the same string the task was created with.
        assertNotNull(loader.getCachedBitmap("assets://speeddial/google.png"));

        final CountDownLatch again = new CountDownLatch(1);
        final LoadTask<Bitmap> second = new LoadTask<Bitmap>("assets://speeddial/google.png");
        loader.load(second, new LoadListener<Bitmap>() {
            @Override
            public void onLoadSuccess(LoadTask<Bitmap> loadtask) {
                again.countDown();
            }

            @Override
            public void onLoadFail(LoadTask<Bitmap> loadtask, Exception e) {
            }
        });
        // A memory hit is delivered at once, on the caller's thread.
        assertEquals(0, again.getCount());
        // assertSame checks for the same instance, not just equal pixels: the cache hands back the
        // Bitmap object the first load produced.
        assertSame(task.getResult(), second.getResult());
    }
}
