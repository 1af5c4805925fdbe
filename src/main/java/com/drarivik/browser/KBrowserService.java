/*
 * Runs as a background Android service that owns the download controller and the clipboard
 * watcher, and relays download events and settings to the browser UI. onCreate sets up a
 * HandlerThread-backed handler, the download status receiver, the download controller with a fresh
 * notifier, and the network status manager. onStartCommand then dispatches on the intent action
 * string to download operations, crash log upload, channel setting, or plain static setting
 * fields. Outgoing messages take two forms: broadcasts with action "action_broadcast" tagged by a
 * download_broadcast_type extra, and activity starts of BrowserActivity tagged by a
 * START_INTENT_TYPE extra. Other components reach the running service through the static instance
 * set in onCreate, so those calls need onCreate to have run first.
 */
package com.drarivik.browser;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.NotificationCompat;

import com.drarivik.browser.env.ChannelManager;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.browser.model.impl.manager.CrashLogManager;
import com.drarivik.browser.model.impl.manager.UserBehaviorLogManager;
import com.drarivik.browser.service.ClipboardWatcher;
import com.drarivik.browser.service.NotificationService;
import com.drarivik.browser.utils.BackgroundExecutor;
import com.drarivik.browser.utils.BrowserModeUtil;
import com.drarivik.browser.utils.DeviceUtils;
import com.drarivik.browser.utils.Logger;
import com.drarivik.download_refactor.DownloadConfig;
import com.drarivik.download_refactor.DownloadItemInfo;
import com.drarivik.download_refactor.DownloadController;
import com.drarivik.download_refactor.DownloadManagerImp;
import com.drarivik.download_refactor.DownloadStatusNotificationReceiver;
import com.drarivik.download_refactor.Request;
import com.drarivik.download_refactor.dialog.DownloadNotifier;
import com.drarivik.download_refactor.netstatus_manager.NetworkStatusChecker;
import com.drarivik.download_refactor.netstatus_manager.NetworkStatusManager;
import com.drarivik.stats.report.ReportManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ks.cm.antivirus.common.utils.ProcessUtils;

import org.chromium.base.ApiCompatibilityUtils;

/**
 * Supports only started use: onBind returns null, so every request arrives as an action intent in
 * onStartCommand.
 */
public class KBrowserService extends Service {
    /**
     * Application context captured in onCreate; every activity start here goes through it, so
     * those methods need onCreate to have run.
     */
    private Context appContext;
    /**
     * Written by SET_DEFAULT_DOWNLOAD_PATH; becomes null if that intent carries no put_value
     * string.
     */
    public static String defaultDownloadPath = "";
    /**
     * These static ints start at -1, meaning no value has been received in this process; the SET_*
     * actions write 1 or 0 for boolean extras and the raw int for the counter extras.
     */
    public static int joinMe = -1;
    public static int downloadProtection = -1;
    public static int downloadToastShowReset = -1;
    public static int downloadCount = -1;
    public static int normalExit = -1;
    public static int copyToOpen = -1;
    public static int wifiDownloadStatus = -1;
    public static int downloadToastShow = -1;

    /**
     * Created on the first copy_to_open action and kept for the service's lifetime; being non-null
     * is what keeps later copy_to_open intents from starting a second watcher or rescheduling the
     * alarm.
     */
    ClipboardWatcher copyToOpenHelper;
    /**
     * File extensions collected by addItemType since the last UPDATE_POST_UI_FINISH; null until
     * onCreate, which is why addItemType checks it.
     */
    private ArrayList<String> downloadItemTypes;
    /**
     * Counts addItemType calls and is incremented even when the list is null, so it can exceed the
     * list size.
     */
    private int downloadItemNum;
    /**
     * The latest* strings are broadcast by sendLatestFiles and reset to empty by
     * UPDATE_POST_UI_FINISH right after that broadcast.
     */
    private String latestImage = "";
    private String latestVideo = "";
    private String latestOtherFile = "";
    /**
     * Assigned in onCreate; getInstance returns null until the service has been created in this
     * process.
     */
    private static KBrowserService instance = null;
    /**
     * Registered in onCreate and unregistered in onDestroy, each time with this service as the
     * context.
     */
    private DownloadStatusNotificationReceiver statusReceiver = new DownloadStatusNotificationReceiver();
    /**
     * Written on the main thread in onCreate and read in onStartCommand and onDestroy; volatile
     * makes those writes visible to any thread reading them.
     */
    private volatile Looper looper;
    private volatile ServiceHandler serviceHandler;
    /**
     * Kept static so setCopyToOpenEnabled removes and re-adds the same object; it holds the
     * context from the first enable call.
     */
    public static CopyToOpenListener copyToOpenListener;
    /**
     * The one notifier on the controller singleton; a recreated service replaces it.
     */
    private static DownloadNotifier downloadNotifier;
    
