package com.drarivik.browser.utils;

import android.app.Application;

import com.drarivik.browser.env.LanguageCountry;

/**
 * Start-up of the main process: registers the app's locale tracking, as the other processes do
 * in KApplication.initSecondaryProcess.
 */
public class AppInitializer {
    public static void init(Application app) {
        LanguageCountry.getInstance().register(app);
    }
}
