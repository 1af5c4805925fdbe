/*
 * Passes three event types to the ad blocker given at construction. Each overloaded
 * onEventMainThread forwards its argument unchanged to the blocker's matching overload, so the
 * parameter type picks the handler.
 */
package com.drarivik.browser.event;

import ks.cm.antivirus.privatebrowsing.adblock2.PBAdBlocker;
import ks.cm.antivirus.privatebrowsing.event.AdBlockerEvent;
import ks.cm.antivirus.privatebrowsing.event.Token;

/**
 * Forwards EventBus events to PBAdBlocker.
 */
public class AdBlockerRelay {
    private PBAdBlocker adBlocker;

    /**
     * The blocker is stored as given; a null one fails only when an event arrives.
     */
    public AdBlockerRelay(PBAdBlocker adBlocker) {
        this.adBlocker = adBlocker;
    }

    public void onEventMainThread(WebViewUrl webViewUrl) {
        adBlocker.onEventMainThread(webViewUrl);
    }

    public void onEventMainThread(Token token) {
        adBlocker.onEventMainThread(token);
    }

    public void onEventMainThread(AdBlockerEvent event) {
        adBlocker.onEventMainThread(event);
    }
}