    /**
     * Returns the service last created in this process, for components that want to call its send
     * and open methods directly.
     */
    public static KBrowserService getInstance() {
        return instance;
    }
    
    /**
     * Turns copy_to_open_status changes published on NotificationService channel two into starting
     * or stopping this service.
     */
    static class CopyToOpenListener implements NotificationService.Listener {
        private Context context;
        
        CopyToOpenListener(Context context) {
            this.context = context;
        }

        @Override
        public void notify(final int channel, final Object key, final Object value) {
            // Other channels share the listener interface, so their events are ignored here.
            if (channel != NotificationService.CHANNEL_TWO) {
                return;
            }
            
            // The key is matched by reference against the literal, so the publisher has to pass
            // that same string constant.
            if (key == "copy_to_open_status") {
                // The value is cast to Boolean, so a publisher sending any other type for this key
                // raises ClassCastException here.
                if ((Boolean)value) {
                    startCopyToOpen(context);
                } else {
                    stopCopyToOpen(context);
                }
            }
        }
    }
    
    /**
     * Sends the copy_to_open action explicitly to this service; onStartCommand then creates the
     * clipboard watcher if none exists yet.
     */
    static public final void startCopyToOpen(Context context){
        // A null context makes the call a no-op.
        if (context == null) {
            return;
        }
        Intent intent = new Intent("com.drarivik.intent.action.copy_to_open");
        intent.setClass( context, KBrowserService.class );
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            context.startService(intent);
        }
        
