package com.drarivik.safe;

import android.net.http.SslError;
import android.webkit.SslErrorHandler;

/**
 * Stand-in for the outside SSL error handler of the safe-browsing service. A certificate error on
 * a site the user has let through (SafeService.ignoreUrl and the allow calls) proceeds; any other
 * is cancelled and reported to SafeService's listeners as an unsafe site, which shows the
 * "certificate not verified" page.
 */
public class SslErrorChecker {
    private static SslErrorChecker instance;

    public static synchronized SslErrorChecker getInstance() {
        if (instance == null) {
            instance = new SslErrorChecker();
        }
        return instance;
    }

    /**
     * controller is the browser's MainController; the stand-in does not use it.
     */
    public void handleSslError(SslErrorHandler handler, SslError error, Object controller) {
        String url = error.getUrl();
        if (SafeService.getInstance().isAllowed(url)) {
            handler.proceed();
        } else {
            handler.cancel();
            SafeService.getInstance().reportUnsafe(url);
        }
    }
}
