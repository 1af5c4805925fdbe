package com.drarivik.browser;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.armorfly.premium.R;
import com.drarivik.browser.env.BrowserPrefs;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.browser.model.impl.manager.CrashLogManager;
import com.drarivik.browser.screen.BrowserActivity;
import com.drarivik.browser.service.NotificationService;
import com.drarivik.browser.utils.ListenerList;
import com.drarivik.cloudconfig.core.CloudConfigSdk;
import com.drarivik.cloudconfig.deepcloudconfig.DeepCloudConfigLoader;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The browser as the tests drive it: started from the launcher (agreement accepted), the window
 * drawn each frame as the display would, and the user's moves (toolbar buttons, keys, typing in
 * the address bar). Robolectric's WebView loads nothing, so the test plays the engine with
 * {@link #pageLoaded}: the platform clients get the calls a finished load makes.
 */
public class RunningBrowser {

    public final ActivityController<BrowserActivity> controller;
    public final BrowserActivity activity;
    public final MainController main;
    private long lastToolbarTap;

    private RunningBrowser(ActivityController<BrowserActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
        this.main = activity.getMainController();
    }

    public static RunningBrowser start() {
        return start(new Intent(Intent.ACTION_MAIN));
    }

    public static RunningBrowser start(Intent intent) {
        // Pages animate without end while loading: frames come only as the test moves the clock.
        ShadowChoreographer.setPaused(true);
        BrowserPrefs.setAgreementAccepted();
        intent.setClass(RuntimeEnvironment.getApplication(), BrowserActivity.class);
        RunningBrowser browser = new RunningBrowser(Robolectric.buildActivity(BrowserActivity.class, intent).setup());
        browser.frames();
        return browser;
    }

    /** The browser started on this page, as a link from another app opens it. */
    public static BrowserActivity openFromApp(String url) {
        BrowserPrefs.setAgreementAccepted();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                .setClass(RuntimeEnvironment.getApplication(), BrowserActivity.class);
        BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        engineLoad(activity, url);
        return activity;
    }

    /** The current tab goes to the page; the engine's calls for its load (Robolectric's WebView loads nothing). */
    public static void engineLoad(BrowserActivity activity, String url) {
        WebView view = activity.getMainController().getTabController().getCurrentTab().getCurrentWebView().getWebView();
        view.loadUrl(url);
        shadowOf(view).getWebViewClient().onPageStarted(view, url, null);
        shadowOf(view).getWebViewClient().doUpdateVisitedHistory(view, url, false);
        shadowOf(view).getWebViewClient().onPageFinished(view, url);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The device is online through this network type (ConnectivityManager.TYPE_WIFI, TYPE_MOBILE, ...). */
    public static void connect(int type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Robolectric makes a new application per test but keeps statics: clear what a process end would. */
    public static void endProcess() {
        ReflectionHelpers.setStaticField(CrashLogManager.class, "sInstance", null);
        ReflectionHelpers.setStaticField(PrefSettingsModel.class, "instance", null);
        ReflectionHelpers.setStaticField(com.drarivik.browser.data_manage.provider.trending_searches.HotWordsManager.class, "instance", null);
        KBrowserService.copyToOpen = -1;
    }

    /** The cloud's configuration as the last process stored it, read by the next start. */
    public static void storeCloudConfig(String json) throws IOException {
        ReflectionHelpers.setStaticField(CloudConfigSdk.class, "context", null);
        ReflectionHelpers.setStaticField(DeepCloudConfigLoader.class, "instance", null);
        FileOutputStream out = new FileOutputStream(
                new File(RuntimeEnvironment.getApplication().getFilesDir(), "cloud_config.json"));
        out.write(json.getBytes("UTF-8"));
        out.close();
    }

    /**
     * Lets the main looper run and draws the window, a few frames. The clock of the main looper
     * is the test's, so background threads get a little real time between frames.
     */
    public void frames() {
        View decor = activity.getWindow().getDecorView();
        for (int frame = 0; frame < 6; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(300, TimeUnit.MILLISECONDS);
            pause(20);
            Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1),
                    Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
        }
    }

    public void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
    }

    /** Work handed to background threads (databases, the download service) ends in real time. */
    public void settle() {
        for (int i = 0; i < 40; i++) {
            idle(100);
            pause(25);
        }
    }

    private static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    public WebTab tab() {
        return main.getTabController().getCurrentTab();
    }

    public WebView webView() {
        return tab().getCurrentWebView().getWebView();
    }

    /** Types a URL or words into the address bar (the home bar, or the page's bar) and presses Go. */
    public void type(String text) {
        View home = activity.findViewById(R.id.home_address_bar);
        if (home != null && home.isShown()) {
            home.performClick();
        } else {
            activity.findViewById(R.id.address_bar_hint).performClick();
        }
        frames();
        EditText input = (EditText) activity.getWindow().getDecorView().findViewById(R.id.address_bar_edit_text);
        input.setText(text);
        input.onEditorAction(EditorInfo.IME_ACTION_GO);
        frames();
    }

    /** The engine's calls for a load of the current tab's page that finished, with this title. */
    public void pageLoaded(String url, String title) {
        WebView view = webView();
        Object shadow = org.robolectric.shadow.api.Shadow.extract(view);
        ShadowEngineWebView engine = shadow instanceof ShadowEngineWebView ? (ShadowEngineWebView) shadow : null;
        if (engine != null) {
            engine.setTitle(title);
            engine.setProgress(10);
        }
        shadowOf(view).getWebViewClient().onPageStarted(view, url, null);
        if (engine != null) {
            engine.setProgress(100);
        }
        shadowOf(view).getWebChromeClient().onProgressChanged(view, 100);
        shadowOf(view).getWebChromeClient().onReceivedTitle(view, title);
        shadowOf(view).getWebViewClient().doUpdateVisitedHistory(view, url, false);
        shadowOf(view).getWebViewClient().onPageFinished(view, url);
        frames();
    }

    /** Opens a page as the user does: typed into the address bar, then loaded by the engine. */
    public WebTab open(String url, String title) {
        type(url);
        pageLoaded(url, title);
        return tab();
    }

    /** The toolbar drops a tap within 500 ms (wall clock) of the one before. */
    public void tap(int id) {
        long wait = lastToolbarTap + 600 - System.currentTimeMillis();
        if (wait > 0) {
            pause(wait);
        }
        activity.findViewById(id).performClick();
        lastToolbarTap = System.currentTimeMillis();
        frames();
    }

    public void key(int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        frames();
    }

    public void back() {
        key(KeyEvent.KEYCODE_BACK);
    }

    /**
     * Plays the system for KBrowserService (its own process): runs every intent the app has
     * started for it since the last call, then lets the replies (broadcasts) arrive.
     */
    public void runService() {
        java.util.List<Intent> started = new java.util.ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            started.add(intent);
        }
        // The service runs in its own process: ProcessUtils answers so while it handles its intents.
        // The main looper is the browser's: its receivers run as the main process.
        setMainProcess(0);
        try {
            for (Intent each : started) {
                if (each.getComponent() != null
                        && KBrowserService.class.getName().equals(each.getComponent().getClassName())) {
                    Robolectric.buildService(KBrowserService.class, each).create().startCommand(0, 1);
                }
            }
        } finally {
            setMainProcess(1);
        }
        settle();
        frames();
    }

    private static void setMainProcess(int state) {
        ReflectionHelpers.setStaticField(ks.cm.antivirus.common.utils.ProcessUtils.class, "mainProcessState", state);
    }

    /** BACK, and the service's answer that the exit flow waits for. */
    public void backAndAnswer() {
        back();
        runService();
    }

    public boolean onHome() {
        return main.isCurrentTabHome() && activity.findViewById(R.id.browser_home).isShown();
    }

    public View decor() {
        return activity.getWindow().getDecorView();
    }

    /** The latest dialog still showing, or null. */
    public static Dialog shownDialog() {
        Dialog latest = ShadowDialog.getLatestDialog();
        return latest != null && latest.isShowing() ? latest : null;
    }

    /** The text that the share sheet now showing would send, or null when none shows. */
    public static String sharedText() {
        Dialog dialog = shownDialog();
        if (!(dialog instanceof com.drarivik.browser.view.impl.ShareDialog)) {
            return null;
        }
        Intent intent = org.robolectric.util.ReflectionHelpers.getField(dialog, "shareIntent");
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Taps the entry for this string of the popup menu (SmartPopupWindow) shown last. */
    public static void choosePopup(int entry) {
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication())
                .getLatestPopupWindow().getContentView().findViewById(R.id.content_list);
        int position = 0;
        while (!Integer.valueOf(entry).equals(menu.getAdapter().getItem(position))) {
            position++;
        }
        menu.performItemClick(menu.getAdapter().getView(position, null, menu), position, position);
    }

    /** Opens the main menu with the toolbar's button and taps the entry for this action. */
    public void menu(int action) {
        if (!main.isMenuShown()) {
            tap(R.id.toolbar_menu);
        }
        View item = find(decor(), com.drarivik.browser.view.impl.KMenuPopWindow.class).findViewWithTag(action);
        if (item == null) {
            throw new AssertionError("no menu entry " + action);
        }
        item.performClick();
        frames();
    }

    /** Opens the page tools panel (the main menu's Tools, then Page tools): the panel's window. */
    public View pageTools() {
        menu(19);
        activity.findViewById(R.id.toolbar_menu_pagetoolsview).performClick();
        return shownDialog().getWindow().getDecorView();
    }

    /** Opens the page tools panel and taps the entry with this label. */
    public void pageTool(int label) {
        View entry = findText(pageTools(), activity.getString(label));
        if (entry == null) {
            throw new AssertionError("no page tool " + activity.getString(label));
        }
        entry.performClick();
        frames();
    }

    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Whether listener is on the night-mode channel of NotificationService. */
    public static boolean listensForNightMode(Object listener) {
        List<ListenerList<NotificationService.Listener>> channels =
                ReflectionHelpers.getField(NotificationService.getInstance(), "channels");
        return channels.get(NotificationService.CHANNEL_ONE).getListeners().contains(listener);
    }

    /** The shown view whose text is this, under view. */
    public static View findText(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