        // Not started from here on Android 8.0 and above.
    }
    
    /**
     * Enabling registers the shared listener on channel two by removing and then adding the same
     * object; disabling only unregisters it and leaves any running service alone.
     */
    static public final void setCopyToOpenEnabled(Context context, boolean enabled) {
        if (enabled) {
            if (copyToOpenListener == null) {
                // Created once, so later calls with a different context keep the first one.
                copyToOpenListener = new CopyToOpenListener(context);
            }
            NotificationService.getInstance().removeListener(NotificationService.CHANNEL_TWO, copyToOpenListener);
            NotificationService.getInstance().addListener(NotificationService.CHANNEL_TWO, copyToOpenListener);
            
            // The listener only reacts to later changes, so an already-enabled saved preference is
            // acted on here immediately.
            if (PrefSettingsModel.getInstance().isCopyToOpenStatus()) {
                KBrowserService.startCopyToOpen(context);
            }
            
        } else {
            // The listener object stays assigned, letting a later enable reuse it.
            NotificationService.getInstance().removeListener(NotificationService.CHANNEL_TWO, copyToOpenListener);
        }
        
    }
    
    /**
     * Delivers an intent from createSettingIntent: as a broadcast when the premium process is
     * running, otherwise as an activity start; the two forms match the action-only and
     * explicit-component intents built there.
     */
    private void dispatchIntent(Intent intent) {
        if ( isPremiumRunning() )
            sendBroadcast( intent );
        else
            appContext.startActivity(intent);
    }
    
    /**
     * stopService ends the whole service, not just the watcher; onDestroy then destroys the
     * watcher and cancels the alarm.
     */
    static public final void stopCopyToOpen(Context context){
        if (context == null) {
            return;
        }
        
        Intent intent = new Intent("com.drarivik.intent.action.copy_to_open");
        intent.setClass(context, KBrowserService.class);
        // The explicit class is what lets stopService find this service; the action does not
        // affect the match.
        context.stopService(intent);
    }
    
    /**
     * Builds the intent that dispatchIntent sends: a SYNC_SETTING action for the premium process,
     * or an explicit BrowserActivity start with FLAG_ACTIVITY_NEW_TASK, which a start from a
     * non-activity context needs.
     */
    private Intent createSettingIntent() {
        Intent intent;
        if ( isPremiumRunning() ) {
            intent = new Intent("com.drarivik.browser.action.SYNC_SETTING");
        } else {
            intent = new Intent();
            ComponentName componentName = new ComponentName(appContext.getPackageName(), "com.drarivik.browser.screen.BrowserActivity");
            intent.setComponent(componentName);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }
    
    /**
     * Scans the running process list for an exact process name match and stops at the first hit.
     */
    private boolean isPremiumRunning() {
        boolean ret = false;
        ActivityManager am = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
        List<RunningAppProcessInfo> infos = am.getRunningAppProcesses();
        for (RunningAppProcessInfo info : infos) {
            if ( info.processName.equals("com.armorfly.premium") ) {
                ret = true;
                break;
            }
        }

        return ret;
    }
    
    /**
     * Reply to GET_DOWNLOAD_TASK_NUM as broadcast type 3, echoing the caller's param1 so the
     * receiver can tell which request it answers.
     */
    private void sendDownloadTaskCount(long count, boolean param) {
        Intent intent = new Intent();
        intent.putExtra("download_broadcast_type", 3);
        intent.putExtra("download_task_count", count);
        intent.putExtra("download_task_count_param1", param);
        intent.setAction("action_broadcast");
        sendBroadcast(intent);
    }
    
    /**
     * Returns the copy-to-open preference, not any browsing state; the background actions use it
     * to decide whether the service should stop itself.
     */
    private boolean isBrowserActive() {
        return PrefSettingsModel.getInstance().isCopyToOpenStatus();
    }

    /**
     * Opens BrowserActivity with START_INTENT_TYPE 4; the id is stored in the bundle as a
     * Serializable Long.
     */
    public void openDownloadById(long downloadId) {
        Intent intent = new Intent();
        ComponentName componentName = new ComponentName(appContext.getPackageName(), "com.drarivik.browser.screen.BrowserActivity");
        intent.setComponent(componentName);
        Bundle bundle = new Bundle();
        bundle.putSerializable("download_item_id", downloadId);
        intent.putExtras(bundle);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("START_INTENT_TYPE", 4);
        appContext.startActivity(intent);
    }

    private long lastBroadcastTime;
    /**
     * Broadcast type 1 with status and reason, sent only when more than 200 ms separate the
     * current time from lastBroadcastTime.
     */
    public void sendDownloadStatus(long downloadId, int status, int reason) {
        if (System.currentTimeMillis() - lastBroadcastTime > 200) {
            Intent intent = new Intent();
            intent.putExtra("download_broadcast_type", 1);
            intent.putExtra("download_id", downloadId);
            intent.putExtra("download_status", status);
            intent.putExtra("download_reason", reason);
            intent.setAction("action_broadcast");
            sendBroadcast(intent);
        }
    }
    
    /**
     * Broadcast type 2; unlike status, progress has no time gate, so every call sends one
     * broadcast.
     */
    public void sendDownloadProgress(long downloadId, long currentBytes, long totalBytes, long speedBytes) {
        Intent intent = new Intent();
        intent.putExtra("download_broadcast_type", 2);
        intent.putExtra("download_id", downloadId);
        intent.putExtra("download_current_bytes", currentBytes);
        intent.putExtra("download_total_bytes", totalBytes);
        intent.putExtra("download_speed_bytes", speedBytes);
        intent.setAction("action_broadcast");
        sendBroadcast(intent);        
    }
    
    /**
     * Opens BrowserActivity with START_INTENT_TYPE 2 and the item info serialized into the extras.
     */
    public void openDownloadItem(DownloadItemInfo itemInfo) {
        Intent intent = new Intent();
        ComponentName componentName = new ComponentName(appContext.getPackageName(), "com.drarivik.browser.screen.BrowserActivity");
        intent.setComponent(componentName); 
        Bundle bundle = new Bundle();
        bundle.putSerializable("download_item_info", itemInfo);
        intent.putExtras(bundle);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("START_INTENT_TYPE", 2);
        appContext.startActivity(intent);
    }
    
    /**
     * Broadcast type 6 carrying the item info and the desisopen flag.
     */
    public void sendVirusStatus(DownloadItemInfo itemInfo, boolean desOpen) {
        Intent intent = new Intent();
        intent.putExtra("download_broadcast_type", 6);
        Bundle bundle = new Bundle();
        bundle.putSerializable("download_item_info", itemInfo);
        intent.putExtras(bundle);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("virus_status_desisopen", desOpen);
        intent.setAction("action_broadcast");
        sendBroadcast(intent);
    }
    
    /**
     * Broadcast type 5 carrying the destination path.
     */
    public void sendDownloadDestPath(String destPath) {
        Intent intent = new Intent();
        intent.putExtra("download_broadcast_type", 5);
        intent.putExtra("download_dest_path", destPath);
        intent.setAction("action_broadcast");
        sendBroadcast(intent);
    }

    /**
     * All setting senders share the put_key/put_value layout and differ only in the
     * START_INTENT_TYPE code, so the receiver must read put_value with the matching type: 8 int, 9
     * int preference, 10 boolean, 11 boolean preference, 12 long, 13 string, 14 key only.
     */
    public void sendIntSetting(String key, int value) {
        Intent intent = createSettingIntent();
        intent.putExtra("START_INTENT_TYPE", 8);
        intent.putExtra("put_key", key);
        intent.putExtra("put_value", value);
        dispatchIntent(intent);
    }

    public void sendLongSetting(String key, long value) {
        Intent intent = createSettingIntent();
        intent.putExtra("START_INTENT_TYPE", 12);
        intent.putExtra("put_key", key);
        intent.putExtra("put_value", value);
        dispatchIntent(intent);
    }

    public void sendStringSetting(String key, String value) {
        Intent intent = createSettingIntent();
        intent.putExtra("START_INTENT_TYPE", 13);
        intent.putExtra("put_key", key);
        intent.putExtra("put_value", value);
        dispatchIntent(intent);
    }

    public void sendBooleanSetting(String key, boolean value) {
        Intent intent = createSettingIntent();
        intent.putExtra("START_INTENT_TYPE", 10);
        intent.putExtra("put_key", key);
        intent.putExtra("put_value", value);
        dispatchIntent(intent);
    }

    /**
     * Broadcast type 4 reporting whether adding the item succeeded, with its id and info.
     */
    public void sendDownloadItemAdded(boolean status, long downloadId, DownloadItemInfo itemInfo) {
        Intent intent = new Intent();
        intent.putExtra("download_broadcast_type", 4);
        intent.putExtra("download_item_add_ret", status);
        intent.putExtra("download_id", downloadId);
        Bundle bundle = new Bundle();
        bundle.putSerializable("download_item_info", itemInfo);
        intent.putExtras(bundle);
        intent.setAction("action_broadcast");
        sendBroadcast(intent);
    }

    /**
     * Opens BrowserActivity with START_INTENT_TYPE 1; open_file_from_notify tells it whether the
     * request came from a notification.
     */
    public void openDownloadFile(boolean openFromNotifier, DownloadItemInfo itemInfo) {
        Intent intent = new Intent();
        ComponentName componentName = new ComponentName(appContext.getPackageName(), "com.drarivik.browser.screen.BrowserActivity");
        intent.setComponent(componentName);
        intent.putExtra("open_file_from_notify", openFromNotifier);        
        Bundle bundle = new Bundle();
        bundle.putSerializable("download_item_info", itemInfo);
        intent.putExtras(bundle);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("START_INTENT_TYPE", 1);
        appContext.startActivity(intent);
    }

    /**
     * Broadcast type 7 summarizing the files collected since the last flush; nothing is sent when
     * the app process is not running, yet UPDATE_POST_UI_FINISH still clears the collected data.
     */
    public void sendLatestFiles() {
        if (ProcessUtils.isAppProcessRunning(appContext)) {
            Intent intent = new Intent();
            intent.putExtra("download_broadcast_type", 7);
            intent.putStringArrayListExtra("download_item_type", downloadItemTypes);
            intent.putExtra("download_item_num", downloadItemNum);
            intent.putExtra("download_lastest_image", latestImage);
            intent.putExtra("download_lastest_video", latestVideo);
            intent.putExtra("download_lastest_other_file", latestOtherFile);
            intent.setAction("action_broadcast");
            sendBroadcast(intent);
        }
    }

    /**
     * Opens BrowserActivity with START_INTENT_TYPE 3 for the item's record.
     */
    public void openDownloadRecord(DownloadItemInfo itemInfo) {
        Intent intent = new Intent();
        ComponentName componentName = new ComponentName(appContext.getPackageName(), "com.drarivik.browser.screen.BrowserActivity");
        intent.setComponent(componentName); 
        Bundle bundle = new Bundle();
        bundle.putSerializable("download_item_info", itemInfo);
        intent.putExtras(bundle);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("START_INTENT_TYPE", 3);
        appContext.startActivity(intent);
    }

    /**
     * Called once per finished item; for example, three calls with "jpg", "mp4", "jpg" leave
     * downloadItemNum at 3 and the list holding all three entries, duplicates included.
     */
    public void addItemType(String extension) {
        downloadItemNum++;
        if (downloadItemTypes != null) {
            downloadItemTypes.add(extension);
        }
    }

    public void sendIntPreference(String key, int value) {
        Intent intent = createSettingIntent();
        intent.putExtra("START_INTENT_TYPE", 9);
        intent.putExtra("put_key", key);
        intent.putExtra("put_value", value);
        dispatchIntent(intent);
    }

    public void sendBooleanPreference(String key, boolean value) {
        Intent intent = createSettingIntent();
        intent.putExtra("START_INTENT_TYPE", 11);
        intent.putExtra("put_key", key);
        intent.putExtra("put_value", value);
        dispatchIntent(intent);
    }

    /**
     * Opens BrowserActivity with START_INTENT_TYPE 7 and no further extras.
     */
    public void openBrowserMain() {
        Intent intent = new Intent();
        ComponentName componentName = new ComponentName(appContext.getPackageName(), "com.drarivik.browser.screen.BrowserActivity");
        intent.setComponent(componentName);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("START_INTENT_TYPE", 7);
        appContext.startActivity(intent);
    }

    /**
     * Opens BrowserActivity with START_INTENT_TYPE 5 for the item's detail.
     */
    public void openDownloadDetail(DownloadItemInfo itemInfo) {
        Intent intent = new Intent();
        ComponentName componentName = new ComponentName(appContext.getPackageName(), "com.drarivik.browser.screen.BrowserActivity");
        intent.setComponent(componentName);
        Bundle bundle = new Bundle();
        bundle.putSerializable("download_item_info", itemInfo);
        intent.putExtras(bundle);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("START_INTENT_TYPE", 5);
        appContext.startActivity(intent);
    }

    public void setLatestImage(String latestImage) {
        this.latestImage = latestImage;
    }

    /*
     * 每15分钟通过 alarm 拉起 service 执行 copy to open
     */
    public void scheduleCopyToOpenAlarm() {
        // Request code 0, this action and this class give the same PendingIntent that
        // cancelCopyToOpenAlarm builds, which is how cancel finds it.
        Intent intent = new Intent( "com.drarivik.intent.action.copy_to_open" );
        intent.setClass(this, KBrowserService.class);
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarm = (AlarmManager) getSystemService(ALARM_SERVICE);
        // Cancelling first makes a repeated call replace the schedule instead of adding a second
        // one; the first trigger comes one full interval after now, and RTC_WAKEUP wakes the
        // device for it.
        alarm.cancel(pendingIntent);
        alarm.setRepeating( AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 900000L, 900000L, pendingIntent );
    }

    /**
     * Opens BrowserActivity with START_INTENT_TYPE 6 for the item's view.
     */
    public void openDownloadView(DownloadItemInfo itemInfo) {
        Intent intent = new Intent();
        ComponentName componentName = new ComponentName(appContext.getPackageName(), "com.drarivik.browser.screen.BrowserActivity");
        intent.setComponent(componentName);
        Bundle bundle = new Bundle();
        bundle.putSerializable("download_item_info", itemInfo);
        intent.putExtras(bundle);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("START_INTENT_TYPE", 6);
        appContext.startActivity(intent);
    }

    public void setLatestVideo(String latestVideo) {
        this.latestVideo = latestVideo;
    }

    /**
     * Rebuilds the PendingIntent identically to scheduleCopyToOpenAlarm so AlarmManager matches
     * and cancels that repeating alarm.
     */
    public void cancelCopyToOpenAlarm() {
        Intent intent = new Intent( "com.drarivik.intent.action.copy_to_open" );
        intent.setClass(this, KBrowserService.class);
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarm = (AlarmManager) getSystemService(ALARM_SERVICE);
        alarm.cancel(pendingIntent);
    }

    public void setLatestOtherFile(String latestOtherFile) {
        this.latestOtherFile = latestOtherFile;
    }

    /**
     * Sends START_INTENT_TYPE 14 with only the key and no put_value.
     */
    public void sendPreferenceKey(String key) {
        Intent intent = createSettingIntent();
        intent.putExtra("START_INTENT_TYPE", 14);
        intent.putExtra("put_key", key);
        dispatchIntent(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        appContext = getApplicationContext();
        // Published before the rest of setup, so getInstance can return the service while onCreate
        // is still running.
        instance = this;
        // Crash log upload runs on this separate thread through serviceHandler rather than on the
        // main thread.
        HandlerThread thread = new HandlerThread("service_handler");
        thread.start();
        looper = thread.getLooper();
        serviceHandler = new ServiceHandler(looper);
        statusReceiver.registerActionReceiver(this);
        // The controller is initialized before observers and network listeners are attached to it.
        DownloadController.getInstance().init(appContext);
        // On the first creation in a process the static notifier is still null when it is passed
        // here.
        DownloadController.getInstance().removeObserver(downloadNotifier);
        downloadNotifier = new DownloadNotifier();
        DownloadController.getInstance().addObserver(downloadNotifier);
        // Network changes reach downloads because the controller itself is registered as the
        // manager's listener.
        NetworkStatusManager.getInstance().init(appContext,
                BackgroundExecutor.getExecutor(2));
        NetworkStatusManager.getInstance().addListener(DownloadController.getInstance());
        // Created last, so an addItemType call before this point only bumps the counter.
        downloadItemTypes = new ArrayList<String>();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Behavior logs are flushed before teardown so recorded events are written out.
        UserBehaviorLogManager.getInstance().flush();

        statusReceiver.unregisterActionReceiver(this);
        // Cancelling the alarm keeps it from restarting the service every interval after it is
        // destroyed.
        cancelCopyToOpenAlarm();
        if (copyToOpenHelper != null) {
            copyToOpenHelper.destroy();
        }
        // Quitting the looper ends the handler thread; a crash upload message still queued is
        // dropped with it.
        if (looper != null) {
            looper.quit();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries no action to dispatch, so it is only logged.
        if (intent == null) {
            Logger.warn("KBrowserService", "Abnormal case: intent is null from onStartCommand...");
            return START_NOT_STICKY;
        }

        final String action = intent.getAction();
        // Crash upload is posted as message 0 to the handler thread instead of running here.
        if ( "SEND_CRASH_LOG".equals(action) ) {
            if ( serviceHandler != null )
                serviceHandler.sendEmptyMessage( 0 );
        }  else if ( "com.drarivik.intent.action.copy_to_open".equals(action) ) {
            // The watcher and the repeating alarm are started together, only once per service
            // lifetime.
            if ( copyToOpenHelper == null ) {
                copyToOpenHelper = new ClipboardWatcher( this );
                copyToOpenHelper.start();
                scheduleCopyToOpenAlarm();
            }
            // Runs on every copy_to_open, including the alarm's periodic deliveries once the
            // watcher exists.
            if (copyToOpenHelper != null) {
                copyToOpenHelper.hideQuickOpen();
            }
            UserBehaviorLogManager.getInstance().flush();
        } else if ("UPLOAD_APP_EXIST".equals(action)) {
            DeviceUtils.checkAppExist(this);
            // UPLOAD_APP_EXIST records an activity report and then stops the service when
            // copy-to-open is off.
            UserBehaviorLogManager logMgr = UserBehaviorLogManager.getInstance();
            logMgr.reportServiceActive();

            boolean isBrowsingActive = DeviceUtils.isBrowsingActive( appContext );
            HashMap<String, String> param = new HashMap<String, String>();
            param.put("action",  "1");
            // Values are codes: source "1" in normal mode and "2" otherwise; browsing_time "1"
            // when browsing is active and "2" when not.
            param.put("source", BrowserModeUtil.isNormalMode() ? "1" : "2");
            if ( isBrowsingActive ) {
                param.put("browsing_time", "1" );
            } else {
                param.put("browsing_time", "2" );
            }
            param.put("site", "0" );
            param.put("scrollpixel", "0");
            param.put("scrollpercentage", "0");
            StatsReporter.reportEventFlagged( "armorfly_browsing_active", param, true );

            // stopSelf only requests the stop, so the report manager below is still started in
            // this call.
            if ( !isBrowserActive() )
                stopSelf();

            final ReportManager rmgt = ReportManager.getInstance( getApplicationContext() );
            if ( !rmgt.isStarted() )
                rmgt.start();
            
        } else if ( "START_DOWNLOAD_FILE".equals(action) ) {
            // A missing or wrong-typed extra gives null, and then no download starts.
            Request request = (Request) intent.getParcelableExtra("download_request");
            if (request != null) {
                DownloadController.getInstance().startDownload(request);
            }
        } else if ("RESUME_DOWNLOAD".equals(action)) {
            // -1 marks a missing id here and in the other id-based actions.
            long downloadId = intent.getLongExtra("download_id", -1);
            if (downloadId != -1) {
                DownloadController.getInstance().resumeDownload(downloadId);
            }
        } else if ("PAUSE_DOWNLOAD".equals(action)) {
            long downloadId = intent.getLongExtra("download_id", -1);
            if (downloadId != -1) {
                DownloadController.getInstance().pauseDownload(downloadId);
            } else {
                DownloadController.getInstance().hasPendingTasks();
            }
        } else if ("DELETE_DOWNLOAD".equals(action)) {
            // The id array is forwarded as read, together with whether files should be deleted as
            // well.
            long[] ids = intent.getLongArrayExtra("download_id");
            boolean deleteFile = intent.getBooleanExtra("download_delete_file", false);
            DownloadController.getInstance().deleteTasks(ids,
                    deleteFile);
        } else if ("RESTART_DOWNLOAD".equals(action)) {
            long downloadId = intent.getLongExtra("download_id", -1);
            if (downloadId != -1) {
                DownloadController.getInstance().restartDownload(downloadId);
            }
        } else if ("UNINIT_DOWNLOAD".equals(action)) {
            DownloadController.getInstance().release();
        } else if ("GET_DOWNLOAD_TASK_NUM".equals(action)) {
            final boolean param1 = intent.getBooleanExtra("download_task_count_param1", false);
            // The count arrives through the callback and is rebroadcast together with the caller's
            // param1.
            DownloadController.getInstance().queryRunningCount(
                    new DownloadManagerImp.IGetRunningCount() {

                        @Override
                        public void onRunningCount(long count) {
                            sendDownloadTaskCount(count, param1);
                        }
                    });
        } else if ("CLEAR_DOWNLOAD_NOTIFY".equals(action)) {
            DownloadNotifier.cancelAll();
        } else if ("UPDATE_DOWNLOAD_COUNT".equals(action)) {
            // A missing extra sets the thread count to 3.
            int count = intent.getIntExtra("download_thread_count", 3);
            DownloadConfig.setThreadCount(count);
        } else if ("UPDATE_POST_UI_FINISH".equals(action)) {
            // The summary is broadcast before the fields are reset; reversing the order would send
            // empty values.
            sendLatestFiles();
            downloadItemTypes.clear();
            downloadItemNum = 0;
            latestImage = "";
            latestVideo = "";
            latestOtherFile = "";
        } else if ("SET_CHANNEL".equals(action)) {
            // From 8.0 on CampaignTrackingReceiver starts this action with startForegroundService,
            // which must be answered by startForeground.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // On API 26 and above the notification must use an existing channel, so the
                // channel is created before the builder uses its id.
                ApiCompatibilityUtils.ensureNotificationChannelCreated("CM Browser");
                startForeground(13, new NotificationCompat.Builder(this, "CM Browser")
                        .setSmallIcon(com.armorfly.premium.R.drawable.dummy_ae_db).build());
            }
            // The channel is only changed when the intent carries a UTM_SOURCE value.
            String utmSource = intent.getStringExtra("UTM_SOURCE");
            if (utmSource != null) {
                ChannelManager.setChannel(utmSource);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The foreground notification is removed as soon as the channel is stored; it only
                // exists for the duration of this call.
                stopForeground(true);
            }
        } else if ("modify_notification".equals(action)) {
            // A missing id is passed on as -1.
            DownloadNotifier.cancelNotification(intent.getLongExtra("put_value", -1));
        } else if ("SET_DEFAULT_DOWNLOAD_PATH".equals(action)) {
            // A missing put_value stores null as the default path.
            defaultDownloadPath = intent.getStringExtra("put_value");
        } else if ( "SET_JOIN_ME".equals(action) ) {
            // The boolean SET_* actions default to true, so a missing extra stores 1;
            // SET_DOWNLOAD_TOAST_SHOW defaults to false and stores 0.
            joinMe = intent.getBooleanExtra("put_value", true) ? 1 : 0;
        } else if ( "SET_DOWNLOAD_PROTECTION".equals(action) ) {
            downloadProtection = intent.getBooleanExtra("put_value", true) ? 1 : 0;
        } else if ( "SET_DOWNLOAD_TOAST_SHOW_RESET".equals(action) ) {
            // The integer SET_* actions store 0 when the extra is missing.
            downloadToastShowReset = intent.getIntExtra("put_value", 0);
        } else if ( "SET_DOWNLOAD_COUNT".equals(action) ) {
            downloadCount = intent.getIntExtra("put_value", 0);
        } else if ( "SET_NORMAL_EXIT".equals(action) ) {
            normalExit = intent.getBooleanExtra("put_value", true) ? 1 : 0;
        } else if ( "SET_COPY_TO_OPEN".equals(action) ) {
            copyToOpen = intent.getBooleanExtra("put_value", true) ? 1 : 0;
        } else if ( "SET_WIFI_DOWNLOAD_STATUS".equals(action) ) {
            wifiDownloadStatus = intent.getBooleanExtra("put_value", true) ? 1 : 0;
        } else if ( "SET_ALLOW_MOBILE_DOWNLOAD_URL".equals(action) ) {
            // The URL list string, possibly null, is passed on together with the application
            // context.
            String urlList = intent.getStringExtra("put_value");
            NetworkStatusChecker.getInstance().setAllowMobileDownloadUrls(appContext, urlList);
        } else if ("SET_DOWNLOAD_TOAST_SHOW".equals(action)) {
            downloadToastShow = intent.getBooleanExtra("put_value", false) ? 1 : 0;
        } else {
            // Unrecognized actions are only logged; the service keeps running.
            Logger.warn("KBrowserService", "Unknown action: " + action);
        }

        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // new start intents are pending.
        return START_NOT_STICKY;
    }

    /**
     * Handles work on the service_handler thread; message 0, the crash upload, is its only case.
     */
    private final class ServiceHandler extends Handler {

        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 0:
                Logger.info("KBrowserService", "upload crash log in service");
                // Uploads the crash reports, then applies the same stop rule as UPLOAD_APP_EXIST.
                CrashLogManager.getInstance().sendCrashReports(true);
                // When copy-to-open is off, nothing else needs the service after the upload, so it
                // stops itself.
                if ( !isBrowserActive() )
                    stopSelf();
                break;
            }
        }

    }
}
