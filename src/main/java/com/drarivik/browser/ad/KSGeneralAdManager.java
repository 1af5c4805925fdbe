/*
 * Declares an empty ad-manager interface and keeps a creation time, an enabled flag and an
 * Observer that checks notification data for a Boolean.
 */
package com.drarivik.browser.ad;

import java.util.Observable;
import java.util.Observer;

public class KSGeneralAdManager {

    public static final String TAG = KSGeneralAdManager.class.getSimpleName();

    public interface I_AdManager {

    }

    /**
     * Milliseconds since the epoch at the moment the instance is created.
     */
    private long startTime = System.currentTimeMillis();

    private boolean enabled = true;


    private Observer observer = new Observer() {

        @Override
        public void update(Observable observable, Object data) {
            if (data instanceof Boolean) {
            }
        }
    };

}
