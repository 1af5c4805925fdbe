/*
 * Decides whether resource requests in the private browser should be blocked, counts the blocked
 * requests for each page, and once the page finishes it shows a banner with the count and injects
 * CSS that hides the matching page elements. Filters load lazily through LoadAdFilterTask the
 * first time shouldBlock or getSelectors runs, and loadingStatus tracks that load. setCurrentUrl
 * must run on each navigation: it resets the count, the pending list and the blockingActive flag.
 * shouldBlock posts a Token and records each blocked URL as pending. The bus event handlers then
 * raise the count, drop finished URLs and report when the pending list drains or the main page URL
 * finishes.
 */
package ks.cm.antivirus.privatebrowsing.adblock2;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;
import android.widget.Toast;

import com.drarivik.browser.KApplication;
import com.drarivik.browser.MainController;
import com.drarivik.browser.event.AdBlockerRelay;
import com.drarivik.browser.event.WebViewUrl;
import com.drarivik.debug.DebugLog;

import de.greenrobot.event.EventBus;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import ks.cm.antivirus.privatebrowsing.adblocker.AdBlockUtils;
import ks.cm.antivirus.privatebrowsing.adblocker.AdBlockUtils.RuleType;
import ks.cm.antivirus.privatebrowsing.adblocker.task.LoadAdFilterTask;
import ks.cm.antivirus.privatebrowsing.event.AdBlockerEvent;
import ks.cm.antivirus.privatebrowsing.event.Token;

public class PBAdBlocker {
    private static final String TAG = PBAdBlocker.class.getSimpleName();

    private final MainController mainController;
    private final EventBus eventBus;
    /**
     * Registered with the event bus in place of this object and built with a reference to it.
     */
    private AdBlockerRelay listener;
    private Thread loadThread;

    /**
     * Holds one of the LoadingStatus values and starts at NONE. It is read outside the object lock
     * by isFiltersLoaded and written from the load callbacks, so it is atomic.
     */
    private final AtomicInteger loadingStatus = new AtomicInteger(0);

    /**
     * URLs that shouldBlock matched on the current page and that have not yet come back in a
     * WebViewUrl event. Every change is made while holding the list's own lock.
     */
    private final ArrayList<String> pendingUrls = new ArrayList<String>();

    /**
     * A byte, so every increment is capped at 127 to keep the value positive.
     */
    private byte hitCount = 0; // how many hits detected so far
    /**
     * Starts empty rather than null, because shouldBlock calls contains on it and uses it as the
     * fallback referrer.
     */
    private String currentUrl = "";
    /**
     * While true, Token events raise hitCount. It is cleared after a report, so later tokens are
     * not counted until the next setCurrentUrl.
     */
    private boolean blockingActive = false;

    /**
     * Pages on these hosts skip matching entirely in shouldBlock.
     */
    private final ArrayList<String> whitelistedHosts = new ArrayList<String>();

    private final String separator = ",";
    private final String hostFileName = "AD_BLOCK_HOST.txt";
    private final String[] blockedHosts = { "www.xnxx.com", "xnxx.com", "www.xvideos.com",
            "www.pornhub.com", "pornhub.com" };

    public PBAdBlocker(MainController mainController) {
        this.mainController = mainController;
        this.eventBus = mainController.getEventBus();
        listener = new AdBlockerRelay(this);
        this.eventBus.register(listener);
    }

    /**
     * SOURCE retention keeps the annotation only for static checks of int arguments; nothing of it
     * exists at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface LoadingStatus {
        int NONE = 0;
        int LOADING = 1;
        int SUCCESS = 2;
        int ERROR = 3;
    }

    private void setLoadingStatus(@LoadingStatus int newStatus) {
        this.loadingStatus.set(newStatus);
    }

    /**
     * Injects a javascript: URL that appends a style element to the page. For selectors ["#ad",
     * ".banner"] the rule becomes "#ad,.banner, .adblock { display: none !important }". A null or
     * empty list does nothing, and hostName must be non-null because contains is called on it.
     */
    public static void removeSelectors(String hostName, WebView view, List<String> selectors) {
        if (selectors == null || selectors.isEmpty()) {
            return;
        }
        String selectorString = TextUtils.join(",", selectors);
        String jsString = "javascript:";
        jsString += "(function(){\n";
        jsString += "var style = document.createElement('style');\n";
        jsString += "style.type = 'text/css';\n";
        jsString += "style.innerHTML = '";
        jsString += selectorString;
        jsString += ", .adblock { display: none !important }';\n";

        // On hosts whose name contains this substring, two fixed page nodes get class "adblock" so
        // that the same injected rule hides them too.
        if (hostName.contains("xnxx")) {
            jsString += "document.getElementById('content-thumbs').childNodes[5].setAttribute(\"class\", \"adblock\");\n";
            jsString += "document.getElementById('footer').childNodes[1].setAttribute(\"class\", \"adblock\");\n";
        }

        jsString += "document.getElementsByTagName('head')[0].appendChild(style);";
        jsString += "}());\n";
        view.loadUrl(jsString);

        if (DebugLog.enabled) {
            DebugLog.log(TAG, "Remove selectors: " + selectorString);
        }
    }

