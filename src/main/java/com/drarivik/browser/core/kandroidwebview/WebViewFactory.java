/*
 * Keeps one preloaded ElementWebView that already has a WebViewClient and has been asked to load a
 * blank page. The constructor builds the first one. takePreloadedWebView hands it out and
 * immediately builds its replacement, so each take creates a new view, while newWebView returns a
 * bare view with neither step applied.
 */
package com.drarivik.browser.core.kandroidwebview;

import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebViewFactory {
    final private Context context;
    private ElementWebView preloadedWebView;
    
    public WebViewFactory(final Context context) {
        this.context = context;
        this.preloadedWebView = createWebView();
        
    }
    
    private ElementWebView createWebView() {
        ElementWebView ret = new ElementWebView(context, null, android.R.attr.webViewStyle);
        ret.setWebViewClient(new WebViewClient() {
        	
            // Only calls through to the default, so page events get the standard WebViewClient
            // handling.
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

        });
        ret.loadBlank();
        return ret;
    }
    
    public ElementWebView takePreloadedWebView() {
        ElementWebView ret = preloadedWebView;
        // The replacement is built during the take, so the caller pays its construction cost and a
        // preloaded view is always ready for the next take.
        preloadedWebView = createWebView();
        return ret;
    }
    
    public ElementWebView newWebView() {
        return new ElementWebView(context, null, android.R.attr.webViewStyle);
    }
    
}
