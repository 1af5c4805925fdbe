/*
 * Passes each BrowserEvent unchanged to the activity supplied at construction, through its
 * onEventMainThread.
 */
package com.drarivik.browser.event;

import com.drarivik.browser.screen.BrowserActivity;

/**
 * Forwards EventBus events to BrowserActivity.
 */
public class BrowserActivityRelay {
    private BrowserActivity activity;

    public BrowserActivityRelay(BrowserActivity activity) {
        this.activity = activity;
    }

    public void onEventMainThread(BrowserEvent event) {
        activity.onEventMainThread(event);
    }
}
