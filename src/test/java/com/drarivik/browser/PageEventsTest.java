/*
 * Drives the running browser's engine callbacks by hand and checks the browser's response, because
 * Robolectric's WebView loads nothing. Each test opens a page through RunningBrowser, fetches the
 * platform clients the browser set on that page's WebView, and calls them with stub requests,
 * errors, SSL handlers and window-transport messages. After each call, frames() lets posted work
 * run, and the test reads the outcome from the WebView shadow, the tab controller, the shown
 * dialog or the activity's started intents. The custom Activity shadow makes an app launched from
 * a link visible among those started intents.
 */
package com.drarivik.browser;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.armorfly.premium.R;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.safe.SafeService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What a loaded page's events from the engine do in the running browser (BrowserWebViewClient
 * behind the engine's WebViewClient and WebChromeClient): a failed load shows the error page, a
 * certificate error shows the warning and the user's choice, a window the page opens becomes a
 * tab, and a link to another app's scheme starts that app. The HTTP sign-in dialog is
 * HttpAuthenticationDialogTest's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp", shadows = {ShadowEngineWebView.class, PageEventsTest.ShadowLaunchingActivity.class})
public class PageEventsTest {

    /**
     * The system's side of Activity.startActivityIfNeeded, which Robolectric answers without a
     * record: an app took the intent, and it is kept with the activity's started intents.
     */
    @Implements(Activity.class)
    public static class ShadowLaunchingActivity extends ShadowActivity {
        /**
         * The Activity instance this shadow stands behind, injected by Robolectric, so the
         * override below can go through the real startActivity path.
         */
        @RealObject
        private Activity realActivity;

        /**
         * Passing the intent to startActivity lets ShadowActivity record it, so
         * getNextStartedActivity returns it; returning true tells the caller an app accepted it.
         */
        @Implementation
        protected boolean startActivityIfNeeded(Intent intent, int requestCode, Bundle options) {
            realActivity.startActivity(intent, options);
            return true;
        }
    }

    private static final String PAGE = "http://www.example.com/page.html";

    @After
    public void endProcess() {
        // Robolectric keeps static singletons across tests, so they are cleared after each test so
        // one test's preferences do not carry into the next.
        RunningBrowser.endProcess();
    }

    /** The platform client that the browser set on the engine's WebView. */
    private static WebViewClient engineClient(WebView view) {
        // Returns the client the browser installed with setWebViewClient; tests call it directly
        // in place of the engine.
        return shadowOf(view).getWebViewClient();
    }

    @Test
    public void aFailedLoadShowsTheErrorPageUnderTheFailingAddressButALateFailureKeepsThePage() {
        RunningBrowser browser = RunningBrowser.start();
        browser.open(PAGE, "Page");
        WebView view = browser.webView();
        // The shadow named in @Config, which lets the test set the load progress the view reports
        // when the error arrives.
        ShadowEngineWebView engine = (ShadowEngineWebView) Shadow.extract(view);

        // The page had mostly loaded (60%) when its connection failed: what came stays.
        String late = "http://www.example.com/late.html";
        // The two failures differ only in progress (60 here, 10 below) and address, so that
        // progress alone decides whether the error page replaces what loaded.
        engine.setProgress(60);
        engineClient(view).onPageStarted(view, late, null);
        engineClient(view).onReceivedError(view, mainFrame(late), hostLookupError());
        // Runs the main looper so anything the client posted has happened before the assertion.
        browser.frames();
        // Null means the client loaded no error page over the partly loaded content.
        assertNull(shadowOf(view).getLastLoadDataWithBaseURL());

        String failing = "http://unreachable.example/";
        engine.setProgress(10);
        engineClient(view).onPageStarted(view, failing, null);
        engineClient(view).onReceivedError(view, mainFrame(failing), hostLookupError());
        browser.frames();
        // The error page is loaded as data; base and history URL both being the failing address
        // keeps that address in the address bar and in back history.
        ShadowWebView.LoadDataWithBaseURL shown = shadowOf(view).getLastLoadDataWithBaseURL();
        assertNotNull(shown);
        assertEquals(failing, shown.baseUrl);
        assertEquals(failing, shown.historyUrl);
        assertEquals("text/html", shown.mimeType);
        assertTrue(shown.data.contains("Web page not available"));
    }

