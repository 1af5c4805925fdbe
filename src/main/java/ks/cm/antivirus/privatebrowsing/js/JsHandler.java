/*
 * Base for objects that page JavaScript can call and that also receive JsEvent posts from the
 * controller's event bus. Subclasses supply handle, which runs only for type 3 events, and getName
 * returns the name their scripts use to call back.
 */
package ks.cm.antivirus.privatebrowsing.js;

import com.drarivik.browser.MainController;
import ks.cm.antivirus.privatebrowsing.event.JsEvent;

public abstract class JsHandler  {
    /**
     * Static, so VibrateInjector and LoginDetector instances count toward the same limit.
     */
    private static int instanceCount = 0;
    final MainController controller;
    final String name;
    public JsHandler(final MainController c, final String name) {
        this.controller = c;
        this.name = name;
        // only the first two handlers created register with the event bus
        if(instanceCount < 2) {
            c.getEventBus().register(this);
            instanceCount++;
        }
    }
    public String getName() {
        return name;
    }
    abstract void handle(final JsEvent event);
    public void onEventMainThread(final JsEvent event) {
        switch (event.getType()) {
        case 3:
            handle(event);
            break;
        }
    }
}
