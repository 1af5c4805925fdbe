/*
 * Holds one JavaScript-related event: an integer type that decides which handlers act on it, the
 * WebView it concerns, and the page URL. JsHandler passes only type 3 on to its subclasses.
 */
package ks.cm.antivirus.privatebrowsing.event;

import android.webkit.WebView;

public class JsEvent {
    private final int type;
    private final String data;
    private final WebView view;
    private boolean handled = false;
    private final String url;
    private final String name;
    public JsEvent(final int type, final WebView view, final String url, final String name, final String data) {
        this.type = type;
        this.view = view;
        this.url = url;
        this.name = name;
        this.data = data;
    }
    public int getType() {
        return this.type;
    }
    public WebView getView() {
        return this.view;
    }
    public String getUrl() {
        return this.url;
    }
}
