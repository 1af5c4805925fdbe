package com.drarivik.browser.core.kandroidwebview;

import android.webkit.GeolocationPermissions;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host stand-in: Robolectric has no WebView provider, so GeolocationPermissions.getInstance() throws
 * there, which ended "clear history" before the history was cleared. This gives the program the
 * platform's base permission store, which keeps nothing. Registered for every test in
 * robolectric.properties.
 */
@Implements(GeolocationPermissions.class)
public class ShadowGeolocationPermissions {
    private static final GeolocationPermissions INSTANCE = new GeolocationPermissions();

    @Implementation
    protected static GeolocationPermissions getInstance() {
        return INSTANCE;
    }
}
