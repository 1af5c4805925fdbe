/*
 * Extends a nested-scrolling WebView into a browser tab view: it wires JavaScript bridges,
 * settings and a custom client, then watches every page load. On each page start and finish it
 * notifies the registered IWebViewEventHandlers and the app event bus. It tracks scroll depth for
 * a browsing report sent on pause and injects a script that reports clicked video sources. In
 * private mode it looks up a per-site ad-hiding selector on a lazily created worker thread and
 * posts the result back to the main looper. Link jumps and the blank-page ready signal reach the
 * tab callback through a main-looper handler, so that callback must be set before they fire.
 */
package com.drarivik.browser.core.kandroidwebview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Patterns;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.google.common.net.InternetDomainName;
import com.drarivik.browser.BrowserEngine;
import com.drarivik.browser.MainController;
import com.drarivik.browser.gallery.RemoteImageManager;
import com.drarivik.browser.StatsReporter;
import com.drarivik.browser.WebTab;
import com.drarivik.browser.ad.NestedScrollWebView;
import com.drarivik.browser.base.ReflectionHelper;
import com.drarivik.browser.core.apis.IKOnScrollChangedListener;
import com.drarivik.browser.core.apis.IKWebViewClient;
import com.drarivik.browser.event.WebViewUrl;
import com.drarivik.browser.event.UrlHolder;
import com.drarivik.browser.facebook.FacebookImageHelper;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.browser.profiling.ProfilingJsInterface;
import com.drarivik.browser.profiling.WebPageProfiler;
import com.drarivik.browser.stats.ActionReporter;
import com.drarivik.browser.screen.BrowserActivity;
import com.drarivik.browser.utils.AssureUtils;
import com.drarivik.browser.utils.UrlUtils;
import com.drarivik.browser.utils.VideoUtils;
import com.drarivik.browser.view.impl.AddressBar;
import com.drarivik.browser.view.impl.TabInfo;
import com.drarivik.debug.DebugLog;
import com.drarivik.download_refactor.handler.FetchUrlMimeType;

import de.greenrobot.event.EventBus;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ks.cm.antivirus.privatebrowsing.adblockdb.AdblockScriptLoader;
import ks.cm.antivirus.privatebrowsing.adblockdb.CustomAdBlockDatabase;
import ks.cm.antivirus.privatebrowsing.adblockdb.JsAdBlockInterface;
import ks.cm.antivirus.privatebrowsing.event.JsEvent;
import ks.cm.antivirus.privatebrowsing.js.JsEngine;

import org.chromium.base.ApiCompatibilityUtils;
import org.chromium.base.ThreadUtils;

public class ElementWebView extends NestedScrollWebView {
    /**
     * Called on a touch ACTION_UP unless the gesture was flagged as a long click or scroll; public
     * so other code can read or swap it directly.
     */
    public IKOnClickListener clickListener;
    private IKOnScrollChangedListener scrollListener;
    private IKOnTouchEventListener touchListener;
    private WebSettingsWrapper elementSettings;
    private boolean destroyed = false;
    private QuickWebViewCallBack tabCallBack;
    /**
     * Tab slot passed back with every tabCallBack call, so the owner can tell which view raised
     * the event.
     */
    private int index;
    /**
     * Reset on page start and on resume; onPause measures the visit time from it.
     */
    private long pageStartTime = 0;
    /**
     * Scroll metrics are refreshed on every scroll and page finish, and onPause turns them into
     * the scroll pixel and percentage values.
     */
    private float contentHeight = 0;
    private float lastScrollY = 0;
    private float maxScrollY = 0;
    private float maxViewHeight = 0;
    /**
     * Main-looper handler for messages 201 (blank page ready) and 202 (jump to URL); created in
     * init, so it is non-null for the view's whole life.
     */
    private MessageHandler uiHandler;
    /**
     * Worker thread handler for ad-block rule lookups; stays null until startup() runs in private
     * mode, and its looper is quit in destroy().
     */
    private Handler workerHandler;
    private String currentPageUrl = "about:blank";
    /**
     * Set on each page start and cleared after the first page finish, so remote images are
     * collected once per load.
     */
    private boolean needInjectRemoteImageJs;

    /**
     * Value sent as "source" in the browsing report; setUrlFrom maps 0 to 3.
     */
    int urlFrom = 0;

