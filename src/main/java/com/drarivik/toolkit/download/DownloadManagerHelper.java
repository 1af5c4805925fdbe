/*
 * Shows the download prompts for an invalid link, an unusable save folder, a download that cannot
 * continue, a resume notice, mobile data use and re-downloading, and turns the button pressed into
 * a download action. Most show methods first check ProcessUtils.isMainProcess. In the main process
 * they build a SmartDialog whose close listener acts on operateType 0, the first button; in any
 * other process they pass the item or id to KBrowserService instead. The mobile data prompts lead
 * into other prompts: continuing goes through resumeTask, which resumes or falls back to
 * showCannotContinueDialog, and the retry variant opens showRedownloadDialog.
 */
package com.drarivik.toolkit.download;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;

import com.armorfly.premium.R;
import com.drarivik.browser.KApplication;
import com.drarivik.browser.KBrowserService;
import com.drarivik.browser.model.impl.manager.UserBehaviorLogManager;
import com.drarivik.browser.privatealbum.LocationSelectionActivity;
import com.drarivik.browser.privatealbum.utils.AlbumStorage;
import com.drarivik.browser.stats.WindowStats;
import com.drarivik.browser.ui.smart.widget.SmartDialog;
import com.drarivik.browser.utils.DeviceUtils;
import com.drarivik.download_refactor.DownloadController;
import com.drarivik.download_refactor.DownloadItemInfo;
import com.drarivik.download_refactor.dialog.BaseDownloadDialog;
import com.drarivik.download_refactor.netstatus_manager.NetworkStatusChecker;
import com.drarivik.toolkit.ToolkitActivity;

import ks.cm.antivirus.common.utils.ProcessUtils;

public class DownloadManagerHelper {
    private static final String RESTART_ACTION = "RESTART_DOWNLOAD";
    /**
     * Set only by initContext and read only by showInvalidUrlDialog; every other method takes its
     * context as a parameter.
     */
    private Context context;
    private static DownloadManagerHelper Instance = null;

    /**
     * Creates the helper lazily on the first call and returns that same instance on every later
     * call.
     */
    public static DownloadManagerHelper getInstance() {
        if (Instance == null) {
            Instance = new DownloadManagerHelper();
        }
        return Instance;
    }

    public void showInvalidUrlDialog(long id, String url) {
        // Refreshes the context from the application's top context on each call, so the dialog
        // attaches to whatever is in front at that moment rather than to a context captured
        // earlier.
        initContext();
        InvalidUrlDialog dialog = new InvalidUrlDialog(id, url, this.context);
        dialog.show();
    }

    public void showSaveDirUnavailableDialog(Context context) {
        SaveDirDialog dialog = new SaveDirDialog(context);
        dialog.show();
    }

    /**
     * Prompt for a save folder that cannot be used; button 0 opens a screen for picking another
     * location, and button 1 does nothing.
     */
    public class SaveDirDialog extends BaseDownloadDialog {
        public SaveDirDialog(Context context) {
            this.context = context;
            // Type 1 with no options and two buttons, the same layout the SmartDialog methods
            // below request through showDialogByType(1, ...).
            this.dialogType = 1;
            this.title = getString(R.string.download_save_dir_unavailable);
            this.options = null;
            this.buttons = new String[]{getString(R.string.btn_download_change), getString(R.string.btn_download_cancel)};
        }

        @Override
        public void prepare() {
            // Preparing only logs a behaviour event, through isFileExists with the label "0".
            isFileExists("0");
        }

        @Override
        public void onResult(int which, String checkedResult) {
        }

        @Override
        public void onChecked(int which, boolean[] check) {
            if (which == 0) {
                // With a customized storage location, the toolkit's download-location settings
                // layout opens; otherwise LocationSelectionActivity is started from the dialog's
                // context.
                if (AlbumStorage.isStorageCustomized()) {
                    ToolkitActivity.startToolkit(this.context, R.layout.setting_download_location_activity);
                } else {
                    Intent intent = new Intent(this.context, LocationSelectionActivity.class);
                    this.context.startActivity(intent);
                }
            }
        }

        @Override
        public void onDialogCanceled(DialogInterface dialog) {
        }

        /**
         * Only reports a user-behaviour event with hasDir as its label; nothing is checked on
         * disk.
         */
        private void isFileExists(String hasDir) {
            UserBehaviorLogManager.reportWithLabel("78", "0", hasDir);
        }
    }

