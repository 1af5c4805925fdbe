/*
 * Lazily loads JavaScript assets for prefetch, password autofill and Flash playback and injects
 * them into a tab's current web view, while tracking whether the network is usable for prefetch.
 * Script text is cached in SoftReferences, so the garbage collector may drop it and the next
 * injectScript reloads it from assets. The Flash script is patched with device-dependent values
 * when it is loaded. Network tracking runs only on high-memory devices in online mode, where the
 * helper registers itself as a network listener and refreshes its state on every change.
 */
package com.drarivik.browser;

import android.net.NetworkInfo;
import android.util.Log;

import com.armorfly.premium.R;
import com.drarivik.browser.env.AppEnvUtils;
import com.drarivik.browser.http.NetworkStateObserver;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.browser.screen.BrowserActivity;
import com.drarivik.browser.utils.DeviceTypeChecker;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;

/**
 * Injection helper for prefetch
 */
public class PrefetchInjectionHelper implements NetworkStateObserver.NetworkStateListener {
    private static PrefetchInjectionHelper instance = null;
    /**
     * Script selectors shared by loadScript and injectScript; PrefetchJsBridge passes SCRIPT_FLASH
     * and SCRIPT_PREFETCH.
     */
    protected static final int SCRIPT_PREFETCH = 1;
    protected static final int SCRIPT_AUTOFILL = 2;
    protected static final int SCRIPT_FLASH = 3;

    private PrefSettingsModel config = null;
    private boolean online = false;
    private boolean prefetchEnabled = false;
    private SoftReference<String> prefetchJs = new SoftReference<String>(null);
    private SoftReference<String> autofillJs = new SoftReference<String>(null);
    private SoftReference<String> flashJs = new SoftReference<String>(null);

    /**
     * Download URL last substituted into the cached Flash script, compared with the configured one
     * to decide whether the script must be rebuilt.
     */
    protected String flashDownloadUrl = "";

    private PrefetchInjectionHelper() {
        config = PrefSettingsModel.getInstance();
        prefetchEnabled = AppEnvUtils.isHighMemoryDevice();
        updateNetworkState();
    }

    public final static PrefetchInjectionHelper getInstance() {
        if (instance == null) {
            instance = new PrefetchInjectionHelper();
        }
        return instance;
    }

    /**
     * Returns early when the selected script is already cached and non-empty, so assets are read
     * only on first use or after the soft reference has been cleared.
     */
    private void loadScript(WebTab tab, int scriptType) {
        String filename = null;
        switch (scriptType) {
        case SCRIPT_PREFETCH:
            if (prefetchJs.get() == null || prefetchJs.get().length() == 0) {
                filename = "javascript/prefetch.js";
            } else {
                return;
            }
            break;
        case SCRIPT_FLASH:
            // Besides an empty cache, the Flash script is reloaded before KitKat when the
            // configured download URL differs from the cached one and at least one of them is
            // non-empty. Example: cached "" and configured "" keeps the cache; cached "" with a
            // configured URL forces a reload.
            if (flashJs.get() == null || flashJs.get().length() == 0
                    || ((!DeviceTypeChecker.isKitKatOrLater()
                            && !flashDownloadUrl.equals(config.getFlashPlayDownloadUrl()))
                     && (flashDownloadUrl.length() != 0
                            || config.getFlashPlayDownloadUrl().length() != 0))) {
                filename = "javascript/flashplay.js";
            } else {
                return;
            }
            break;
        case SCRIPT_AUTOFILL:
            if (autofillJs.get() == null || autofillJs.get().length() == 0) {
                filename = "javascript/autofillpassword.js";
            } else {
                return;
            }
            break;
        default:
            return;
        }
        InputStream in = null;
        try {
            in = tab.getCurrentWebView().getResources().getAssets().open(filename);
            // The whole asset is sized from available() and read in one call, and the bytes become
            // a String in the platform default charset.
            int len = in.available();
            byte[] bytes = new byte[len];
            in.read(bytes);

            switch (scriptType) {
            case SCRIPT_PREFETCH:
                prefetchJs = new SoftReference<String>(new String(bytes));
                break;
            case SCRIPT_AUTOFILL:
                autofillJs = new SoftReference<String>(new String(bytes));
                break;
            case SCRIPT_FLASH:
                String text = new String(bytes);
                String webkit = "true";
                // On KitKat or later only ###WEBKIT### is replaced, with "false". Earlier systems
                // get "true", plus the prompt text and, when one is configured, the download URL.
                if (DeviceTypeChecker.isKitKatOrLater()) {
                    webkit = "false";
                } else {
                    text = text.replace("###PROMPTDOWNLOAD###",
                            BrowserActivity.getInstance().getString(
                                    R.string.flashplay_plugindownload_prompt));
                    String downloadUrl = config.getFlashPlayDownloadUrl();
                    if (downloadUrl != null && !downloadUrl.equals("")) {
                        text = text.replace("###FLASHDOWNLOADURL###", downloadUrl);
                        flashDownloadUrl = downloadUrl;
                    }
                }
                flashJs = new SoftReference<String>(text.replace("###WEBKIT###", webkit));
                break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * online is true only while prefetch is enabled, online mode is on and the network is
     * available; otherwise the helper unregisters itself and stops receiving changes.
     */
    private void updateNetworkState() {
        if (!prefetchEnabled || !config.isOnlineMode()) {
            NetworkStateObserver.removeListener(this);
            online = false;
            return;
        }

        NetworkStateObserver.addListener(this);
        online = NetworkStateObserver.isNetworkAvailable(BrowserActivity.getInstance()
                .getBaseContext());
    }

    @Override
    public void onNetworkChanged(final NetworkInfo info) {
        updateNetworkState();
    }

    /**
     * Does nothing without a current web view. Cached or freshly loaded script text is passed to
     * the web view's loadUrl; if the asset read failed and nothing was cached, js is null and
     * nothing is loaded.
     */
    public void injectScript(WebTab tab, int scriptType) {
        if (tab.getCurrentWebView() == null) {
            return;
        }
        loadScript(tab, scriptType);
        String js = null;
        switch (scriptType) {
        case SCRIPT_PREFETCH:
            js = prefetchJs.get();
            break;
        case SCRIPT_AUTOFILL:
            js = autofillJs.get();
            break;
        case SCRIPT_FLASH:
            js = flashJs.get();
            break;
        default:
            Log.e("KPrefetchInjectionHelper", "undown type(" + scriptType + ")");
            return;
        }
        if (js != null) {
            tab.getCurrentWebView().loadUrl(js);
        }
    }

    /**
     * Online mode is rechecked here because the online flag is refreshed only in the constructor
     * and on network changes.
     */
    public boolean isNetworkReady() {
        return (online && config.isOnlineMode());
    }

    public boolean isPrefetchSupported() {
        return config.isFlashPlaySupportEnabled();
    }
}
