/*
 * Lazily creates one shared helper and reports whether the default display is turned a quarter
 * turn, which counts as landscape.
 */
package com.drarivik.browser.utils;

import android.content.Context;
import android.view.Surface;
import android.view.Window;
import android.view.WindowManager;

public class OrientationHelper {
    private static OrientationHelper instance;

    public static OrientationHelper getInstance() {
        if(instance==null){
            instance = new OrientationHelper();
        }
        return instance;
    }

    public void applyWindow(Window window) {
    }

    public boolean isLandscape(Context context) {
        // With no context there is no display to ask, so the answer is false.
        if(context==null) return false;
        int rotation = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        // Rotations of 90 or 270 degrees count as landscape, and 0 or 180 as portrait, whatever
        // the device's natural orientation.
        return rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270;
    }
}