    /**
     * Starts a filter load if none has finished, but does not wait for it: the selector list comes
     * straight from the browsing manager. An empty or null host yields null.
     */
    public List<String> getSelectors(String hostName, String currentUrl) {
        if (!isFiltersLoaded()) {
            loadFilters(false);
        }
        if (!TextUtils.isEmpty(hostName)) {
            return mainController.getPrivateBrowsingManager().getRefererChain(hostName, currentUrl);
        }
        return null;
    }

    public void setCurrentUrl(String currentUrl) {
        this.currentUrl = currentUrl;
        DebugLog.log(TAG, "adblock for host:" + Uri.parse(this.currentUrl).getHost());

        // Hides any banner left over from the previous page before counting starts again.
        if (mainController != null && mainController.getAdBlockController() != null) {
            mainController.getAdBlockController().slideBanner(false);

        }

        blockingActive = true;
        synchronized (pendingUrls) {
            pendingUrls.clear();
        }
        hitCount = 0;
    }

    /**
     * The posted event reaches onEventMainThread(AdBlockerEvent), which adds hitCount to the
     * running total.
     */
    public void postHitEvent(String url, int hitCount) {
        eventBus.post(new AdBlockerEvent(url, hitCount));
    }

    /**
     * Synchronized, so only one caller can pass the checks and start a load. It returns early
     * while a load is running, and also when filters are loaded and reload is false. ERROR counts
     * as loaded, so a failed load is retried only when reload is true.
     */
    public synchronized void loadFilters(boolean reload) {

        if (getLoadingStatus() == LoadingStatus.LOADING) {
            if (DebugLog.enabled) {
                DebugLog.log(TAG, "loadFilters: already loading");
            }
            return;
        }

        boolean loaded = isFiltersLoaded();
        if (loaded) {
            if (!reload) {
                if (DebugLog.enabled) {
                    DebugLog.log(TAG, "loadFilters: already loaded");
                }
                return;
            }
            if (DebugLog.enabled) {
                DebugLog.log(TAG, "loadFilters: reload");
            }
        }

        setLoadingStatus(LoadingStatus.LOADING);
        LoadAdFilterTask.getInstance().load(
                new LoadAdFilterTask.LoadCallback() {
                    @Override
                    public void onFilterLoadFailed(RuleType ruleType, Exception error) {
                        loadThread = null;
                        // A cancelled load goes back to NONE, so the next call retries it. Any
                        // other failure becomes ERROR, which isFiltersLoaded treats as finished.
                        if (InterruptedException.class.isInstance(error)) {
                            setLoadingStatus(LoadingStatus.NONE);
                            if (DebugLog.enabled) {
                                Toast.makeText(
                                        KApplication.getInstance().getApplicationContext(),
                                        "[DEBUG] Filter load canceled", Toast.LENGTH_LONG).show();
                            }
                        } else {
                            setLoadingStatus(LoadingStatus.ERROR);
                            if (DebugLog.enabled) {
                                Toast.makeText(
                                        KApplication.getInstance().getApplicationContext(),
                                        "[DEBUG] Filter load error", Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    @Override
                    public void onFilterLoaded(RuleType ruleType) {
                        loadThread = null;
                        setLoadingStatus(LoadingStatus.SUCCESS);
                        if (DebugLog.enabled) {
                            Toast.makeText(
                                    KApplication.getInstance().getApplicationContext(),
                                    "[DEBUG] Filter load finished", Toast.LENGTH_LONG).show();
                        }

                        // Debug builds open test pages, but only when the finished rule type is
                        // the one currently active.
                        if (DebugLog.enabled) {
                            if (AdBlockUtils.getRuleType() == ruleType && mainController != null) {
                                mainController.loadTestingWebs();
                            }
                        }
                    }
                });
    }

    /**
     * True for both SUCCESS and ERROR, meaning a load has ended one way or the other, not that
     * filters are available.
     */
    public boolean isFiltersLoaded() {
        return this.loadingStatus.get() == LoadingStatus.SUCCESS
                || this.loadingStatus.get() == LoadingStatus.ERROR;
    }

    /**
     * Returns false for an empty URL, for a current page whose URL contains the marker below, and
     * for a whitelisted current host. Otherwise it asks the browsing manager, and each match posts
     * a Token and adds the URL to pendingUrls.
     */
    public boolean shouldBlock(String url, String contentType, String referer, String userAgent) {
        if (!isFiltersLoaded()) {
            loadFilters(false);
        }
        boolean match = false;

        if (!TextUtils.isEmpty(url)) {
            if (currentUrl.contains("hspart=cheetah")) {
                if (DebugLog.enabled) {
                    DebugLog.log(TAG, "Ignore current page matching, url= " + currentUrl);
                }
                return match;
            }

            Uri uri = null;
            if (!TextUtils.isEmpty(currentUrl)) {
                uri = Uri.parse(currentUrl);
            }
            if (uri != null && whitelistedHosts.contains(uri.getHost())) {
                if (DebugLog.enabled) {
                    DebugLog.log(TAG, "Ignore current page matching, url= " + currentUrl);
                }
                return match;
            }

            // When the request carries no referer, the current page URL stands in for it.
            String referrer = referer == null ? currentUrl : referer;
            match = mainController.getPrivateBrowsingManager().shouldBlock(url, contentType, referrer,
                    userAgent);

            if (match) {
                eventBus.post(new Token(url));
                synchronized (pendingUrls) {
                    pendingUrls.add(url);
                }
            }
        }
        return match;
    }

    @LoadingStatus
    public int getLoadingStatus() {
        return loadingStatus.get();
    }

    public boolean isAdBlockHost(String host) {
        return true;
    }

    /**
     * Handles a finished URL. It removes the URL from the pending list, reports the count once
     * nothing else is pending or the main page itself finished, and then injects the hiding CSS
     * for the host.
     */
    public void onEventMainThread(WebViewUrl e) {
        String url = e.getUrl();
        String host = Uri.parse(url).getHost();

        synchronized (pendingUrls) {
            pendingUrls.remove(url);
        }

        if (isAdBlockHost(host) && host != null && mainController.isPrivateModeEnabled()) {

            // Example: blocked requests a and b are pending and hitCount is 2. The event for a
            // leaves [b], and a is not the page URL, so nothing is reported. The event for b
            // empties the list, so 2 is reported and the count resets.
            if ((hitCount > 0) && (pendingUrls.isEmpty() || url.equals(currentUrl))) {
                // raise warning after finishing of loading the page
                if (mainController != null && mainController.getAdBlockController() != null) {

                    String currentHost = "";
                    if (currentUrl != null) {
                        currentHost = Uri.parse(currentUrl).getHost();
                    }
                    mainController.getAdBlockController().onAdBlocked(hitCount, currentHost,
                            currentUrl);

                    mainController.getAdBlockController().slideBanner(true);
                }
                blockingActive = false;
                hitCount = 0;

            }
            // Any exception from the selector lookup or the injection is caught, so a failure here
            // never escapes the bus handler.
            try {
                List<String> list = getSelectors(host, currentUrl);

                removeSelectors(host, e.getWebView(), list);
            } catch (Exception ex) {
                if (DebugLog.enabled) {
                    DebugLog.log(TAG, "Get selector for domain fail, exception= " + ex);
                }
            }

        }
    }

    public void onEventMainThread(Token o) {
        // Counts only while blockingActive is set, which stops a page that has already been
        // reported from counting again.
        if (hitCount < 127 && blockingActive) {
            hitCount++;
        }
    }

    public void onEventMainThread(AdBlockerEvent e) {
        // Adds the event's count and clamps it, so 120 plus 10 gives 127, which still fits in the
        // byte.
        hitCount = (byte) Math.min(127, hitCount + e.getHitCount());

        if (hitCount > 0 && e.getUrl().equals(currentUrl)) {
            // raise warning
            if (mainController != null && mainController.getAdBlockController() != null) {

                String currentHost = null;
                try {
                    if (currentUrl != null) {
                        URI uri = new URI(currentUrl);
                        // Reduces the host to its registrable domain using Guava, so
                        // "m.news.example.co.uk" becomes "example.co.uk". A parse failure, or a
                        // host with no public suffix, throws and leaves currentHost null.
                        currentHost = com.google.common.net.InternetDomainName.from(uri.getHost()).topPrivateDomain()
                                .toString();
                    } else {
                        currentHost = "";
                    }
                } catch (URISyntaxException | RuntimeException exception) {
                    currentHost = null;
                }
                // When the host could not be resolved, no banner is shown, but the count is still
                // reset below.
                if (currentHost != null) {
                    mainController.getAdBlockController().onAdBlocked(hitCount,
                            currentHost, currentUrl);
                    mainController.getAdBlockController().slideBanner(true);
                }

            }
            blockingActive = false;
            hitCount = 0;

        }
    }

}
