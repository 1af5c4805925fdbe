/*
 * Drives KBrowserService through a Robolectric ServiceController by starting it with one action
 * intent and then checking what that action left behind: requests received by StandInServer, a
 * scheduled alarm, overlay windows, broadcasts, started activities and static fields of the
 * service. Before each test, setUp prepares the app's settings, engine context, environment and
 * behaviour log, reports a Wi-Fi connection and starts StandInServer. Later commands in a test
 * reuse the same controller through withIntent with start id 2, so one service instance handles
 * the whole sequence. Uploads are found by polling with await, and tearDown destroys whatever
 * service the test started.
 */
package com.drarivik.browser;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.armorfly.premium.R;
import com.drarivik.browser.env.AppEnvUtils;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.browser.model.impl.manager.CrashLogManager;
import com.drarivik.browser.model.impl.manager.UserBehaviorLogManager;
import com.drarivik.browser.service.QuickOpenView;
import com.drarivik.stats.report.ReportManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The background service's own actions (the download actions belong to the download tests):
 * crash-log upload, copy-to-open, settings kept for the service process and sent back, and the
 * app-exist report.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestKApplication.class)
public class KBrowserServiceTest {
    private Application app;
    /**
     * Set by start and destroyed in tearDown; start overwrites it, so a test that sends a second
     * command must go through this controller rather than call start again, or the first instance
     * is never destroyed.
     */
    private ServiceController<KBrowserService> controller;


    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestKApplication.newSettings(app);
        BrowserEngine.setAppContext(app);
        AppEnvUtils.init(app);
        UserBehaviorLogManager.init(app);
        RunningBrowser.connect(ConnectivityManager.TYPE_WIFI);
        // Started before any action, because the crash-log and app-exist tests look for their
        // uploads among the requests it has received.
        StandInServer.start();
    }

    @After
    public void tearDown() {
        // Null when a test never started the service; destroy calls the service's onDestroy.
        if (controller != null) {
            controller.destroy();
        }
    }

    private KBrowserService start(Intent intent) {
        // create followed by startCommand with flags 0 and start id 1 is the first start;
        // follow-up commands in the tests use start id 2.
        controller = Robolectric.buildService(KBrowserService.class, intent).create().startCommand(0, 1);
        return controller.get();
    }

    private void runningProcess(String name, int importance) {
        // Replaces the whole process list with this single entry, so its name and importance are
        // the only process information the service can read.
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(name, 1234, new String[] {name});
        info.importance = importance;
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setProcesses(Collections.singletonList(info));
    }

    private static StandInServer.Request await(String host, String path, String text) throws InterruptedException {
        // Up to 200 rounds 50 ms apart, about 10 seconds, each scanning every request received for
        // host and path; a request matches when its query or its body contains text, and null is
        // returned on time-out.
        for (int i = 0; i < 200; i++) {
            for (StandInServer.Request r : StandInServer.received(host, path)) {
                // A null query only skips the query check; the body text is still searched.
                if ((r.query != null && r.query.contains(text)) || r.bodyText().contains(text)) {
                    return r;
                }
            }
            Thread.sleep(50);
        }
        return null;
    }

    /** The copy-to-open overlays attached to the window manager. */
    private List<View> overlays() {
        // Collects every root view held by the window manager that is a QuickOpenView; an empty
        // list means no copy-to-open offer is on screen.
        List<View> out = new ArrayList<View>();
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames()) {
            View root = windows.getRootView(name);
            if (root instanceof QuickOpenView) {
                out.add(root);
            }
        }
        return out;
    }

    @Test
    public void crashLogActionUploadsTheSavedCrashLog() throws Exception {
        // Clears the static instance so that createInstance below starts from none rather than
        // from a manager left by an earlier test.
        ReflectionHelpers.setStaticField(CrashLogManager.class, "sInstance", null);
        CrashLogManager.createInstance(app, null);
        CrashLogManager.getInstance().saveCrashLog(new IllegalStateException("boom in test"), "t1");

        // SEND_CRASH_LOG must upload the log saved just above, tagged t1.
        start(new Intent("SEND_CRASH_LOG").setClass(app, KBrowserService.class));

        // The saved logs go up zipped; the zip names each log, as crash_<local code>_<time>.txt.
        assertNotNull("crash log not uploaded", await("stats.example", "/crash/", "crash__t1_"));
    }

    @Test
    public void copyToOpenWatchesTheClipboardAndOffersACopiedUrlOverOtherApps() {
        // The feature is switched on, overlays are allowed and another app is in the foreground,
        // all before the service starts.
        PrefSettingsModel.getInstance().saveCopyToOpenStatus(true);
        ShadowSettings.setCanDrawOverlays(true);
        runningProcess("com.other.app", ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);

        KBrowserService service = start(new Intent("com.drarivik.intent.action.copy_to_open").setClass(app, KBrowserService.class));

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm();
        assertNotNull(alarm);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // The start schedules a repeating RTC_WAKEUP alarm with a 900000 ms interval, that is 15
        // minutes.
        assertEquals(900000L, alarm.interval);

        ClipboardManager clipboard = (ClipboardManager) service.getSystemService(Context.CLIPBOARD_SERVICE);
        // The URL sits inside other text, so the service has to pick it out of the clip for the
        // offer to appear.
        clipboard.setPrimaryClip(ClipData.newPlainText(null, "have a look: https://www.example.com/page"));
        assertEquals(1, overlays().size());

        // The alarm's next start hides the offer.
        controller.withIntent(new Intent("com.drarivik.intent.action.copy_to_open").setClass(app, KBrowserService.class))
                .startCommand(0, 2);
        assertTrue(overlays().isEmpty());
    }

    @Test
    public void aSecondUrlCopiedWhileTheOfferShowsIsTheOneShown() {
        PrefSettingsModel.getInstance().saveCopyToOpenStatus(true);
        ShadowSettings.setCanDrawOverlays(true);
        runningProcess("com.other.app", ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        // The service process holds the setting as the browser sent it.
        KBrowserService service = start(new Intent("SET_COPY_TO_OPEN").setClass(app, KBrowserService.class)
                .putExtra("put_value", true));
        // A second command on the same controller, start id 2, starts the clipboard watch after
        // the setting arrived through SET_COPY_TO_OPEN with put_value true.
        controller.withIntent(new Intent("com.drarivik.intent.action.copy_to_open").setClass(app, KBrowserService.class))
                .startCommand(0, 2);

        ClipboardManager clipboard = (ClipboardManager) service.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(null, "https://one.example.com"));
        // Each copy is followed by idling the main looper, so work queued by the first clip runs
        // before the second clip arrives.
        shadowOf(Looper.getMainLooper()).idle();
        clipboard.setPrimaryClip(ClipData.newPlainText(null, "https://two.example.com"));
        shadowOf(Looper.getMainLooper()).idle();
        // Still a single overlay, and its clip_content text is the second URL, so the newer copy
        // takes over the offer instead of adding one.
        assertEquals(1, overlays().size());
        assertEquals("https://two.example.com",
                ((TextView) overlays().get(0).findViewById(R.id.clip_content)).getText().toString());
    }

    @Test
    public void copiedTextIsNotOfferedWhileTheBrowserIsInFront() {
        PrefSettingsModel.getInstance().saveCopyToOpenStatus(true);
        ShadowSettings.setCanDrawOverlays(true);
        // The app's own package is now the foreground process, so the copy below must leave no
        // overlay.
        runningProcess(app.getPackageName(), ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        KBrowserService service = start(new Intent("com.drarivik.intent.action.copy_to_open").setClass(app, KBrowserService.class));

        ClipboardManager clipboard = (ClipboardManager) service.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(null, "https://www.example.com/page"));
        assertTrue(overlays().isEmpty());
    }

    @Test
    public void settingsAreKeptForTheServiceAndChangesGoBackToTheRunningBrowser() {
        KBrowserService service = start(new Intent("SET_JOIN_ME").setClass(app, KBrowserService.class)
                .putExtra("put_value", false));
        // SET_JOIN_ME with false leaves the static int joinMe at 0; the download path string is
        // kept as sent.
        assertEquals(0, KBrowserService.joinMe);
        controller.withIntent(new Intent("SET_DEFAULT_DOWNLOAD_PATH").setClass(app, KBrowserService.class)
                .putExtra("put_value", "/sdcard/Download")).startCommand(0, 2);
        assertEquals("/sdcard/Download", KBrowserService.defaultDownloadPath);

        // With this process in the foreground, sendBooleanSetting must broadcast SYNC_SETTING with
        // START_INTENT_TYPE 10 and the key and value as extras.
        runningProcess("com.armorfly.premium", ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        service.sendBooleanSetting("night_mode", true);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent sync = sent.get(sent.size() - 1);
        assertEquals("com.drarivik.browser.action.SYNC_SETTING", sync.getAction());
        assertEquals(10, sync.getIntExtra("START_INTENT_TYPE", -1));
        assertEquals("night_mode", sync.getStringExtra("put_key"));
        assertTrue(sync.getBooleanExtra("put_value", false));

        // With another app in the foreground, the same kind of call starts BrowserActivity
        // instead, with START_INTENT_TYPE 8 and the value in put_value.
        runningProcess("com.other.app", ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        service.sendIntSetting("font_size", 120);
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals("com.drarivik.browser.screen.BrowserActivity", open.getComponent().getClassName());
        assertEquals(8, open.getIntExtra("START_INTENT_TYPE", -1));
        assertEquals(120, open.getIntExtra("put_value", -1));
    }

    @Test(timeout = 120000)
    public void aSettingTheServiceSendsBackIsKeptByTheRunningBrowser() {
        // The browser is started first, so its SYNC_SETTING receiver is registered before the
        // service broadcasts.
        RunningBrowser browser = RunningBrowser.start();
        runningProcess("com.armorfly.premium", ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        KBrowserService service = start(new Intent("SET_NORMAL_EXIT").setClass(app, KBrowserService.class));

        service.sendBooleanSetting("show_home_weather", true);
        browser.runService();
        assertTrue(PrefSettingsModel.getInstance().isShowHomeWeather());

        // Only the app itself may send settings: the browser's receiver is not exported.
        int notExported = 0;
        // Counts receivers for SYNC_SETTING that were registered with RECEIVER_NOT_EXPORTED;
        // exactly one is expected, so a second or an exported registration fails the test.
        for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
            if (receiver.intentFilter.hasAction("com.drarivik.browser.action.SYNC_SETTING")
                    && (receiver.flags & Context.RECEIVER_NOT_EXPORTED) != 0) {
                notExported++;
            }
        }
        assertEquals(1, notExported);
    }

    @Test
    public void appExistUploadReportsTheServiceAsActive() throws Exception {
        // The agent's static core is cleared before and after, so initStats sets it up afresh and
        // the next test does not inherit this one's.
        ReflectionHelpers.setStaticField(com.cmcm.agent.Agent.class, "core", null);
        StatsReporter.initStats(app);

        start(new Intent("UPLOAD_APP_EXIST").setClass(app, KBrowserService.class));

        // Both the service_active action and the browsing-active event must reach the server, and
        // the report manager must have been started.
        assertNotNull(await("stats.example", "/lb3d/", "action=service_active"));
        assertNotNull(await("stats.example", "/kinfoc", "armorfly_browsing_active"));
        assertTrue(ReportManager.getInstance(app).isStarted());
        ReflectionHelpers.setStaticField(com.cmcm.agent.Agent.class, "core", null);
    }
}
