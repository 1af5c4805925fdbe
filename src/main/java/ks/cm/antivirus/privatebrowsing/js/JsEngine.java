/*
 * Gates and installs the Java objects that injected page scripts call back into. isSupported
 * allows this only above API level 18 (JELLY_BEAN_MR2). attachJsInterfaces then creates a
 * VibrateInjector and a LoginDetector and registers each under the name that object uses in its
 * generated scripts. loadUrl is the shared way both handlers run javascript: URLs.
 */
package ks.cm.antivirus.privatebrowsing.js;

import android.os.Build;
import android.webkit.WebView;

import com.drarivik.browser.MainController;
import com.drarivik.browser.utils.Logger;
import com.drarivik.debug.DebugLog;

public class JsEngine {
    /**
     * True on API 18 and below, the exact complement of jsInterfaceSafe.
     */
    public static final boolean legacyApi = Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2;
    private static final boolean jsInterfaceSafe = Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2;
    /**
     * Replaced on every supported attach, so these hold the most recently created handlers.
     */
    VibrateInjector vibrateInjector;
    LoginDetector loginDetector;
    MainController controller;

    public JsEngine(final MainController c) {
        this.controller = c;
    }

    public static void loadUrl(final WebView view, final String script) {
        try {
            view.loadUrl(script);
        } catch (final NullPointerException npe) {
            // Reached when view is null, so callers get a logged error instead of an exception.
            Logger.logException("JsEngine", "loadUrlWrapper, exception= ", npe);
        }
    }

    public static boolean isSupported() {
        if(!jsInterfaceSafe && DebugLog.enabled) {
            DebugLog.log("JsEngine", "JSInterface have security issue if API level < 18. Current API level=" + Build.VERSION.SDK_INT);
        }
        return jsInterfaceSafe;
    }
    public void attachJsInterfaces(final WebView view) {
        if(isSupported()) {
            //attach the helper js interfaces
            vibrateInjector = new VibrateInjector(controller, "_VideoEnabledWebView");
            // The registered name must equal the name given to the handler, because its script
            // calls back through getName().
            view.addJavascriptInterface(vibrateInjector, "_VideoEnabledWebView");

            // Yields "LoginDetector", which detectLoginForm embeds in its script as the callback
            // object.
            final String loginDetectorName = LoginDetector.class.getSimpleName();
            loginDetector = new LoginDetector(controller, loginDetectorName);
            view.addJavascriptInterface(loginDetector, loginDetectorName);
        }
    }
}
