/*
 * Keeps the Application instance in a static field once the process creates it.
 */
package com.drarivik.browser.privatealbum.application;

import android.app.Application;
import android.content.Context;

public class AlbumApplication extends Application {
    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
    }
}