    /**
     * Prompt for a download whose link failed; the first button removes the task and opens the
     * link in a browser, and the second does nothing.
     */
    public class InvalidUrlDialog extends BaseDownloadDialog {
        final long downloadId;
        final String url;

        /**
         * The id arrives boxed and is unboxed into the final field; showInvalidUrlDialog passes a
         * primitive long, so the value is never null on that path.
         */
        private InvalidUrlDialog(Long downloadId, String url, Context context) {
            this.context = context;
            this.url = url;
            this.downloadId = downloadId;
            this.dialogType = 1;
            this.title = getString(R.string.download_dialog_url_invalid);
            this.options = null;
            this.buttons = new String[]{getString(R.string.download_btn_access), getString(R.string.btn_download_cancel)};
        }

        @Override
        public void prepare() {
        }

        @Override
        public void onResult(int which, String checkedResult) {
        }

        @Override
        public void onChecked(int which, boolean[] check) {
            if (which == 0) {
                String url = this.url;
                // Deletes the task first, passing true through to deleteTasks, then opens the
                // stored url with a fixed source tag string.
                DownloadController.getInstance().deleteTasks(new long[]{this.downloadId}, true);
                DeviceUtils.openUrl(this.context, url, "_load_url_from_kbrowser_download_");
            }
        }

        @Override
        public void onDialogCanceled(DialogInterface dialog) {
        }
    }

    public void initContext() {
        this.context = KApplication.getInstance().getTopContext();
    }

