/*
 * Application singleton that sets up crash reporting and stats on creation, then detects the
 * current process name. ProcessTypeResolver maps that name to a type, and the type picks one init
 * path: 0 runs the main path, 1 the secondary path and 2 the push path; any other value runs none.
 * Only the main path registers the activity lifecycle callbacks. Through those callbacks the class
 * keeps a creation-ordered list of live activities for top-context lookups, remembers the resumed
 * activity, and counts started activities. When that count drops to zero, it reports how long the
 * app was in the foreground. onTerminate unregisters the callbacks and shuts down the executor and
 * the engine.
 */
package com.drarivik.browser;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.support.multidex.MultiDexApplication;

import com.alterel.base.crash.CrashHandlerSDK;
import com.alterel.base.crash.MyCrashHandler;
import com.alterel.base.crash.util.system.ConflictCommons;
import com.alterel.base.crash.util.system.ProductId;
import com.cmcm.agent.ReportUtils;
import com.drarivik.browser.base.ReflectionHelper;
import com.drarivik.browser.env.AppEnvUtils;
import com.drarivik.browser.env.BrowserPrefs;
import com.drarivik.browser.env.ChannelManager;
import com.drarivik.browser.env.LanguageCountry;
import com.drarivik.browser.launch.LaunchState;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.browser.model.impl.manager.CrashLogManager;
import com.drarivik.browser.model.impl.manager.UserBehaviorLogManager;
import com.drarivik.browser.privatealbum.utils.AlbumStorage;
import com.drarivik.browser.service.AdvertisingIdClient;
import com.drarivik.browser.utils.BackgroundExecutor;
import com.drarivik.browser.ui.widget.ToastHelper;
import com.drarivik.browser.utils.AppInitializer;
import com.drarivik.browser.utils.AppRuntimeUtils;
import com.drarivik.browser.utils.Logger;

import custom.font.config.core.FontConfig;
import ks.cm.antivirus.process.ProcessTypeDetector;

import java.util.ArrayList;
import java.util.Locale;

/**
 * 程序级实例
 *
 */
public class KApplication extends MultiDexApplication implements Application.ActivityLifecycleCallbacks {
    /**
     * 单例
     */
    private static KApplication instance;

    /**
     * 字体文件路径
     */
    private final String fontPath = "fonts/OpenSans-Light-bold.ttf";

    //当前的activity数组
    private ArrayList<Activity> activityStack = new ArrayList<>();

    private Locale locale = null;

    /**
     * 获取实例
     */
    public static KApplication getInstance() {
        // Returns the instance assigned at the start of onCreate; this is null before onCreate
        // runs.
        return instance;
    }

    private void initCrashHandler() {
        String channelId = ReportUtils.getChannel(KApplication.this);
        // The product id 48 is passed to the crash SDK as the string "48". The channel comes from
        // the application context.
        final short Product_Id = 48;

        CrashHandlerSDK.INSTANCE.init(this, String.valueOf(Product_Id));
        CrashHandlerSDK.INSTANCE.setChannelIdString(channelId);
        CrashHandlerSDK.INSTANCE.setDataVersionInt(1);

        ConflictCommons.setProductId(ProductId.OU);

        MyCrashHandler.initCrashHandler(new com.cmcm.crash.CrashDependence(KApplication.this));
        MyCrashHandler.getInstance().register(this);
    }

    private void initMainProcess() {
        // Preferences are initialized first, because later steps here read PrefSettingsModel and
        // BrowserPrefs.
        BrowserPrefs.init(this);
        ChannelManager.initPrefs(this);
        PrefSettingsModel.init(this);
        AppInitializer.init(this);
        AppEnvUtils.init(this);
        // Lifecycle callbacks are registered only in the main process. The activity list,
        // foreground count and time reporting are therefore active only there.
        registerActivityLifecycleCallbacks(this);
        UserBehaviorLogManager.init(this);

        FontConfig.initDefault(fontPath);
        BackgroundExecutor.init();
        // Runs once. A stored grid version of 0 or more without the V3 mark is reset to -1 and
        // then marked. For example, stored 2 becomes -1, and on the next launch the mark makes the
        // check skip.
        if (PrefSettingsModel.getInstance().getHomeGridDataVer() >= 0 &&
                !PrefSettingsModel.getInstance().isSpeeddialUpdateV3()) {
            //speeddial is old, clean up and re-insert
            PrefSettingsModel.getInstance().saveHomeGridDataVer(-1);
            PrefSettingsModel.getInstance().markSpeeddialUpdateV3();
        }
        AdvertisingIdClient.fetchAsync(this);
        CrashLogManager.createInstance(this, AppEnvUtils.createCrashLogIntent());
        CrashLogManager.getInstance().install();

        // The engine gets the application context before startServices is called.
        BrowserEngine.setAppContext(this);
        if (BrowserPrefs.isFirstLaunch())
            PrefSettingsModel.getInstance().saveFirstLaunchAndShowVideoDownloadCard(true);
        BrowserEngine.getInstance().startServices(this);

        // cloud config
        CloudConfig.getInstance().initialize(this);
        // Cloud config is initialized first, so the deep sync for fresh users runs on an
        // initialized SDK.
        if (PrefSettingsModel.getInstance().isFreshUser()) {
            CloudConfig.getInstance().startDeepCloudSync();
        }

        // 设置私密相册的存储路径
        new Thread(new Runnable() {
            @Override
            public void run() {
                AlbumStorage.initStorage();
            }
        }, "PathManager-init").start();
    }