    // A stub request in which only the URL varies; it always reports the main frame, is never a
    // redirect or gesture, and uses GET with no headers.
    private static WebResourceRequest mainFrame(final String url) {
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return true;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return false;
            }

            public String getMethod() {
                return "GET";
            }

            public java.util.Map<String, String> getRequestHeaders() {
                return new java.util.HashMap<>();
            }
        };
    }

    // A host-lookup failure paired with the engine's own description text for that code.
    private static WebResourceError hostLookupError() {
        return new WebResourceError() {
            public int getErrorCode() {
                return WebViewClient.ERROR_HOST_LOOKUP;
            }

            public CharSequence getDescription() {
                return "net::ERR_NAME_NOT_RESOLVED";
            }
        };
    }

    // Flow: the first certificate error is cancelled while the warning shows; Continue marks the
    // address as allowed and reloads; the repeated error is then proceeded.
    @Test
    public void aCertificateErrorShowsTheWarningAndContinueLetsTheSiteThrough() {
        String url = "https://expired.example/";
        RunningBrowser browser = RunningBrowser.start();
        browser.open(url, "Expired");
        WebView view = browser.webView();
        List<String> answers = new ArrayList<>();

        engineClient(view).onReceivedSslError(view, handler(answers), sslError(url));
        browser.frames();
        // The handler records answers in order, so the list's text shows both which answers were
        // given and their sequence.
        assertEquals("[cancel]", answers.toString());
        TextView title = (TextView) browser.activity.findViewById(R.id.textView_title);
        assertEquals(browser.activity.getString(R.string.pb_ssl_bad_certificate_title), title.getText().toString());

        // Taking the count before the click means the assertion below counts only the reload that
        // Continue caused.
        int reloads = shadowOf(view).getReloadInvocations();
        browser.activity.findViewById(R.id.textView_continue).performClick();
        browser.frames();
        // The user's choice is kept in SafeService for this address, which is what lets the second
        // error through.
        assertTrue(SafeService.getInstance().isAllowed(url));
        assertEquals(reloads + 1, shadowOf(view).getReloadInvocations());

        // The reload meets the same certificate: now the load goes on.
        engineClient(view).onReceivedSslError(view, handler(answers), sslError(url));
        browser.frames();
        assertEquals("[cancel, proceed]", answers.toString());
    }

    // Each call on the handler appends one word to the shared list, so a test sees how many
    // answers the client gave and in what order.
    private static SslErrorHandler handler(final List<String> answers) {
        return new SslErrorHandler() {
            @Override
            public void proceed() {
                answers.add("proceed");
            }

            @Override
            public void cancel() {
                answers.add("cancel");
            }
        };
    }

    // Both constructors used here are deprecated, hence the suppression; the certificate is valid
    // only from the epoch to one second after it, so it is long expired.
    @SuppressWarnings("deprecation")
    private static SslError sslError(String url) {
        return new SslError(SslError.SSL_EXPIRED,
                new SslCertificate("expired.example", "Test CA", new Date(0), new Date(1000)), url);
    }

    // Plays the engine's side of window creation: the message carries a WebViewTransport, and the
    // Handler records whatever WebView the browser puts into it before sending.
    @Test
    public void aWindowThePageOpensBecomesANewTabAndAScriptedOneAsksFirst() {
        RunningBrowser browser = RunningBrowser.start();
        browser.open(PAGE, "Page");
        WebView opener = browser.webView();
        final List<WebView> delivered = new ArrayList<>();
        Handler engine = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                delivered.add(((WebView.WebViewTransport) msg.obj).getWebView());
            }
        };
        // Baseline count, so each new tab is checked as plus one.
        int tabs = browser.main.getTabController().getTabCount();

        // A tap on a link with a target: the new tab's WebView goes back to the engine.
        Message request = engine.obtainMessage(0, opener.new WebViewTransport());
        // The arguments are not a dialog and a user gesture; returning true promises that the
        // browser will send the message.
        assertTrue(shadowOf(opener).getWebChromeClient().onCreateWindow(opener, false, true, request));
        browser.frames();
        assertEquals(tabs + 1, browser.main.getTabController().getTabCount());
        assertEquals(1, delivered.size());
        // The new tab becomes current, and its WebView (not the opener) is the one handed back to
        // the engine.
        assertSame(browser.webView(), delivered.get(0));
        assertNotSame(opener, delivered.get(0));

        // A page script, with pop-ups allowed in the settings: the user is asked first.
        PrefSettingsModel.getInstance().setPrefBool("block_popup_windows", false);
        // The first request left the new tab current, so the opener's tab is made current again
        // before its script opens a window.
        browser.main.switchToTab(browser.main.getTabController().indexOfTab(tabOf(browser, opener)));
        browser.frames();
        request = engine.obtainMessage(0, opener.new WebViewTransport());
        // Same call without a user gesture, which is the scripted case.
        assertTrue(shadowOf(opener).getWebChromeClient().onCreateWindow(opener, false, false, request));
        browser.frames();
        AlertDialog ask = (AlertDialog) RunningBrowser.shownDialog();
        assertNotNull(ask);
        // Still one: nothing is delivered until the user answers the dialog.
        assertEquals(1, delivered.size());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        browser.frames();
        assertEquals(tabs + 2, browser.main.getTabController().getTabCount());
        assertEquals(2, delivered.size());
        assertSame(browser.webView(), delivered.get(1));
    }

    // Finds the tab by comparing WebView identity across every tab, and fails the test when no tab
    // holds the view.
    private static WebTab tabOf(RunningBrowser browser, WebView view) {
        KTabController tabs = browser.main.getTabController();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (tabs.getTab(i).getCurrentWebView().getWebView() == view) {
                return tabs.getTab(i);
            }
        }
        throw new AssertionError("no tab holds the view");
    }

    // The page's WebView must keep its last loaded URL in both cases, since the link goes to
    // another app rather than being loaded.
    @Test
    public void aLinkToAnotherAppsSchemeStartsThatAppAndTheMarketFindsAMissingOne() {
        RunningBrowser browser = RunningBrowser.start();
        browser.open(PAGE, "Page");
        WebView view = browser.webView();
        // Baseline address, so the test can check that neither link navigated the page.
        String loaded = shadowOf(view).getLastLoadedUrl();

        Intent call = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:5550100"));
        // Registers a dialer activity for the tel intent, so the package manager finds an app that
        // can take it.
        ResolveInfo dialer = new ResolveInfo();
        dialer.activityInfo = new ActivityInfo();
        dialer.activityInfo.packageName = "com.example.dialer";
        dialer.activityInfo.name = "com.example.dialer.Dial";
        shadowOf(browser.activity.getPackageManager()).addResolveInfoForIntent(call, dialer);
        // What the start itself asked for (permissions) is not the page's.
        while (shadowOf(browser.activity).getNextStartedActivity() != null) {
        }

        // True tells the engine not to load the link itself.
        assertTrue(engineClient(view).shouldOverrideUrlLoading(view, "tel:5550100"));
        browser.frames();
        Intent started = shadowOf(browser.activity).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("tel:5550100", started.getDataString());
        assertEquals(loaded, shadowOf(view).getLastLoadedUrl());

        // An intent: link for an app that is not installed: the market is searched for it.
        assertTrue(engineClient(view).shouldOverrideUrlLoading(view,
                "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end"));
        browser.frames();
        started = shadowOf(browser.activity).getNextStartedActivity();
        assertNotNull(started);
        assertEquals("market://search?q=pname:com.example.scanner", started.getDataString());
        assertEquals(loaded, shadowOf(view).getLastLoadedUrl());
        // The page stays in place; following the link did not drop the browser back to its home
        // screen.
        assertFalse(browser.onHome());
    }
}