    /**
     * Unlike showRedownloadDialog, re-download here is not done through the controller: the close
     * listener sends an intent to KBrowserService, under the API-level check below. Outside the
     * main process no dialog is shown, and the service opens the download by id.
     */
    public void showCannotContinueDialog(final Context context, final long downloadId) {
        if (ProcessUtils.isMainProcess(context)) {
            SmartDialog sd = new SmartDialog(context);
            sd.showDialogByType(1, context.getResources().getString(R.string.download_dialog_url_cant_continue), null, new String[]{context.getResources().getString(R.string.s_download_lable_redownload), context.getResources().getString(R.string.s_dialog_cancel)});
            sd.setCloseListener(new SmartDialog.KSmartDialogListener() {
                @Override
                public void onDialogClosed(int operateType, boolean[] checkedResult) {
                    // Any operateType other than 0 (the re-download button) does nothing.
                    if (operateType == 0) {
                        // From API 26 on, background services can only be started while the app is in front
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || KApplication.getInstance().getCurrentActivity() != null) {
                            // The restart goes to KBrowserService as RESTART_DOWNLOAD, with the id
                            // in the "download_id" extra. On API 26 and later, with the app in the
                            // background, nothing is sent.
                            Intent service = new Intent(DownloadManagerHelper.RESTART_ACTION);
                            // Naming the component makes the intent explicit, which Android
                            // requires for startService from API 21 on.
                            service.setComponent(new ComponentName(context, KBrowserService.class));
                            service.putExtra("download_id", downloadId);
                            context.startService(service);
                        }
                    }
                }
            });
            sd.show();
            // Returning here keeps the non-main-process fallback below from also running.
            return;
        }
        KBrowserService.getInstance().openDownloadById(downloadId);
    }

    /**
     * Notice that a download is resuming; the first button pauses it by item.id. It is shown with
     * showWithDelay rather than show, and outside the main process the service opens the item
     * instead.
     */
    public void showResumeTipsDialog(final Context context, final DownloadItemInfo item) {
        if (ProcessUtils.isMainProcess(context)) {
            SmartDialog sd = new SmartDialog(context);
            sd.showDialogByType(1, context.getResources().getString(R.string.s_download_text_resuming_tips), null, new String[]{context.getResources().getString(R.string.s_download_lable_pause), context.getResources().getString(R.string.s_dialog_cancel)});
            sd.setCloseListener(new SmartDialog.KSmartDialogListener() {
                @Override
                public void onDialogClosed(int operateType, boolean[] checkedResult) {
                    if (operateType == 0) {
                        DownloadController.getInstance().pauseDownload(item.id);
                    }
                }
            });
            sd.showWithDelay();
            return;
        }
        KBrowserService.getInstance().openDownloadItem(item);
    }

    /**
     * Asks whether to continue on mobile data; on continue, permission is recorded for item.key
     * before anything resumes.
     */
    public void showMobileDataDialog(final Context context, final DownloadItemInfo item) {
        if (ProcessUtils.isMainProcess(context)) {
            SmartDialog sd = new SmartDialog(context);
            sd.showDialogByType(1, context.getResources().getString(R.string.s_download_hint_mobile), null, new String[]{context.getResources().getString(R.string.s_download_lable_continue), context.getResources().getString(R.string.s_download_lable_pause)});
            sd.setCloseListener(new SmartDialog.KSmartDialogListener() {
                @Override
                public void onDialogClosed(int operateType, boolean[] checkedResult) {
                    if (operateType == 0) {
                        NetworkStatusChecker.getInstance().allowMobileData(context, item.key);
                        // Without partial support, resumeTask checks again, finds false and shows
                        // the cannot-continue prompt; with support, the download resumes in place.
                        if (!DownloadController.getInstance().isPartialSupported(item.id)) {
                            DownloadManagerHelper.this.resumeTask(context, item);
                        } else {
                            DownloadController.getInstance().resumeDownload(item.id);
                        }
                        // Every outcome reports WindowStats with 5 as the first and third
                        // argument; the second is 4 for continue, 3 for operateType 1, 9 for
                        // operateType 3, 8 on cancel and 1 once the prompt is requested.
                        WindowStats.reportWindow(5, 4, 5);
                    } else if (operateType == 1) {
                        WindowStats.reportWindow(5, 3, 5);
                    } else if (operateType == 3) {
                        WindowStats.reportWindow(5, 9, 5);
                    }
                }
            });
            // Cancelling the dialog is reported through this listener, apart from the button
            // outcomes handled by the close listener.
            sd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    WindowStats.reportWindow(5, 8, 5);
                }
            });
            sd.showWithDelay();
            WindowStats.reportWindow(5, 1, 5);
            return;
        }
        KBrowserService.getInstance().openDownloadRecord(item);
    }

    /**
     * Re-download prompt whose first button calls restartDownload directly in this process;
     * outside the main process the service opens the download's details.
     */
    public void showRedownloadDialog(final Context context, final DownloadItemInfo item) {
        if (ProcessUtils.isMainProcess(context)) {
            SmartDialog sd = new SmartDialog(context);
            sd.showDialogByType(1, context.getResources().getString(R.string.download_dialog_url_cant_continue), null, new String[]{context.getResources().getString(R.string.s_download_lable_redownload), context.getResources().getString(R.string.s_dialog_cancel)});
            sd.setCloseListener(new SmartDialog.KSmartDialogListener() {
                @Override
                public void onDialogClosed(int operateType, boolean[] checkedResult) {
                    if (operateType == 0) {
                        DownloadController.getInstance().restartDownload(item.id);
                    }
                }
            });
            sd.show();
            return;
        }
        KBrowserService.getInstance().openDownloadDetail(item);
    }

    /**
     * Same prompt and reporting as showMobileDataDialog, but continuing records mobile data
     * permission and then opens the re-download prompt, so the user confirms twice.
     */
    public void showMobileDataRetryDialog(final Context context, final DownloadItemInfo item) {
        if (ProcessUtils.isMainProcess(context)) {
            SmartDialog sd = new SmartDialog(context);
            sd.showDialogByType(1, context.getResources().getString(R.string.s_download_hint_mobile), null, new String[]{context.getResources().getString(R.string.s_download_lable_continue), context.getResources().getString(R.string.s_download_lable_pause)});
            sd.setCloseListener(new SmartDialog.KSmartDialogListener() {
                @Override
                public void onDialogClosed(int operateType, boolean[] checkedResult) {
                    if (operateType == 0) {
                        NetworkStatusChecker.getInstance().allowMobileData(context, item.key);
                        DownloadManagerHelper.this.showRedownloadDialog(context, item);
                        WindowStats.reportWindow(5, 4, 5);
                    } else if (operateType == 1) {
                        WindowStats.reportWindow(5, 3, 5);
                    } else if (operateType == 3) {
                        WindowStats.reportWindow(5, 9, 5);
                    }
                }
            });
            sd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    WindowStats.reportWindow(5, 8, 5);
                }
            });
            sd.showWithDelay();
            WindowStats.reportWindow(5, 1, 5);
            return;
        }
        KBrowserService.getInstance().openDownloadView(item);
    }

    /**
     * Resumes in place when the controller reports partial support for item.id; otherwise asks
     * about re-downloading, and that path uses only the id.
     */
    public void resumeTask(Context context, DownloadItemInfo item) {
        if (DownloadController.getInstance().isPartialSupported(item.id)) {
            DownloadController.getInstance().resumeDownload(item.id);
        } else {
            showCannotContinueDialog(context, item.id);
        }
    }
}
