/*
 * Base notifier that keeps the Context for subclasses, leaves show as a hook that does nothing
 * here, and builds a fallback PendingIntent to the browser activity.
 */
package com.drarivik.browser.push;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.cmcm.push.pushapi.PushMessage;
import com.drarivik.browser.screen.BrowserActivity;

class BasePushNotifier {

    protected Context context;

    public BasePushNotifier(Context context) {
        this.context = context;
    }

    public void show(PushMessage msg, PendingIntent pendingIntent) {

    }

    // Opens the browser's main screen.
    protected PendingIntent createPendingIntent() {
        Intent intent = new Intent();
        intent.setClass(context, BrowserActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 1 with FLAG_UPDATE_CURRENT reuses a matching PendingIntent and replaces its
        // extras.
        return PendingIntent.getActivity(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
