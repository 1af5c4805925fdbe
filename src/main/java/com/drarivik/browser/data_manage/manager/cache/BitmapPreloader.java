/*
 * Wraps the URL in a LoadTask and passes it, with the listener, to the application-wide
 * ImageLoader instance, which delivers the loaded Bitmap through that listener.
 */
package com.drarivik.browser.data_manage.manager.cache;

import android.graphics.Bitmap;

import com.drarivik.browser.KApplication;
import com.drarivik.browser.home.ImageLoader;
import com.drarivik.browser.home.LoadListener;
import com.drarivik.browser.home.LoadTask;

public class BitmapPreloader {

    public static void loadBitmap(String url, LoadListener<Bitmap> listener) {
        LoadTask<Bitmap> loadTask = new LoadTask<Bitmap>(url);
        ImageLoader.getInstance(KApplication.getInstance()).load(loadTask, listener);
    }

}
