package com.drarivik.browser;

import android.os.Bundle;
import android.os.Message;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * Robolectric's WebView with the two engine answers the browser asks for that it lacks: whether
 * the page can step back or forward (ElementWebView asks canGoBackOrForward), following the
 * shadow's own back state, and the focused node's link for a long-press entry (the hit-test
 * result's target, as the engine fills it in for the anchor under the finger), and the page's
 * title, its progress and content height, and saving it as a web archive. A "javascript:"
 * URL runs in the page and leaves its address as it is; the scripts are kept in order.
 */
@Implements(WebView.class)
public class ShadowEngineWebView extends ShadowWebView {

    @RealObject
    private WebView realView;
    private final List<String> scripts = new ArrayList<>();
    private String title;
    private int progress;
    private int contentHeight;
    private String focusNodeHref;

    /** How far the page now shown has loaded, as the engine reports it with onProgressChanged. */
    public void setProgress(int progress) {
        this.progress = progress;
    }

    @Implementation
    protected int getProgress() {
        return progress;
    }

    /** The height of the page's content, in CSS pixels at scale 1. */
    public void setContentHeight(int contentHeight) {
        this.contentHeight = contentHeight;
    }

    @Implementation
    protected int getContentHeight() {
        return contentHeight;
    }

    @Implementation
    protected float getScale() {
        return 1f;
    }

    /** Writes the page as a web archive where asked and reports the file's path, as the engine does. */
    @Implementation
    protected void saveWebArchive(String basename, boolean autoname, android.webkit.ValueCallback<String> callback) {
        String saved = null;
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(basename)) {
            out.write(("MIME-Version: 1.0\r\nContent-Location: " + getUrl() + "\r\n\r\n").getBytes("UTF-8"));
            saved = basename;
        } catch (java.io.IOException e) {
            saved = null;
        }
        if (callback != null) {
            callback.onReceiveValue(saved);
        }
    }

    /** The title of the page now shown, as the engine reports it with onReceivedTitle. */
    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    @Implementation
    protected String getTitle() {
        return title != null ? title : super.getTitle();
    }

    public List<String> getScripts() {
        return scripts;
    }

    /** The last of the scripts that contains the part, or null. */
    public static String last(List<String> scripts, String part) {
        for (int i = scripts.size() - 1; i >= 0; i--) {
            if (scripts.get(i).contains(part)) {
                return scripts.get(i);
            }
        }
        return null;
    }

    @Override
    @Implementation
    protected void loadUrl(String url) {
        loadUrl(url, null);
    }

    @Override
    @Implementation
    protected void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        if (url != null && url.startsWith("javascript:")) {
            scripts.add(url);
        } else {
            super.loadUrl(url, additionalHttpHeaders);
        }
    }

    @Implementation
    protected boolean canGoBackOrForward(int steps) {
        return steps < 0 ? canGoBack() : steps > 0 && canGoForward();
    }

    /** A long press, as the engine hands it back to the view's long-click listener after its own gesture handling. */
    public boolean longPress() {
        View.OnLongClickListener listener = getOnLongClickListener();
        return listener != null && listener.onLongClick(realView);
    }

    /** The link of the anchor under the finger, when it is not the hit-test target itself. */
    public void setFocusNodeHref(String href) {
        focusNodeHref = href;
    }

    @Implementation
    protected void requestFocusNodeHref(Message hrefMsg) {
        WebView.HitTestResult hit = getHitTestResult();
        if (hrefMsg != null && hit != null) {
            Bundle data = hrefMsg.getData();
            data.putString("url", focusNodeHref != null ? focusNodeHref : hit.getExtra());
            data.putString("title", "");
            data.putString("src", hit.getExtra());
            hrefMsg.sendToTarget();
        }
    }
}