    /**
     * A smaller setup than the main path. The crash log manager gets a null intent, no cloud
     * config or engine services are started, and language and country handling is registered.
     */
    private void initSecondaryProcess() {
        BrowserPrefs.init(this);
        AppEnvUtils.init(this);
        AdvertisingIdClient.fetchAsync(this);
        PrefSettingsModel.init(this);
        BrowserEngine.setAppContext(this);
        CrashLogManager.createInstance(this, null);
        UserBehaviorLogManager.init(this);

        LanguageCountry.getInstance().register(this);
    }

    private void initPushProcess() {
        com.drarivik.browser.push.PushManager.init(this);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    /**
     * 获取当前activity
     */
    public Activity getCurrentActivity() {
        // Set on resume and cleared on pause, so this is null between a pause and the next resume.
        return currentActivity;
    }

    public Context getTopContext() {
        // Returns the most recently created activity that is still alive, or the application
        // context when none is.
        int activityCount = activityStack.size();
        return activityCount == 0 ? getApplicationContext() : activityStack.get(activityCount - 1);
    }

    public Activity getTopActivity() {
        int activityCount = activityStack.size();
        // Same lookup as getTopContext, but returns null when no activity is alive.
        return activityCount == 0 ? null : activityStack.get(activityCount - 1);
    }

    private Activity currentActivity;

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Activities are appended in creation order and removed on destroy, so the last entry is
        // the newest one still alive.
        activityStack.add(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        activityStack.remove(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        currentActivity = null;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    private long startedActivityCount = 0;
    private boolean isForeground = true;
    private long foregroundStartTime;

    @Override
    public void onActivityStarted(Activity activity) {
        isForeground = true;
        // The foreground start time is recorded only when the count goes from 0 to 1, so switching
        // between this app's activities does not reset it.
        if (startedActivityCount == 0) {
            foregroundStartTime = System.currentTimeMillis();
        }
        startedActivityCount++;

    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivityCount--;
        // When the count falls back to 0, the app has gone to the background. The elapsed time is
        // reported with labels "103" and "0". For example, a start at 1000 ms and a stop at 6000
        // ms reports "5000". A toast shows the same time only when the unwatched-videos reminder
        // flag is set.
        if (startedActivityCount == 0) {
            isForeground = false;
            if (PrefSettingsModel.getInstance().hasUnwatchedVideosForReminder()) {
                ToastHelper.show(this,
                        "Brower Active Time :" + Long.toString(System.currentTimeMillis() - foregroundStartTime) + "(ms)");
            }
            UserBehaviorLogManager.reportWithLabel("103", "0", Long.toString(System.currentTimeMillis() - foregroundStartTime));
            // The behavior log is flushed right away, while the app leaves the foreground.
            UserBehaviorLogManager.getInstance().flush();
        }
    }

    @Override
    public void onCreate() {
        // The instance is assigned first, so getInstance works during the init steps below.
        instance = this;
        LaunchState.recordStart();

        ReflectionHelper.disableAccessibilityManager(this);
        // Crash handling and stats are set up before the process-specific init, in every process.
        initCrashHandler();
        StatsReporter.initStats(this);

        String curProcessName = AppRuntimeUtils.getCurrentProcessName(this);
        Logger.debug("processName", "processName:" + curProcessName);

        //detect process info
        ProcessTypeDetector.detectProcessType(curProcessName);

        // Process types other than 0, 1 and 2 fall through, and no further init runs.
        switch (ProcessTypeResolver.getProcessType(curProcessName)) {
            case 0:
                initMainProcess();
                break;
            case 1:
                initSecondaryProcess();
                break;
            case 2:
                initPushProcess();
                break;
        }
    }

    @Override
    public void onTerminate() {
        Logger.error("KBrowserApp", "onTerminate");
        // Reverses the main-path setup: it unregisters the callbacks, shuts down the executor and
        // destroys the engine before calling super.
        unregisterActivityLifecycleCallbacks(this);
        BackgroundExecutor.shutdown();
        BrowserEngine.destroyInstance();
        super.onTerminate();
    }

    public static long startTimestamp = 0;
}
