/*
 * Recognises the guide pages, meaning the bundled welcome.html asset or an http or https
 * welcome-features page on one fixed host or its subdomains. For those URLs only, it registers a
 * GuidePageListener on the tab's current WebView as a JavaScript handler named "guiding".
 * showGuidePage returns false with no side effect for null arguments or any other URL.
 */
package com.drarivik.browser.home;

import android.net.Uri;
import android.text.TextUtils;

import com.drarivik.browser.MainController;
import com.drarivik.browser.WebTab;

import java.util.Locale;

public class GuideManager {
    private static GuideManager instance = null;
    
    private GuideManager() {
    }
    
    public static GuideManager getInstance() {
        if (instance == null) {
            synchronized (GuideManager.class) {
                if (instance == null) {
                    instance = new GuideManager();
                }
            }
        }
        return instance;
    }
    
    public static boolean isWelcomePage(String url) {
        return "file:///android_asset/welcome.html".equals(url);
    }
    
    /**
     * Scheme and host are lowercased with Locale.US, so the match ignores case whatever the
     * default locale is, but the path prefix stays case-sensitive. URLs lacking a scheme, host or
     * path, such as relative ones, return false. A subdomain passes only through the leading dot,
     * so a host that merely ends with the same letters does not.
     */
    public static boolean isWelcomeFeaturesUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        String host = uri.getHost();
        String path = uri.getPath();
        if (scheme == null || host == null || path == null) {
            return false;
        }
        scheme = scheme.toLowerCase(Locale.US);
        if (!"http".equals(scheme) && !"https".equals(scheme)) {
            return false;
        }
        host = host.toLowerCase(Locale.US);
        boolean hostMatches = "home.browser.example".equals(host)
                || host.endsWith(".home.browser.example");
        return hostMatches && path.startsWith("/webpage/welcomefeatures");
    }
    
    private static boolean isGuideUrl(String url) {
        return TextUtils.isEmpty(url) ? false
                : "file:///android_asset/welcome.html".equals(url) || 
                    isWelcomeFeaturesUrl(url);
    }

    /**
     * Each call adds a new listener bound to this controller and tab; true means a handler was
     * added.
     */
    public boolean showGuidePage(MainController mainController, WebTab webTab, String url) {
        if (mainController == null || webTab == null || !isGuideUrl(url)) {
            return false;
        }
        
        GuidePageListener guidePageListener = 
                new GuidePageListener(mainController, webTab);
        
        webTab.getCurrentWebView().addJsHandler(guidePageListener, 
                "com.drarivik.browser.home.GuidePageListener", "guiding");
        
        return true;
    }
    
}
