/*
 * Replaces the page's navigator.vibrate with a wrapper that routes calls to requestVibrate, which
 * only logs them. It also turns type-3 JsEvents that carry a URL into DomChangedEvent posts, which
 * start LoginDetector's form detection. The original vibrate function is kept on the interface
 * object under _vibrate, which also marks the page as already wrapped.
 */
package ks.cm.antivirus.privatebrowsing.js;

import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.drarivik.browser.MainController;
import com.drarivik.debug.DebugLog;
import ks.cm.antivirus.privatebrowsing.event.DomChangedEvent;
import ks.cm.antivirus.privatebrowsing.event.JsEvent;

public class VibrateInjector extends JsHandler  {
    protected VibrateInjector(final MainController c, final String name) {
        super(c, name);
    }
    private String buildInjectionScript() {
        String script = "(function(){\n";
        if(DebugLog.enabled ) {
            script += "console.log('[" + getName() + "] inject vibrate');\n";
        }
        if(DebugLog.enabled ) {
            script += "console.log('[" + getName() + "] injectVibrate=' + " + getName() + "._vibrate);\n";
        }
        // Stops a second wrap, which would otherwise save the wrapper itself as the original.
        script += "if(" + getName() + "._vibrate) { console.log('vibrate injected'); return; }\n";
        script += "if(!navigator.vibrate && !navigator.webkitvibrate) { console.log('not support vibrate'); return; }\n";
        // vibrate(0) cancels any vibration already running before the function is replaced.
        script += "navigator.vibrate(0);\n";
        script += getName() + "._vibrate = navigator.vibrate;\n";
        script += "navigator.vibrate = function(param) {\n";
        script += getName() + ".requestVibrate(param);\n";
        script += "};\n";
        script += "}());\n";
        return script;
    }

    @Override
    void handle(final JsEvent event) {
        // Injects on every type-3 event; repeats return early at the _vibrate check. An empty or
        // null URL skips the DOM-change post, so no login detection is scheduled.
        final String scriptToLoad = "javascript:" + buildInjectionScript();
        JsEngine.loadUrl(event.getView(), scriptToLoad);
        if(!TextUtils.isEmpty(event.getUrl())) {
            onDOMSubtreeModified();
        }
    }
    @JavascriptInterface
    public void onDOMContentLoaded() {
        if(DebugLog.enabled) {
            DebugLog.log("GeneralJS", "onDOMContentLoaded");
        }
    }
    /**
     * Also callable from page script; each call posts a new DomChangedEvent, which LoginDetector
     * debounces.
     */
    @JavascriptInterface
    public void onDOMSubtreeModified() {
        if(DebugLog.enabled) {
            DebugLog.log("GeneralJS", "onDOMSubtreeModified");
        }
        controller.getEventBus().post(new DomChangedEvent());
    }
    /**
     * Only logs, so a vibrate call from the page has no effect beyond this debug output.
     */
    @JavascriptInterface
    public void requestVibrate(final String param) {
        if(DebugLog.enabled) {
            DebugLog.log("GeneralJS", "requestVibrate " + param);
        }
    }
}
