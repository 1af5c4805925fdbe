/*
 * Warms the engine by loading, in a separate paused web view, a generated HTML page made only of
 * link rel="prefetch" tags: two fixed URLs plus frequently visited history pages. preload() keeps
 * one static loader and registers it for network changes. The page is built on a background
 * executor, and the view is then created on the UI thread. After the page commits, the view, the
 * listener and the static instance are released 5 s later. A change to a non-preferred network
 * releases them at once.
 */
package com.drarivik.browser;

import android.net.NetworkInfo;
import android.os.Handler;

import com.drarivik.browser.core.apis.IKWebViewProvider;
import com.drarivik.browser.core.glue.EmptyWebViewClient;
import com.drarivik.browser.core.glue.KWebView;
import com.drarivik.browser.http.NetworkStateObserver;
import com.drarivik.browser.model.impl.HistoryEntry;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.browser.model.impl.UrlSuggestionQuery;
import com.drarivik.browser.screen.BrowserActivity;
import com.drarivik.browser.utils.BackgroundExecutor;

import java.util.Vector;

import org.chromium.base.ThreadUtils;

public class PrefetchPageLoader extends EmptyWebViewClient implements NetworkStateObserver.NetworkStateListener {
    private static PrefetchPageLoader instance = null;
    private KWebView webView = null;

    private StringBuilder appendPrefetchUrls(StringBuilder stringBuilder) {
        String[] urls = new String[] {
                "http://www.google.com",
                "http://ssdk.adnetwork.example/b/?mid="};
        for(int i = 0; i < urls.length; i++){
            appendPrefetchLink(stringBuilder, urls[i]);
        }
        return stringBuilder;
    }

    private StringBuilder appendPrefetchLink(StringBuilder stringBuilder, String url) {
        return stringBuilder
                .append("<link rel=\"prefetch\" href=\"" + url + "\">");
    }

    public static void preload(){
        if(instance == null){
            instance = new PrefetchPageLoader();
        }
        instance.startPrefetchIfOnline();

    }

    private StringBuilder appendRecentPages(StringBuilder stringBuilder) {
        // Up to six top suggestions are read, but only entries visited at least five times get a
        // link; an entry with four visits is skipped.
        Vector<HistoryEntry> urls = UrlSuggestionQuery.loadTopSuggestions(BrowserActivity.getInstance(), 6);
        if(urls != null && !urls.isEmpty()){
            for(HistoryEntry entry : urls){
                if(entry.getVisitCount() >= 5){
                    appendPrefetchLink(stringBuilder, entry.getUrl());
                }
            }
        }
        return stringBuilder;
    }

    private void startPrefetchIfOnline(){
        // The listener is added even when offline, so a later switch to a preferred network starts
        // the load through onNetworkChanged.
        NetworkStateObserver.addListener(this);
        if(NetworkStateObserver.isNetworkAvailable(BrowserActivity.getInstance())){
          buildAndLoadAsync();
        }
    }

    private StringBuilder appendBodyClose(
            StringBuilder stringBuilder) {
        return stringBuilder.append("</head></body>");
    }

    private void buildAndLoadAsync() {
        BackgroundExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // The HTML, including the history query, is built on the background
                        // executor; only the web view work moves to the UI thread.
                        final StringBuilder html = buildHtml();
                        loadHtmlOnUiThread(html.toString());
                    }
                }
        );
    }

    private  StringBuilder buildHtml() {
        StringBuilder b = newHtmlBuilder();
        appendPrefetchUrls(b);
        appendRecentPages(b);
        appendBodyClose(b);
        return b;
    }

    private StringBuilder newHtmlBuilder() {
        return new StringBuilder("<body><head>");
    }

    private void loadHtmlOnUiThread(final String html) {
        ThreadUtils.postOnUiThread(new Runnable() {
            public void run() {
                // Any earlier prefetch view is torn down before a new one replaces it, so repeated
                // loads keep at most one view.
                if(webView != null){
                    destroyWebView();
                }
                final IKWebViewProvider provider = BrowserEngine.getInstance().getCoreEnv().getWebViewFactory().createWebViewProvider(BrowserActivity.getInstance(), null, false, false);
                webView = new KWebView(BrowserActivity.getInstance());
                webView.setProvider(provider);
                webView.onPauseView();
                // Setting this loader as the client is how onPageCommitVisible reaches it to
                // schedule the release.
                webView.setKWebViewClient(PrefetchPageLoader.this);
                webView.loadData(html, null, null);
            }
        });

    }

    private void destroyWebView(){
        webView.releaseResources();
        PrefSettingsModel.getInstance().unregisterWebSettings(webView.getSettings());
        webView.stopLoading();
    }

    private void releaseWebView(){
        // Does nothing when no view exists. Otherwise it also drops the listener and the static
        // instance, so the next preload() builds a fresh loader.
        if(webView != null){
            destroyWebView();
            NetworkStateObserver.removeListener(this);
            webView = null;
            instance = null;
        }
    }

    @Override
    public void onNetworkChanged(NetworkInfo info) {
        // A non-preferred network releases everything at once. Each preferred-network change
        // rebuilds the page and replaces the current view.
        if(!NetworkStateObserver.isPreferredNetwork(info)){
            releaseWebView();
        }else{
            buildAndLoadAsync();
        }
    }

    @Override
    public void onPageCommitVisible(String url) {
        // Release runs on the UI thread 5 seconds after the prefetch page commits.
        if(webView != null) {
            Handler h = new Handler(ThreadUtils.getUiThreadLooper());
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    releaseWebView();
                }
            }, 5000L);
        }
    }
}
