/*
 * Exercises the prefetch feature on a Wi-Fi connection. The first test opens a page and checks
 * that the injection bridge is registered and the ready script is injected. It then calls the
 * bridge as the page would, checks the player and prefetch scripts that follow, and sends a video
 * to a registered player app. The second test sets preloading on with plenty of reported memory,
 * starts the browser, and reads the hidden prefetch page's HTML through the loader's singleton.
 * Both prefetch singletons and the app's statics are reset after each test.
 */
package com.drarivik.browser;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.webkit.WebView;

import com.drarivik.browser.core.glue.KWebView;
import com.drarivik.browser.model.impl.PrefSettingsModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Prefetch: the page's bridge object that the ready script calls, the player and prefetch scripts
 * it injects, and the hidden page of prefetch links loaded at start when preloading is on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp", shadows = ShadowEngineWebView.class)
public class PrefetchTest {

    @Before
    public void onWifi() {
        Context context = RuntimeEnvironment.getApplication();
        // Every test starts with an active Wi-Fi connection reported by the connectivity shadow.
        RunningBrowser.connect(ConnectivityManager.TYPE_WIFI);
    }

    @After
    public void endProcess() {
        // Both prefetch classes keep a static instance that would otherwise survive into the next
        // test, since Robolectric keeps statics.
        ReflectionHelpers.setStaticField(PrefetchInjectionHelper.class, "instance", null);
        ReflectionHelpers.setStaticField(PrefetchPageLoader.class, "instance", null);
        RunningBrowser.endProcess();
    }

    @Test
    public void readyPageGetsThePlayerAndPrefetchScriptsAndPlaysFlashVideo() {
        RunningBrowser browser = RunningBrowser.start();
        // Online mode is switched on before the page opens.
        PrefSettingsModel.getInstance().setOnlineMode(true);
        browser.open("http://www.example.com/video.html", "Video");

        WebView view = browser.webView();
        // The shadow's record of scripts run in the view, which ShadowEngineWebView.last searches
        // by substring.
        List<String> scripts = ((ShadowEngineWebView) Shadow.extract(view)).getScripts();
        assertNotNull("the ready script is injected", ShadowEngineWebView.last(scripts, "__injectionJavaScriptObject___.captureReady()"));
        // The object the browser registered under this name with addJavascriptInterface, which is
        // how page scripts reach Java.
        Object bridge = shadowOf(view).getJavascriptInterface("__injectionJavaScriptObject___");
        assertTrue(bridge instanceof PrefetchJsBridge);

        // The ready script calls the page's bridge object once the DOM is ready.
        ((PrefetchJsBridge) bridge).captureReady();
        browser.frames();
        String player = ShadowEngineWebView.last(scripts, "flvPlay(");
        assertNotNull("the flash player script is injected", player);
        assertTrue(player.startsWith("javascript:"));
        assertTrue("no plugin prompt after KitKat", player.contains("var webkit=false;"));
        String prefetch = ShadowEngineWebView.last(scripts, "link.rel='prefetch'");
        assertNotNull("the prefetch script is injected", prefetch);
        assertTrue(prefetch.startsWith("javascript:"));

        // The player script's button: the video goes to a player app.
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        try {
            filter.addDataType("video/x-flv");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        ComponentName playerApp = new ComponentName("com.example.player", "com.example.player.Play");
        // Registering an activity with that filter gives the package manager an app to resolve the
        // video intent to.
        shadowOf(browser.activity.getPackageManager()).addActivityIfNotPresent(playerApp);
        shadowOf(browser.activity.getPackageManager()).addIntentFilterForActivity(playerApp, filter);
        ((PrefetchJsBridge) bridge).flvPlay("http://v.example.com/clip.flv", "");
        Intent started = shadowOf(browser.activity).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("http://v.example.com/clip.flv"), started.getData());
        assertEquals("video/x-flv", started.getType());
    }

    @Test
    public void preloadAtStartLoadsAHiddenPageOfPrefetchLinks() {
        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // Reports 1 GiB available of 2 GiB total before start.
        memory.availMem = 1024L * 1024 * 1024;
        memory.totalMem = 2048L * 1024 * 1024;
        shadowOf(am).setMemoryInfo(memory);
        // Preloading has to be saved as on before start, since the hidden page is loaded during
        // start.
        PrefSettingsModel.getInstance().savePreloadWebsites(true);

        RunningBrowser browser = RunningBrowser.start();
        // The loader's work finishes in real time on background threads, so the test waits before
        // reading its state.
        browser.settle();

        // The loader is reached through its private static singleton and its private webView
        // field, since it has no accessor for them.
        PrefetchPageLoader loader = ReflectionHelpers.getStaticField(PrefetchPageLoader.class, "instance");
        assertNotNull("preload started", loader);
        KWebView hidden = ReflectionHelpers.getField(loader, "webView");
        assertNotNull("the hidden page is made", hidden);
        // The hidden page's HTML is the data last loaded into its WebView, and it must carry
        // prefetch link tags.
        String html = shadowOf(hidden.getWebView()).getLastLoadData().data;
        assertTrue(html, html.contains("<link rel=\"prefetch\" href=\"http://www.google.com\">"));
    }
}
