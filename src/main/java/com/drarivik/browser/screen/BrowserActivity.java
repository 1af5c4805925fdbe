/*
 * Main browser screen. The constructor stores the object in a static instance read by getInstance,
 * isForeground and the download paths. onCreate either sends a user who has not accepted the
 * agreement to WelcomeActivity or builds the MainController, registers a relay on its event bus
 * and handles the launch intent. Input, menu and lifecycle callbacks are forwarded to the
 * controller. Launch intents, later intents and SYNC_SETTING broadcasts all pass through
 * handleStartIntent, where types 1 to 7 trigger download actions and 8 to 14 write preferences.
 * Download actions from the launch intent wait until onEventMainThread has run once.
 */
package com.drarivik.browser.screen;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.armorfly.premium.R;
import com.drarivik.android.app.CustomActivity;
import com.drarivik.browser.CloudConfig;
import com.drarivik.browser.KBrowserService;
import com.drarivik.browser.MainController;
import com.drarivik.browser.event.BrowserActivityRelay;
import com.drarivik.browser.event.BrowserEvent;
import com.drarivik.browser.env.BrowserPrefs;
import com.drarivik.browser.launch.LaunchState;
import com.drarivik.browser.model.impl.HistoryEntry;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.browser.screen.controller.IActivityController;
import com.drarivik.browser.utils.Logger;
import com.drarivik.debug.DebugLog;
import com.drarivik.download_refactor.DownloadActivityLauncher;
import com.drarivik.download_refactor.DownloadItemInfo;
import com.drarivik.download_refactor.DownloadManagerImp;
import com.drarivik.stats.report.ReportManager;
import com.drarivik.toolkit.download.DownloadActivity;
import com.drarivik.toolkit.download.DownloadManagerHelper;

import java.util.Vector;

public class BrowserActivity extends CustomActivity {

    /**
     * instance is assigned here, before onCreate, and again in onResume, so it points at the
     * newest object of this class.
     */
    public BrowserActivity() {
        LaunchState.markCreated();
        instance = this;
    }

    /**
     * Static, so shared by every object of this class: true between onResume and onPause.
     */
    static boolean isResumed = false;

    static private BrowserActivity instance;

    /**
     * Created in onCreate on the controller path and unregistered in onDestroy.
     */
    private SoftKeyboardWatcher cloudHelper;

    /**
     * Stored together with pendingDownloadItem only when a type 1 launch intent is deferred, and
     * read back in flushPendingDownload.
     */
    private boolean openFileFromNotify;

    public static final BrowserActivity getInstance() {
        return instance;
    }

    /**
     * isInitIntent is true only for the intent from onCreate. Intents without START_INTENT_TYPE do
     * nothing, and the download item and put_key are read for every type, so either may be null
     * for types that do not use them.
     */
    private void handleStartIntent(Intent intent, boolean isInitIntent) {
        int type = intent.getIntExtra("START_INTENT_TYPE", -1);
        if (type == -1) {
            return;
        }

        // Types 8 to 14 only update settings, so the task goes to the background.
        if (isInitIntent) {
            if (type >= 8
                    &&
                    type <= 14) {
                moveTaskToBack(true);
            }
        }

        DownloadItemInfo downloadItemInfo
                = (DownloadItemInfo) intent
                .getSerializableExtra("download_item_info");

        String key = intent.getStringExtra("put_key");

        // Unknown types reach default and do nothing.
        switch (type) {
            case 1: {
                boolean open_file_from_notify = intent.getBooleanExtra("open_file_from_notify", true);
                // Deferred during launch until onEventMainThread sets eventHandled; otherwise the
                // file is opened at once. The immediate path reads downloadItemInfo.id, so the
                // extra must be present there.
                if (isInitIntent && !eventHandled) {
                    this.openFileFromNotify = open_file_from_notify;
                    pendingDownloadItem = downloadItemInfo;
                } else {
                    DownloadActions.openDownloadedFile(instance, open_file_from_notify, downloadItemInfo);
                    DownloadManagerImp.installIfApk(downloadItemInfo.id);
                }
                break;
            }
            case 2: {
                // Types 2 to 6 each initialise DownloadActivityLauncher with the application
                // context before showing a download dialog.
                DownloadActivityLauncher.init(instance.getApplicationContext());
                DownloadManagerHelper.getInstance()
                        .showResumeTipsDialog(instance, downloadItemInfo);
                break;
            }
            case 3: {
                DownloadActivityLauncher.init(instance.getApplicationContext());
                DownloadManagerHelper.getInstance()
                        .showMobileDataDialog(instance, downloadItemInfo);
                break;
            }
            case 4: {
                DownloadActivityLauncher.init(instance.getApplicationContext());
                long downloadItemId = intent
                        .getLongExtra("download_item_id", -1);
                // -1 is the default for a missing extra, in which case no dialog is shown.
                if (downloadItemId != -1) {
                    DownloadManagerHelper.getInstance().showCannotContinueDialog(instance,
                            downloadItemId);
                }
                break;
            }
            case 5: {
                DownloadActivityLauncher.init(instance.getApplicationContext());
                DownloadManagerHelper.getInstance().showRedownloadDialog(instance,
                        downloadItemInfo);
                break;
            }
            case 6: {
                DownloadActivityLauncher.init(instance.getApplicationContext());
                DownloadManagerHelper.getInstance().showMobileDataRetryDialog(instance,
                        downloadItemInfo);
                break;
            }
            case 7: {
                // Same deferral as type 1: the flag is consumed by the next onEventMainThread
                // call.
                if (isInitIntent && !eventHandled) {
                    pendingDownloadFlag = true;
                } else {
                    openDownloadActivity();
                }

                break;
            }
            case 8: {
                // Types 8 to 12 read put_value with the type each case expects, defaulting to 0 or
                // false when absent; type 13 may pass a null string.
                int value = intent.getIntExtra("put_value", 0);
                PrefSettingsModel.getInstance().setPrefInt(key, value);
                break;
            }
            case 9: {
                int value = intent.getIntExtra("put_value", 0);
                PrefSettingsModel.getInstance().putPrefIntNoSync(key, value);
                break;
            }
            case 10: {
                boolean value =
                        intent.getBooleanExtra("put_value", false);
                PrefSettingsModel.getInstance().setPrefBool(key, value);
                break;
            }
            case 11: {
                boolean value =
                        intent.getBooleanExtra("put_value", false);
                PrefSettingsModel.getInstance().putPrefBoolNoSync(key, value);
                break;
            }
            case 12: {
                long value = intent.getLongExtra("put_value", 0);
                PrefSettingsModel.getInstance().putPrefLong(key, value);
                break;
            }
            case 13: {
                String value = intent.getStringExtra("put_value");
                PrefSettingsModel.getInstance().setPrefString(key, value);
                break;
            }
            case 14: {
                PrefSettingsModel.getInstance().removePref(key);
                break;
            }
            default:
                break;

        }
    }

