/*
 * Posted to the UI thread by InitRunnable. It sets pendingAction to 1 and replays the waiting
 * entry call.
 */
package com.drarivik.browser.tabswitch;

import android.util.Log;

class PostInitRunnable implements Runnable {
    final InitRunnable initRunnable;

    PostInitRunnable(InitRunnable initRunnable) {
        this.initRunnable = initRunnable;
    }

    @Override
    public void run() {
        MultiWindowController ctrlr = initRunnable.controller;
        int action = ctrlr.pendingAction;
        // This is set first, because the replayed calls go ahead only when pendingAction is 1.
        ctrlr.pendingAction = 1;

        if (2 == action) {
            ctrlr.showTabList();
        } else if (3 == action) {
            ctrlr.startModeSwitch(true);
        } else if (4 == action) {
            ctrlr.startModeSwitch(false);
        } else {
            Log.d("MultiWindowController", "why ?");
        }
    }
}