    public void init() {
        // Removes the named bridge before the app's own interfaces are added.
        removeJavascriptInterface("searchBoxJavaBridge_");

        // The private-mode check happens only here, so the ad-block bridge exists only in views
        // built while private mode was on.
        if(BrowserActivity.getInstance().getMainController().isPrivateModeEnabled()) {
            addJavascriptInterface(new JsAdBlockInterface(), "customAdblock");
        }

        addJavascriptInterface(new ProfilingJsInterface(), "webViewProfilingCallback");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Bridge named DOWNLOADVIDEO that the script injected in onPageFinished calls with a
            // clicked video's currentSrc; JavaScript calls arrive off the UI thread, so the work
            // is moved to the UI thread.
            addJavascriptInterface(new Object() {
                @SuppressWarnings("unused")
                @JavascriptInterface
                public void download(final String url) {
                    ThreadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setDownloadableVideo(url, "");
                        }
                    });
                }
            }, "DOWNLOADVIDEO");
        }
        JsEngine jsEngine = new JsEngine(BrowserActivity.getInstance().getMainController());
        jsEngine.attachJsInterfaces(this);
        FacebookImageHelper.addImageUrlInterface(this);

        // Night mode paints the background black so a blank or loading page does not flash white.
        if (PrefSettingsModel.getInstance().isNightMode()) {
            setBackgroundColor(Color.parseColor("#000000"));
        }
        // WebView Settings.
        WebSettings webSettings = getSettings();
        ApiCompatibilityUtils.setPageCacheCapacity(webSettings, getContext());
        ApiCompatibilityUtils.setProperty(
                webSettings, "use_minimal_memory", "false");
        webSettings.setDisplayZoomControls(false);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        elementSettings = new WebSettingsWrapper(webSettings);
        // Registration lets preference changes reach this view's settings; finalize() undoes it.
        PrefSettingsModel.getInstance().registerWebSettings(elementSettings);
        checkHandlerCreated();
    }

    private void checkHandlerCreated() {
        if (uiHandler == null) {
            uiHandler = new MessageHandler(Looper.getMainLooper());
        }
    }

    public ElementWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // init() runs during construction, so bridges, settings and the UI handler exist before
        // any page loads.
        init();
        destroyed = false;
    }

    public void setOnScrollChangedListener(IKOnScrollChangedListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    /**
     * Custom touch event listener
     */
    public void setOnTouchEventListener(IKOnTouchEventListener touchListener) {
        this.touchListener = touchListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Stored as [y, x]: index 0 holds the vertical coordinate and index 1 the horizontal one.
        // It is recorded even after destroy.
        touchLocation[0] = (int) (event.getY());
        touchLocation[1] = (int) (event.getX());

        // A destroyed view consumes every touch without passing it on.
        if (destroyed) return true;

        // A custom listener that returns true takes the event completely, so click detection and
        // the WebView's own handling are skipped.
        if (touchListener != null && touchListener.onTouch(this, event)) {
            return true;
        }

        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (!getLongClickAndScrollStatus()) {
                if (clickListener != null) {
                    clickListener.onClick(this);
                }
            }
            // The long-click/scroll flag is cleared on every ACTION_UP, so it applies to one
            // gesture only.
            setLongClickAndScrollStatus(false);
        }

        return super.onTouchEvent(event);
    }

    public void setTabCallBack(QuickWebViewCallBack tabCallBack) {
        this.tabCallBack = tabCallBack;
    }

    public void setKWebViewClient(IKWebViewClient client) {
        // Wraps the given client and adds video detection, link-jump routing, page timing,
        // ad-block lookup and address-bar updates on top of it.
        this.setWebViewClient(new WebViewClientAdapter(client) {

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
                // Only on KitKat and later, and never for URLs with the named video host, since
                // the script path below needs evaluateJavascript.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !url.contains("youtube")) {
                    // MIME type is guessed from the URL's extension; for example a path ending in
                    // ".mp4" maps to "video/mp4" through the platform MimeTypeMap.
                    String path = UrlUtils.getExtension(fixBravotubeUrl(url));
                    String videoType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(path);
                    // Opaque URIs such as "data:" or "mailto:" have no query, so the "mime" query
                    // parameter is read only from hierarchical URIs.
                    if (videoType == null && !Uri.parse(url).isOpaque()) {
                        videoType = Uri.parse(url).getQueryParameter("mime");
                    }
                    if (videoType == null) {
                        videoType = getVideoMimeType(url);
                        // With no type from the extension, the query or the host rule, the
                        // resource is ignored.
                        if (videoType == null) return;
                    }
                    // A .swf resource is resolved asynchronously by script, so onLoadResource
                    // stops here when that path is taken.
                    if (tryDownloadSwf(view, url, videoType)) return;
                    if (VideoUtils.isPlayableVideo(url, videoType)) {
                        setDownloadableVideo(url, videoType);
                    }
                }
            }

            private String getVideoMimeType(String url) {
                // Host-specific rule: a URL from that host ending in "__mp4" is treated as
                // "video/mp4", otherwise null.
                return url.contains("spankbang.com") && url.endsWith("__mp4") ? "video/mp4" : null;
            }

            private boolean tryDownloadSwf(final WebView view, final String url, String videoType) {
                // Only non-playable resources with a ".swf" suffix take the script path; the
                // method returns true exactly when the script was scheduled.
                if (!VideoUtils.isPlayableVideo(url, videoType)) {
                    if (url.endsWith(".swf")) {
                        ThreadUtils.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The url is embedded in a single-quoted JS string literal
                                String js = "(function(videoUrl){"
                                        + "var videos=document.getElementsByTagName('video');"
                                        + "var videoType='';"
                                        + "for(var i=0;i<videos.length;i++){"
                                        + "if(videos[i].currentSrc==videoUrl){"
                                        + "var sourceList=videos[i].getElementsByTagName('source');"
                                        + "for(var j=0;j<sourceList.length;j++){"
                                        + "if(sourceList[j].src==videoUrl){"
                                        + "videoType=sourceList[j].type;"
                                        + "break;"
                                        + "}"
                                        + "}"
                                        + "\nbreak;" + "}" + "}" + "\nreturn videoType;" + "})('"
                                        + url.replace("\\", "\\\\").replace("'", "\\'") + "');";
                                // The callback gets a JSON-encoded result, e.g. "\"video/mp4\""
                                // becomes video/mp4 after quotes are stripped, and "\"\"" (no
                                // matching source) becomes empty and is skipped.
                                view.evaluateJavascript(js, new ValueCallback() {
                                    @Override
                                    public void onReceiveValue(Object value) {
                                        onVideoTypeReceived((String) value);
                                    }

                                    public void onVideoTypeReceived(String value) {
                                        String videoType = value.replace("\"", "");
                                        if (!videoType.isEmpty()) {
                                            setDownloadableVideo(url, videoType);
                                        }
                                    }
                                });
                            }
                        });
                        return true;
                    }
                }
                return false;
            }

            private String fixBravotubeUrl(String url) {
                if (url.contains("bravotube.net")) {
                    return url.replace("/?", "?");
                }
                return url;
            }

            // Posts JsEvent code 1 for every navigation, before deciding whether to intercept it.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (getEventBus() != null) {
                    getEventBus().post(new JsEvent(
                            1, view,
                            url, view.getOriginalUrl(), view.getUrl()));
                }
                // When the wrapped client does not handle the URL, a link tap (hit test with an
                // extra) to a valid jump target is taken over: the WebView does not load it and
                // the tab callback gets it through message 202.
                if (!super.shouldOverrideUrlLoading(view, url)) {
                    if (getHitTestResult() != null
                            && getHitTestResult().getExtra() != null
                            && isValidUrlForJump(url)) {
                        // Pending jump messages are dropped first, so only the latest URL reaches
                        // jumpToNextPage.
                        uiHandler.removeMessages(202);
                        uiHandler.obtainMessage(202, url)
                                .sendToTarget();
                    } else {
                        // Returning false lets the WebView load the URL itself.
                        return false;
                    }
                }
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                MainController controller = BrowserActivity.getInstance().getMainController();
                if (controller != null) {
                    AddressBar addressBar = controller.getAddressBar();
                    if (addressBar != null && addressBar.isDownloadVisible()) {
                        addressBar.setAddressBarDownloadLayoutVisibility(View.GONE);
                    }
                }
                // Arms one remote-image collection for this load; onPageFinished consumes it.
                setNeedInjectRemoteImageJs(true);
                pageStartTime = System.currentTimeMillis();
                for (IWebViewEventHandler handler : eventHandlers) {
                    handler.onPageStarted(view, url, favicon);
                }
                if (getEventBus() != null) {
                    getEventBus().post(new UrlHolder(view, url));
                }
                if (getEventBus() != null) {
                    // JsEvent code 2 marks page start; any exception from posting it is swallowed
                    // so the rest of the start handling still runs.
                    try {
                        getEventBus().post(new JsEvent(
                                2, view,
                                url, view.getOriginalUrl(), view.getUrl()));
                    } catch (Exception e) {
                    }
                }
                // Saving empty strings clears the video download info kept from the previous page.
                VideoUtils.saveVideoDownloadInfo(BrowserActivity.getInstance().getMainController().getContext(), "", "");
            }

            @Override
            public void onPageFinished(final WebView view, final String url) {
                currentPageUrl = url;
                // Finishing about:blank is the view's ready signal: it steps forward in history
                // and posts message 201, which ends in tabCallBack.onWebViewReady.
                if (TextUtils.equals(url, "about:blank")) {
                    goForward();
                    uiHandler.removeMessages(201);
                    uiHandler.obtainMessage(201).sendToTarget();
                }
                super.onPageFinished(view, url);
                contentHeight = getContentHeight() * getScale();
                // Unlike onScrollChanged, this takes the max of the previous last value and the
                // current offset rather than a running max.
                maxScrollY = Math.max(lastScrollY, getScrollY());
                lastScrollY = getScrollY();
                maxViewHeight = Math.max(maxViewHeight, getHeight());

                for (IWebViewEventHandler handler : eventHandlers) {
                    handler.onPageFinished(view, url);
                }

                // The injected script rebinds a click listener on every video element each time
                // the DOM changes; remove-then-add keeps one listener per element, and a click
                // sends currentSrc to the DOWNLOADVIDEO bridge.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && url != null && !url.contains("youtube")) {
                    String jsDownloadVideo = "javascript:function onVideoTagClicked(event){"
                            + "\tDOWNLOADVIDEO.download(event.target.currentSrc);"
                            + "}"
                            + "function onDOMSubtreeModifiedListener() {"
                            + "\tvar videos = document.getElementsByTagName('video');"
                            + "\tif(videos){"
                            + "\t\tfor(var i=0;i<videos.length;i++){"
                            + "\t\t\tvar video = videos[i];"
                            + "\t\t\tvideo.removeEventListener ('click', onVideoTagClicked, false);"
                            + "\t\t\tvideo.addEventListener('click', onVideoTagClicked, false);"
                            + "\t\t}"
                            + "\t}"
                            + "\t}"
                            + "document.addEventListener('DOMSubtreeModified', onDOMSubtreeModifiedListener, false);"
                            + "onDOMSubtreeModifiedListener();";
                    // Goes through this class's loadUrl, so it is not an offline page and is also
                    // handed to WebPageProfiler.startPage.
                    loadUrl(jsDownloadVideo);
                }
                FacebookImageHelper.injectClassCleanup(ElementWebView.this, url);
                if (needInjectRemoteImageJs()) {
                    setNeedInjectRemoteImageJs(false);
                    RemoteImageManager.getInstance().collect(ElementWebView.this, url);
                }
                // Ad-block lookup runs only when the finished URL equals the view's current URL,
                // and it is posted so it runs after the current callback returns.
                if(url.equals(ElementWebView.this.getUrl())) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (isAdBlockWhiteDomain(url)) {
                                return;
                            }else if(BrowserActivity.getInstance().getMainController().isPrivateModeEnabled()) {
                                // Creates the worker thread on first use; later pages reuse it.
                                ElementWebView.this.startup();
                                ElementWebView.this.workerHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        String site = null;
                                        String selector = null;
                                        try {
                                            URI uri = new URI(url);
                                            // Reduces the host to its registrable domain with
                                            // Guava, e.g. "m.news.example.co.uk" becomes
                                            // "example.co.uk"; a missing host or a host not under
                                            // a public suffix throws, leaving site null so no
                                            // lookup happens.
                                            site = InternetDomainName.from(uri.getHost()).topPrivateDomain().toString();
                                        } catch(Exception e) {

                                        }
                                        if(site != null) {
                                            // The database query runs on the worker thread; the
                                            // result goes back to the UI thread through
                                            // notifyPageAdBlock.
                                            selector = CustomAdBlockDatabase.getInstance().queryRule(site);
                                            notifyPageAdBlock(view, url, selector);
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
                MainController mainController = BrowserActivity.getInstance().getMainController();
                if (mainController != null) {
                    AddressBar addressBar = mainController.getAddressBar();
                    if (addressBar != null) {
                        addressBar.refreshRemoteImages();
                    }
                    // Reads the view's URL now instead of the finished URL, so redirects are
                    // reflected.
                    checkYoutubeTab(getUrl());
                }
            }

            private void notifyPageAdBlock(final WebView view, final String url, final String selector) {
                ElementWebView.this.uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A non-empty selector is wrapped in brackets as an attribute selector for
                        // hideAd and sent with the custom hide script; with no rule, WebViewUrl
                        // and JsEvent code 3 are posted instead.
                        if(selector != null && selector.length() > 0) {
                            ElementWebView.this.loadUrl("javascript:hideAd('[" + selector + "]');" + AdblockScriptLoader.getInstance().hideCustomAdScript);
                        } else {
                            if (getEventBus() != null) {
                                getEventBus().post(new WebViewUrl(view, url));
                            }
                            if (getEventBus() != null) {
                                getEventBus().post(new JsEvent(
                                        3, view,
                                        url, view.getOriginalUrl(), view.getUrl()));
                            }
                        }
                    }
                });
            }

            private void checkYoutubeTab(String url) {
                if (TextUtils.isEmpty(url) || !url.contains("youtube.com") || uiHandler == null) {
                    return;
                }
                // Waits 200 ms and reads the URL again, since it may change in the meantime; a
                // "watch?v=" page marks the tab as having a video, and any other page on that host
                // clears the tab settings.
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        String url = getUrl();
                        if (TextUtils.isEmpty(url) || !url.contains("youtube.com"))
                            return;
                        MainController mainController = BrowserActivity.getInstance()
                                .getMainController();
                        if (mainController == null)
                            return;
                        AddressBar bar = mainController.getAddressBar();
                        WebTab tab = null;
                        if(bar != null) {
                            // The current tab is looked up only when the address bar exists, so
                            // bar is non-null whenever tab is.
                            tab = mainController.getTabController().getCurrentTab();
                        }
                        if (tab == null) return;
                        if (url.contains("watch?v=")) {
                            bar.setTabSettings(tab, new TabInfo(true, false, url, "video", 0, ""));
                            bar.showDownloadTipsFor(tab, 2);
                            ActionReporter.report(ActionReporter.ACTION_YOUTUBE);
                        } else {
                            bar.setTabSettings(tab, new TabInfo(false, false, "", "", 0, ""));
                            bar.showDownloadTipsFor(tab, 2);
                        }
                    }
                }, 200);
            }
        });
    }

    /**
     * Substring match against the jump whitelist; an empty or null URL never matches.
     */
    private static boolean inJumpWhiteList(String url) {
        boolean result = false;
        if (!TextUtils.isEmpty(url)) {
            for (String e : jumpWhiteList) {
                if (url.contains(e)) {
                    result |= true;
                }
            }
        }
        return result;
    }

    /**
     * Substring match, so a URL matches when any listed domain appears anywhere in it; null gives
     * false.
     */
    private boolean isAdBlockWhiteDomain(String url) {
        boolean result = false;
        if(url != null) {
            for (String e : adBlockWhiteDomains) {
                if(url.contains(e)) {
                    return true;
                }
            }
        }else {
           return result;
        }
        return result;
    }



    /**
     * URLs containing any of these entries, as either the current or the target page, are never
     * taken over as jumps.
     */
    private static final ArrayList<String> jumpWhiteList = new ArrayList<String>() {
        {
            add("yun.baidu.com");
            add("cb.telbenex.com/webpage/welcomefeatures");
        }
    };


    public void setPrivateBrowsingEnabled(boolean enable) {
        if (elementSettings != null) {
            // Stored in the settings wrapper; isPrivateBrowsingEnabled reads the same flag back.
            elementSettings.setIncognito(enable);
        }
    }

    @Override
    public void loadUrl(final String url) {
        if (null != url) {
            // A null URL is ignored completely, with no load and no profiler call.
            boolean isOfflinePage = isOfflinePage(url);
            if (isOfflinePage) {
                loadOfflinePage(url);
            } else {
                super.loadUrl(url);
            }
            if (DebugLog.enabled && !url.startsWith("javascript") && !url.equals("about:blank")) {
                Log.d("WebViewProfiling", "loadUrl " + url);
            }
            // Every non-null URL, including javascript: and about:blank, starts a profiler page
            // entry.
            WebPageProfiler.getInstance().startPage(url, System.currentTimeMillis());
        }
    }

    @Override
    public void loadUrl(String url, Map<String, String> extraHeaders) {
        super.loadUrl(url, extraHeaders);
        WebPageProfiler.getInstance().startPage(url, System.currentTimeMillis());
    }

    /**
     * Pages whose URL contains any of these entries skip the ad-block rule lookup.
     */
    private static String[] adBlockWhiteDomains = {
            "xhamster.com",
    };

    /**
     * A jump is valid only if the target is non-empty, not about:blank, matches the WEB_URL
     * pattern, differs from the current URL, and neither the current nor the target URL is on the
     * jump whitelist.
     */
    private boolean isValidUrlForJump(String url) {
        return !TextUtils.isEmpty(url) &&
                !TextUtils.equals(ABOUT_BLANK, url) &&
                Patterns.WEB_URL.matcher(url).matches() &&
                !TextUtils.equals(getUrl(), url) &&
                !inJumpWhiteList(getUrl()) &&
                !inJumpWhiteList(url);
    }

    @Override
    public boolean isPrivateBrowsingEnabled() {
        return elementSettings != null && elementSettings.isIncognito();
    }

    public void setUrlFrom(int urlFrom) {
        // 0 is stored as 3; any other value is kept as given.
        if (urlFrom == 0) {
            this.urlFrom = 3;
        } else {
            this.urlFrom = urlFrom;
        }
    }

    public WebSettingsWrapper getElementSettings() {
        return elementSettings;
    }

    @Override
    public void onPause() {
        try {
            // tabCallBack must already be set, since the saved state is passed to it; any
            // exception in this block, including one from here, is swallowed and the report is
            // skipped.
            saveStateToTab();
            super.onPause();

            long pageVisitDuration = System.currentTimeMillis() - pageStartTime;

            // Visits shorter than 500 ms are not reported.
            if (pageVisitDuration >= 500) {
                HashMap<String, String> dataMap = new HashMap<String, String>();
                dataMap.put("action", "3");
                dataMap.put("source", "" + urlFrom);
                // Seconds rounded half up, e.g. 2600 ms gives 2.6, which reports 3.
                dataMap.put("browsing_time", "" + new BigDecimal(pageVisitDuration / 1000.0).setScale(0, BigDecimal.ROUND_HALF_UP));
                dataMap.put("site", "4");
                dataMap.put("scrollpixel", "" + new BigDecimal(maxScrollY).setScale(0, BigDecimal.ROUND_HALF_UP));
                // Capped at 100: e.g. maxScrollY 1500, maxViewHeight 500 and contentHeight 4000
                // give 2000*100/4000 = 50; a zero contentHeight gives an infinite ratio, which the
                // cap turns into 100.
                double percent = Math.min((maxScrollY + maxViewHeight) * 100.0 / contentHeight, 100.0);
                dataMap.put("scrollpercentage", "" + new BigDecimal(percent).setScale(0, BigDecimal.ROUND_HALF_UP));
                StatsReporter.reportEvent("armorfly_browsing_proactive", dataMap);
            }


        } catch (Exception e) {

        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Resuming restarts the visit timer, so the time spent in the background is not counted.
        pageStartTime = System.currentTimeMillis();
        resumeTimers();
    }

    @Override
    public boolean canGoBack() {
        // Reports back navigation as possible only when two history steps back exist, not one.
        return super.canGoBackOrForward(-2);
    }

    @Override
    public void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // After destroy the metrics are frozen and neither the superclass nor the listener is told
        // of scroll changes.
        if(!destroyed) {
            contentHeight = getContentHeight() * getScale();
            maxScrollY = Math.max(maxScrollY, getScrollY());
            lastScrollY = getScrollY();
            maxViewHeight = Math.max(maxViewHeight, getHeight());

            super.onScrollChanged(l, t, oldl, oldt);

            if (scrollListener != null) {
                scrollListener.onScrollChanged(this, l, t, oldl, oldt);
            }
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    /**
     * Custom click listener
     */
    public interface IKOnClickListener {
        /**
         * Called from onTouchEvent on ACTION_UP when the gesture was not a long click or scroll.
         */
        void onClick(ElementWebView v);

    }

    /**
     * Custom ontouch listener for user customized actions when ontouch event
     * is notified to the widget.
     */
    public interface IKOnTouchEventListener {
        /**
         * User customized touch event callback, if consume the touch event the return should be true
         */
        public boolean onTouch(ElementWebView v, MotionEvent event);


    }

    @Override
    public void destroy() {
        try {
            Log.d("ElementWebView", "destroy");
            // Set first so touch and scroll handling stop at once, even if a later step throws.
            destroyed = true;
            ReflectionHelper.clearWebViewCallbacks(this);
            this.setWebChromeClient(null);
            // Swaps in a no-op client so late callbacks from the engine do no work against a
            // torn-down view.
            this.setWebViewClient(new WebViewClientAdapter(new NoOpWebViewClient()));
            if (getParent() != null) {
                ((ViewGroup) getParent()).removeView(this);
            }
            // Drops pending 201/202 messages so no tab callback fires after destroy.
            uiHandler.removeCallbacksAndMessages(null);
            if (workerHandler != null) {
                // Quitting the looper ends the worker thread created by startup().
                workerHandler.getLooper().quit();
            }
            super.destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void finalize() throws Throwable {
        // Undoes the registration made in init, then runs destroy on the UI thread, since finalize
        // runs on the finalizer thread.
        PrefSettingsModel.getInstance().unregisterWebSettings(elementSettings);
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                destroy();
            }
        });
        super.finalize();
    }

    public void loadBlank() {
        // Goes through this class's loadUrl, and finishing this page triggers the ready signal in
        // onPageFinished.
        loadUrl(ABOUT_BLANK);
    }

    public void setIKOnClickListener(IKOnClickListener clickListener) {
        this.clickListener = clickListener;

    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void onBlankCalled() {
        // tabCallBack must be set before the blank page finishes loading.
        tabCallBack.onWebViewReady(this);
    }

    public void jumpToNextPage(String url) {
        // Hands the intercepted URL and this view's index to the tab callback, which decides how
        // to open it.
        tabCallBack.onNavigationEvent(url, index);
    }

    private class MessageHandler extends Handler {

        public MessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 201:
                    onBlankCalled();
                    break;
                case 202:
                    String url = (String) msg.obj;
                    jumpToNextPage(url);
                    break;
            }
        }
    }

    private void saveStateToTab() {
        // saveState and the callback must run on the UI thread; the assertion checks that.
        AssureUtils.assureTrue(ThreadUtils.runningOnUiThread());
        Bundle bundle = new Bundle();
        saveState(bundle);
        tabCallBack.onExtraEvent(index, bundle);
    }

    private List<IWebViewEventHandler> eventHandlers = new ArrayList<IWebViewEventHandler>();

    public void registerEventHandler(IWebViewEventHandler handler) {
        // Duplicates are ignored, so a handler is called once per event however often it is
        // registered.
        if (!eventHandlers.contains(handler)) {
            eventHandlers.add(handler);
        }
    }

    public void unregisterEventHandler(IWebViewEventHandler handler) {
        eventHandlers.remove(handler);
    }

    private int[] touchLocation = new int[]{0, 0};

    public void resetTouchLocation() {
        touchLocation[0] = 0;
        touchLocation[1] = 0;
    }

    public int[] getTouchLocation() {
        return touchLocation;
    }

    private static final String ABOUT_BLANK = "about:blank";

    private EventBus getEventBus() {
        // Called through the main controller each time, never cached; callers check for null.
        return BrowserActivity.getInstance().getMainController().getEventBus();
    }

    private boolean isOfflinePage(String url) {
        return !TextUtils.isEmpty(url)
                && (url.startsWith("file://") || url.startsWith("/storage"))
                && url.endsWith(".mht");
    }

    private void loadOfflinePage(String url) {
        if (!TextUtils.isEmpty(url)) {
            // Before KitKat the MHTML file is read into memory and loaded as web archive data.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                try {
                    String mhtmlFilePath = null;
                    int index = url.indexOf("/storage");
                    if (index > -1) {
                        mhtmlFilePath = url.substring(index, url.length());
                    } else {
                        mhtmlFilePath = url;
                    }
                    String mhtStr = getStringFromFile(mhtmlFilePath);
                    super.loadDataWithBaseURL(null, mhtStr,
                            "application/x-webarchive-xml", "UTF-8", null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                url = url.startsWith("/storage") ? "file://" + url : url;
                super.loadUrl(url);
            }
        }
    }

    private void setDownloadableVideo(final String url, final String videoType) {
        Context to = BrowserActivity.getInstance().getMainController().getContext();
        // Continues only when saveVideoDownloadInfo returns true; the page URL is captured now so
        // a later navigation can be detected.
        if (VideoUtils.saveVideoDownloadInfo(to, url, getUrl())) {
            // The cookie is passed along so the MIME-type request carries the page session.
            String cookie = BrowserEngine.getInstance().getCoreEnv().getCookieManager().getCookie(url);
            final String pageUrl = getUrl();
            new FetchUrlMimeType(url, cookie, "", new FetchUrlMimeType.Callback() {
                @Override
                public void onMimeTypeFetched(final String originalUrl, final String fileName, String contentType, long contentLength) {
                    // Only responses larger than 10000 bytes count as downloadable, so small or
                    // unknown-length responses never show the tip.
                    if(contentLength > 10000) {
                        checkDownload(url, fileName, contentLength, contentType, pageUrl);
                    }

                }
            }).start();
        }
    }
    void checkDownload(final String downloadUrl, final String fileName, final long contentLength, final String mimeType, final String pageUrl) {
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MainController mainController = BrowserActivity.getInstance().getMainController();
                if(mainController != null) {
                    WebTab tab = mainController.getTabController().getCurrentTab();
                    AddressBar bar = mainController.getAddressBar();
                    // The tip is dropped when there is no tab or bar, or when the controller's
                    // current WebView no longer shows the page that found the video.
                    if(tab == null || bar == null || !(pageUrl !=null && pageUrl.equals(getCurrentUrl()))) {
                        return;
                    }
                    bar.setTabSettings(tab, new TabInfo(true, true, downloadUrl,
                            fileName, contentLength , mimeType));
                    bar.showDownloadTipsFor(tab, 1);
                    ActionReporter.report(ActionReporter.ACTION_DOWNLOAD);
                }
            }
        });

    }

    /**
     * Reads the controller's current WebView, which may be a different view than this one; returns
     * "" when there is no controller or view.
     */
    private String getCurrentUrl() {
        MainController mMainController = BrowserActivity.getInstance().getMainController();
        if (mMainController != null) {
            WebView view = mMainController.getWebView();
            return view != null ? view.getUrl() : "";
        }
        return "";
    }

    private String getStringFromFile(String filePath) throws IOException {
        File fl = new File(filePath);
        FileInputStream fin = new FileInputStream(fl);
        try {
            return convertStreamToString(fin);
        } finally {
            //Make sure you close all streams.
            fin.close();
        }
    }

    public String convertStreamToString(InputStream is) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null) {
            // Lines are rejoined with "\n", so CRLF endings become LF and a final newline is
            // always added.
            sb.append(line).append("\n");
        }
        reader.close();
        return sb.toString();
    }


    protected void startup() {
        // Creates the worker thread only once; later calls just make sure the UI handler exists.
        if (workerHandler == null) {
            HandlerThread workerThread = new HandlerThread("thread_ElementWebView");
            workerThread.start();
            workerHandler = new Handler(workerThread.getLooper());
        }
        checkHandlerCreated();
    }

    @Override
    public void addJavascriptInterface(Object object, String name) {
        super.addJavascriptInterface(object, name);
    }

    public boolean needInjectRemoteImageJs() {
        return this.needInjectRemoteImageJs;
    }

    public void setNeedInjectRemoteImageJs(boolean needInjectRemoteImageJs) {
        this.needInjectRemoteImageJs = needInjectRemoteImageJs;
    }
}