    /**
     * False until an object has been constructed, then the static resumed flag.
     */
    public static boolean isForeground() {
        return instance == null ? false : isResumed;
    }

    private boolean stopped = true;

    private IActivityController controller;

    private BrowserActivityRelay controllerListener;

    /**
     * Stays false until onEventMainThread has started the service once; while false, type 1 and 7
     * launch intents are deferred.
     */
    private boolean eventHandled = false;

    private BroadcastReceiver syncReceiver = null;

    private void registerSyncReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.drarivik.browser.action.SYNC_SETTING");
        // Broadcasts are handled as non-initial intents, so they act at once and never move the
        // task to the back.
        syncReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                handleStartIntent(intent, false);
            }
        };
        registerOwnReceiver(this, syncReceiver, intentFilter);
    }

    /**
     * Registers a receiver that only this app's own broadcasts (the service process sends them)
     * may reach: from API 33 by the export flag, before that by a permission that only this app's
     * signature holds.
     */
    public static void registerOwnReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter,
                    context.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    /**
     * Returns early once the field is null, and swallows any exception from unregisterReceiver,
     * such as an IllegalArgumentException for a receiver that is not registered.
     */
    private void unregisterSyncReceiver() {
        if (syncReceiver == null) {
            return;
        }
        try {
            unregisterReceiver(syncReceiver);
        } catch (Exception ignored) {
        }
        syncReceiver = null;
    }

    /**
     * Deferred type 1 item, cleared by flushPendingDownload.
     */
    private DownloadItemInfo pendingDownloadItem = null;

    /**
     * Set by a deferred type 7 intent and cleared by onEventMainThread.
     */
    private boolean pendingDownloadFlag = false;

    /**
     * Uses the static instance rather than this; a failed start is only printed, leaving the
     * current screen in place.
     */
    private void openDownloadActivity() {
        Intent intent = new Intent(instance, DownloadActivity.class);
        try {
            instance.startActivity(intent);
            instance.overridePendingTransition(R.anim.kui_activity_right_in,
                    R.anim.kui_activity_left_out);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when onCreate took the welcome path, since controller is then never assigned.
     */
    public MainController getMainController() {
        return (MainController) controller;
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent ev) {
        // The controller sees each event first; through the || short-circuit, super's handling
        // runs only when the controller returns false, the same pattern used by the other dispatch
        // and key methods.
        return controller.onGenericMotionEvent(ev) || super.dispatchGenericMotionEvent(ev);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent kevent) {
        return controller.onKeyDownEvent(kevent) || super.dispatchKeyEvent(kevent);
    }

    @Override
    public boolean dispatchKeyShortcutEvent(KeyEvent event) {
        return controller.onKeyUpEvent(event) || super.dispatchKeyShortcutEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean result = false;
        // An ArrayIndexOutOfBoundsException from either handler is swallowed and the touch is
        // reported as not consumed.
        try {
            return controller.onTouchEvent(ev) || super.dispatchTouchEvent(ev);
        } catch (ArrayIndexOutOfBoundsException e) {
            return result;
        }

    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent ev) {
        return controller.onTrackballEvent(ev) || super.dispatchTrackballEvent(ev);
    }

    @Override
    public void onActionModeFinished(ActionMode mode) {
        super.onActionModeFinished(mode);
        controller.onActionModeFinished(mode);
    }

    @Override
    public void onActionModeStarted(ActionMode mode) {
        super.onActionModeStarted(mode);
        controller.onActionModeStarted(mode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results go only to the controller; super is not called.
        controller.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (controller != null) {
            controller.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return controller.onContextItemSelected(item) || super.onContextItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before the agreement check, so the welcome path registers it too, and
        // onDestroy removes it on both paths.
        registerSyncReceiver();
        if (BrowserPrefs.isFirstLaunch()) {
            BrowserPrefs.markLaunch(false, true);
        }

        DebugLog.refreshEnabled();

        if (!BrowserPrefs.isAgreementAccepted()) {
            gotoWelcome();
        } else {
            getWindow().setFormat(PixelFormat.TRANSLUCENT);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

            // The relay registered on the controller's event bus here is removed in onDestroy; the
            // launch intent is handled before the saved state is restored.
            controller = new MainController(this, savedInstanceState);
            controllerListener = new BrowserActivityRelay(this);
            getMainController().getEventBus().register(controllerListener);

            handleStartIntent(getIntent(), true);
            controller.onRestoreState(savedInstanceState);

            CloudConfig.getInstance().refreshRecommendedSite();
            cloudHelper = new SoftKeyboardWatcher(this,
                    getMainController().getEventBus());

            ReportManager.getInstance(this.getApplicationContext()).onActivityCreated();
            // On API 23 and later write access to storage is requested with request code 1
            // whenever it is not yet granted; the answer arrives in onRequestPermissionsResult.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                        PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                1);
                    } else {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                1);
                    }
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return controller.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterSyncReceiver();
        // controller is null on the welcome path, so then only the receiver is removed.
        if (controller != null) {
            if (getMainController().getEventBus() != null
                    &&
                    controllerListener != null) {
                getMainController().getEventBus().unregister(controllerListener);
                controllerListener = null;
            }
            controller.onDestroy();
            if (cloudHelper != null) {
                cloudHelper.unregister();
            }
        }
    }

    public void onEventMainThread(BrowserEvent event) {
        // Handle download activity needed after first call.
        if (pendingDownloadFlag) {
            // Opens a download screen deferred from the launch intent, once; the flag is cleared
            // after the start attempt.
            openDownloadActivity();
            pendingDownloadFlag = false;
        }

        // From API 26 an app in the background may not start a service, so there the service is
        // started only in the foreground; otherwise eventHandled stays false and the next event
        // tries again.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                ||
                isForeground()) {
            Intent startIntent = new Intent("UPDATE_POST_UI_FINISH");
            // Explicit component, so the action string is delivered only to KBrowserService.
            startIntent.setComponent(new ComponentName(instance, KBrowserService.class));
            instance.startService(startIntent);
            eventHandled = true;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return controller.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return controller.onKeyUp(keyCode, event) || super.onKeyUp(keyCode, event);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (controller != null) {
            controller.onRestart();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Logger.debug("BrowserActivity", "----------------------onNewIntent");
        // setIntent comes first so later getIntent calls see this intent; it is handled as
        // non-initial, so download actions run at once.
        setIntent(intent);
        handleStartIntent(intent, false);

        if (controller != null) {
            controller.onNewIntent(intent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return controller.onOptionsItemSelected(item);
    }

    @Override
    public void onOptionsMenuClosed(Menu menu) {
        controller.onCreateContextMenu(menu);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared before the controller pauses, so isForeground is already false during
        // controller.onPause.
        isResumed = false;
        if (controller != null) {
            controller.onPause();

        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return controller.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions,
            int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        &&
                        grantResults[0]
                                ==
                                PackageManager.PERMISSION_GRANTED) {
                }
                return;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isResumed = true;
        // Reassigned so the static reference returns to this object once it resumes.
        instance = this;
        if (controller != null) {
            controller.onResume();
        }

        // The resume is recorded after the controller has resumed.
        LaunchState.markResumed();

        ReportManager.getInstance(this.getApplicationContext()).onActivityResumed();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        controller.onSaveState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (controller != null) {
            controller.onStart();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (controller != null) {
            controller.onStop();
        }
        stopped = true;
    }

    /**
     * false when there is no main controller; otherwise the controller's result.
     */
    public boolean handleItems(Vector<HistoryEntry> items) {
        return getMainController() != null ? getMainController().setTabItems(items) : false;
    }

    /**
     * Consumes a type 1 download deferred in handleStartIntent: opens it with the stored
     * openFileFromNotify flag, passes its id to installIfApk, and clears it so it runs only once.
     */
    public void flushPendingDownload() {
        if (pendingDownloadItem != null) {
            DownloadActions.openDownloadedFile(
                    instance, openFileFromNotify, pendingDownloadItem);
            DownloadManagerImp.installIfApk(pendingDownloadItem.id);
            pendingDownloadItem = null;
        }
    }

    private void gotoWelcome() {
        // finish() removes this activity, so going back from the welcome screen does not return
        // here.
        BrowserPrefs.menuBarEnabled = false;
        startActivity(new Intent(this, WelcomeActivity.class));
        finish();
    }
}
