/*
 * Static helpers that decide what happens when a finished download is opened.
 * handleVirusNotifyClick, handleDownloadOpen and openDownloadedFile all lead into
 * handleDownloadOpenInternal or openDownloadedFileInternal, and both of those first check the
 * process: outside the main process the work is forwarded to KBrowserService. In the main process,
 * the download-protection setting and the task's safeStatus choose between the warning dialog of
 * showVirusDialog and opening the file through AlbumActivity. Missing files and paths without
 * access produce SmartDialog prompts, and launch failures produce toasts. openFileWithPermission
 * is a separate path that hands a raw path to FileUtils.openFile.
 */
package com.drarivik.browser.screen;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.armorfly.premium.R;
import com.drarivik.browser.BrowserEngine;
import com.drarivik.browser.KApplication;
import com.drarivik.browser.KBrowserService;
import com.drarivik.browser.model.impl.FileAccessChecker;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.browser.model.impl.manager.UserBehaviorLogManager;
import com.drarivik.browser.privatealbum.AlbumActivity;
import com.drarivik.browser.privatealbum.utils.FileTypes;
import com.drarivik.browser.ui.smart.widget.PopupRateController;
import com.drarivik.browser.ui.smart.widget.RateDialog;
import com.drarivik.browser.ui.smart.widget.SmartDialog;
import com.drarivik.browser.utils.FileUtils;
import com.drarivik.download_refactor.DownloadController;
import com.drarivik.download_refactor.DownloadItemInfo;
import com.drarivik.download_refactor.DownloadManagerImp;

import java.io.File;
import java.util.HashMap;

import ks.cm.antivirus.common.utils.ProcessUtils;
import text.style.font.util.TextStyler;

public class DownloadActions {
	public static String DELETE_CLICK_KEY = "is_delete_click";
	
	/**
	 * Acts only on bundles carrying the notification-click flag. The task id and the safe status
	 * come from the bundle, and the bundle's status overwrites the task's safeStatus before the
	 * normal open flow runs; missing keys read as 0 through the Bundle defaults.
	 */
	public static void handleVirusNotifyClick(Context context, Bundle bundle){
    	if (bundle == null){
    		return;
    	}
    	if (!bundle.getBoolean("com.drarivik.intent.action.nofity_manager_virus_onclick", false)) {
    		return;
    	}
    	long id = bundle.getLong("com.drarivik.browser.screen.DownloadTask.id");
    	// An id with no matching task is ignored without any message.
    	DownloadItemInfo dti = DownloadController.getInstance().getTask(id);
    	if (dti != null) {
    		dti.safeStatus = bundle.getInt("com.drarivik.browser.DownloadTask.virus");
    		handleDownloadOpen(context, dti);
    	}
    }
	
	/**
	 * Builds and shows the warning dialog for a flagged download. Status 1 gets level-0 artwork
	 * and the ad wording; every other status gets level-1 artwork and the malware wording.
	 * allowOpenAnyway decides whether the left button opens the file or only dismisses the dialog.
	 */
	public static void showVirusDialog(final DownloadItemInfo info, final boolean allowOpenAnyway){
		final  Context context = KApplication.getInstance().getTopContext();
		final int virusType = info.safeStatus;

		Context kc = KApplication.getInstance().getTopContext();
		final Dialog dialog = new Dialog(kc,R.style.open_download_apk_dialog);
		dialog.setContentView(R.layout.browser_download_open_alter_dialog);
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();

		float density = kc.getResources().getDisplayMetrics().density;
		int width = kc.getResources().getDisplayMetrics().widthPixels;
		int height = kc.getResources().getDisplayMetrics().heightPixels;
		if (width > height) {
			// The dialog width is the shorter screen side minus 20dp, rounded: density 2.0 on a
			// 1080x1920 screen gives (540 - 20) * 2 + 0.5 = 1040.5, truncated to 1040.
			width = (int) (((height / density) - 20) * density + 0.5f);
		}else{
			width = (int) (((width / density) - 20)* density + 0.5f);
		}
		lp.width = width;
		dialog.getWindow().setAttributes(lp);

		final ImageView titleBkView = (ImageView) dialog.getWindow().findViewById(R.id.browser_open_apk_alert_title_bk);
		final ImageView logoView = (ImageView) dialog.getWindow().findViewById(R.id.browser_open_apk_alert_logo);
		final TextView mTitle = (TextView) dialog.getWindow().findViewById(R.id.browser_open_apk_alert_title);
		final TextView  mContent = (TextView)dialog.getWindow().findViewById(R.id.browser_open_apk_alert_content);
		final Button mButtonA = (Button) dialog.getWindow().findViewById(R.id.browser_open_apk_alert_button_a);
		final Button mButtonB = (Button) dialog.getWindow().findViewById(R.id.browser_open_apk_alert_button_b);
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//dialog存在并且弹出
				if(dialog != null && dialog.isShowing())
				{
					if(v.getId() == R.id.browser_open_apk_alert_button_a ){
						// 左面是打开  右边是删除
						if(1 == virusType) {
							// Both branches send the url and the file name; only the second report
							// argument differs, "1" for status 1 and "0" otherwise.
							HashMap<String, String> data = new HashMap<String, String>();
							data.put("value", info.url);
							data.put("value1", info.getFileName());
							UserBehaviorLogManager.reportWithParams("54", "1", data);
						} else {
							HashMap<String, String> data = new HashMap<String, String>();
							data.put("value", info.url);
							data.put("value1", info.getFileName());
							UserBehaviorLogManager.reportWithParams("54", "0", data);
						}

						// Without allowOpenAnyway the left button only logs and closes. With it
						// the file opens through openDownloadedFile, which still runs the process
						// and access checks.
						if(!allowOpenAnyway){
							dialog.dismiss();
							return;
						}
						openDownloadedFile(context, info);
					}else if(v.getId() == R.id.browser_open_apk_alert_button_b ){
						// 删除
						if(1 == virusType) {
							HashMap<String, String> data = new HashMap<String, String>();
							data.put("value", "1");
							UserBehaviorLogManager.reportWithParams("53", "1", data);
						} else {
							HashMap<String, String> data = new HashMap<String, String>();
							data.put("value", "1");
							UserBehaviorLogManager.reportWithParams("53", "0", data);
						}

						long[] ids = new long[1];
						ids[0] = info.id;
						// Deletion goes through DownloadController with a one-element id array;
						// afterwards the toast appears, followed by a rating prompt if
						// PopupRateController allows one.
						DownloadController.getInstance().deleteTasks(ids, true);

						Toast.makeText(context,context.getResources().getString(R.string.s_download_apk_delete) , Toast.LENGTH_SHORT).show();

						PopupRateController rc = new PopupRateController(context, RateDialog.RatePromptType.VIRUSCHECK);
						if (rc.shouldShow()) {
							rc.showDialog();
						}
					}
					// Reached after either button's action, so any click closes the dialog; the
					// early return above is the only other exit.
					dialog.dismiss();
				}
			}
		};

		mButtonA.setOnClickListener(listener);
		mButtonB.setOnClickListener(listener);

		String s = null;
		if(1 == virusType){// 广告软件
			titleBkView.getBackground().setLevel(0);
			logoView.setImageLevel(0);

			//弹框标题
			mTitle.setText(context.getResources().getString(R.string.s_download_apk_unsolicited_ad));
			//弹框正文
			s = String.format(context.getResources().getString(R.string.download_viruscheck_ad_notice), info.getFileName());
			mContent.setText(s);
			mButtonA.setText(context.getResources().getString(allowOpenAnyway?R.string.download_apk_open_anyway:R.string.download_apk_ignore));
			mButtonB.setText(context.getResources().getString(R.string.download_apk_delete));
		}else{ // 病毒 
			titleBkView.getBackground().setLevel(1);
			logoView.setImageLevel(1);

			mTitle.setText(context.getResources().getString(R.string.s_download_apk_malware));
			// 弹框正文
			s = String.format(context.getResources().getString(R.string.download_viruscheck_virus_notice), info.getFileName());
			mContent.setText(s);
			mButtonA.setText(context.getResources().getString(allowOpenAnyway?R.string.download_apk_open_anyway:R.string.download_apk_ignore));
			mButtonB.setText(context.getResources().getString(R.string.download_apk_delete));
		}
		
		// Only the delete button is drawn with fake bold text.
		mButtonB.getPaint().setFakeBoldText(true);

		TextStyler.applyStyle(BrowserEngine.getAppContext(), mTitle);
		TextStyler.applyStyle(BrowserEngine.getAppContext(), mContent);
		TextStyler.applyStyle(BrowserEngine.getAppContext(), mButtonA);
		TextStyler.applyStyle(BrowserEngine.getAppContext(), mButtonB);
		
		try{
			dialog.show();
		}catch (Exception e){
			// showing may fail when the window is no longer valid
		}
	}

	/**
	 * 
	 * open a file. handle exception when file is removed after download or other case
	 */
	public static boolean openDownloadedFile(Context context, DownloadItemInfo dti) {
	    return openDownloadedFile(context, false, dti);
	}
	
	public static boolean openDownloadedFile(Context context, boolean fromNotify, DownloadItemInfo dti) {
	    // Both public overloads pass isFromToast as false; only callers of
	    // openDownloadedFileInternal can set it.
	    return openDownloadedFileInternal(context, fromNotify, dti, false);

	}
	

	
	public static boolean openDownloadedFileInternal(Context context, 
				boolean fromNotify, final DownloadItemInfo dti, boolean isFromToast) {
		// 区分KBrowserService进程和其他进程
		if (!ProcessUtils.isMainProcess(context)) {
			// In a secondary process the request is handed to KBrowserService and reported as
			// success without checking access or existence here.
			KBrowserService.getInstance().openDownloadFile(fromNotify, dti);
			return true;
		}
		
		// Without read/write access, an OK-only SmartDialog explains the storage failure and the
		// method returns false.
		if (!hasTaskFileAccess(dti)) {
			final SmartDialog sdialog = new SmartDialog(context);
			String[] btns = new String[1];
			btns[0] = context.getResources().getString(R.string.s_general_ok);
			sdialog.showDialogByType(0, context.getResources().getString(R.string.s_download_op_sdcard_faild), null, btns);
			sdialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {

				}
			});
			sdialog.showWithDelay();
			return false;
		} else {
			try { 
				File f = new File(dti.filePath);
				if (f.exists()) {
					// NEW_TASK is set because the context may not be an Activity, and Android
					// requires that flag when starting an activity from a non-Activity context.
					Intent intent = new Intent(context, AlbumActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra("EXTRA_OPEN_FILE_FROM_NOTIFY", fromNotify);  
					intent.putExtra("EXTRA_OPEN_FILE_FROM_TOAST", isFromToast);  
					
					// Images are detected from the file itself and videos from the path's file
					// type. The static media type is set on AlbumActivity before it starts (1 for
					// images, 2 for videos), and any other file is passed as the File object under
					// the third-party extra.
					if (FileTypes.isImageFile(f)) {
						AlbumActivity.setMediaType(1);
						intent.putExtra("EXTRA_VIEW_SINGLE_IMAGE", true);
						intent.putExtra("EXTRA_IMAGE_PATH", dti.filePath);
					} else {
						if ("video".equals(FileUtils.getFileType(dti.filePath))) {
							AlbumActivity.setMediaType(2);
							intent.putExtra("EXTRA_VIEW_SINGLE_VIDEO", true);
							intent.putExtra("EXTRA_VIDEO_PATH", dti.filePath);
						} else {
							intent.putExtra("EXTRA_VIEW_SINGLE_3RD", true);
							intent.putExtra("EXTRA_3RD_FILE", f);
						}
					}
					
					context.startActivity(intent);
				} else {
					String msg = context.getResources().getString(R.string.s_download_alert_no_file);
					final SmartDialog sd = new SmartDialog(context);
					String[] btncontent = new String[2];
					btncontent[0] = context.getResources().getString(R.string.s_general_ok);
					btncontent[1] = context.getResources().getString(R.string.s_general_cancel);
					// For a missing file, choosing the first button (close type 0) restarts the
					// download by task id; any other close does nothing.
					sd.showDialogByType(1, msg, new String[0],btncontent);
					sd.setCloseListener(new SmartDialog.KSmartDialogListener() {
						@Override
						public void onDialogClosed(int closetype, boolean[] checkStatus) {
							if(closetype == 0)
							{
								DownloadController.getInstance().restartDownload(dti.id);
							}
						}
					});
					sd.showWithDelay();
					return false;
				}
			} catch (ActivityNotFoundException e) {
				Toast.makeText(context, context.getResources().getString(R.string.s_download_not_acceptable), Toast.LENGTH_SHORT).show();
				return false;
			} catch (SecurityException e) {
				Toast.makeText(context, context.getResources().getString(R.string.s_download_not_acceptable), Toast.LENGTH_SHORT).show();
				return false;
			}
		}	
		// Reached only after startActivity returned without an exception.
		return true;
	}
	
	/*
	 * is an apk file?
	 */
	@SuppressLint("DefaultLocale")
    public static boolean isApkFile(final DownloadItemInfo dti) {
		// True only for a non-null path ending in .apk in any letter case, and only while download
		// protection is on, so with protection off no file counts as an apk.
		return (dti.filePath != null && dti.filePath.toLowerCase().endsWith(".apk")) 
		        && PrefSettingsModel.getInstance().isDownloadsProtection();
	}

	/**
	 * determine if can read/write file
	 */
	public static boolean hasFileAccess(String path) {
		return FileAccessChecker.hasAccess(BrowserEngine.getAppContext(), path);
	}
	
	
	/**
	 * Opens any path with FileUtils.openFile using the top context. A non-zero result code shows a
	 * toast, yet the method still returns true; false comes only from a missing file, no access,
	 * or a caught exception.
	 */
	public static boolean openFileWithPermission(String filePath, int flags) {
		Context context = KApplication.getInstance().getTopContext();
		if (hasFileAccess(filePath)) {
			try {
				File f = new File(filePath);
				if (f.exists()) {
					int retcode = FileUtils.openFile(context, f, flags);
					if (retcode != 0) {
						Toast.makeText(context, context.getResources().getString(R.string.s_download_not_acceptable), Toast.LENGTH_SHORT).show();
					}
				} else {
					// Unlike the download path, this missing-file dialog takes no action on either
					// button.
					String msg = context.getResources().getString(R.string.s_download_alert_no_file);
					final SmartDialog sd = new SmartDialog(context);
					String[] btncontent = new String[2];
					btncontent[0] = context.getResources().getString(R.string.s_general_ok);
					btncontent[1] = context.getResources().getString(R.string.s_general_cancel);
					sd.showDialogByType(1, msg, new String[0],btncontent);
					sd.setCloseListener(new SmartDialog.KSmartDialogListener() {
						@Override
						public void onDialogClosed(int closetype, boolean[] checkStatus) {
							
						}
					});
					sd.showWithDelay();
					return false;
				}
			} catch (ActivityNotFoundException e) {
				Toast.makeText(context, context.getResources().getString(R.string.s_download_not_acceptable), Toast.LENGTH_SHORT).show();
				return false;
			} catch (SecurityException e) {
				Toast.makeText(context, context.getResources().getString(R.string.s_download_not_acceptable), Toast.LENGTH_SHORT).show();
				return false;
			}
		} else {
			final SmartDialog sdialog = new SmartDialog(context);
			String[] btns = new String[1];
			btns[0] = context.getResources().getString(R.string.s_general_ok);
			sdialog.showDialogByType(0, context.getResources().getString(R.string.s_download_op_sdcard_faild), null, btns);
			sdialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {

				}
			});
			sdialog.showWithDelay();
			return false;
		}
		return true;
	}	

	
	/*
	 * handling of click on download item
	 */
	public static void handleDownloadOpen(Context context, DownloadItemInfo dti){
	    handleDownloadOpen(context, false, dti);
	}
	
	public static void handleDownloadOpen(Context context, boolean fromNotify, DownloadItemInfo dti){
	    handleDownloadOpenInternal(context, fromNotify, dti, false);
	}
	
	/**
	 * A null task is ignored. Otherwise the browsing badge for the path is cleared in the main
	 * process, or the path is sent to KBrowserService in any other process, before anything is
	 * decided about opening.
	 */
	public static void handleDownloadOpenInternal(Context context, boolean fromNotify, DownloadItemInfo dti, boolean isFormToast){
		if (dti == null) {
			return;
		}
		
		if(ProcessUtils.isMainProcess(context)){
			DownloadManagerImp.clearBrowsingBadge(dti.filePath);
		} else {
			KBrowserService.getInstance().sendDownloadDestPath(dti.filePath);

		}
		 
		int virusType = dti.safeStatus;
		// With protection off the safe status is ignored and the file opens directly.
		if (!PrefSettingsModel.getInstance().isDownloadsProtection()) {
			openDownloadedFileInternal(context, fromNotify, dti, isFormToast);
		} else {
			//已开启下载保护功能，且为apk文件
			if (isApkFile(dti) && new File(dti.filePath).exists() &&
					(virusType == 3 || virusType == 1)) {
				// 只处理病毒及广告软件

				if(ProcessUtils.isMainProcess(context)){
					// Statuses 3 and 1 on an apk that exists on disk show the warning with opening
					// allowed; outside the main process the status is forwarded to KBrowserService
					// instead.
					showVirusDialog(dti, true);
				} else {
					KBrowserService.getInstance().sendVirusStatus(dti, true);
				}
			} else if(isApkFile(dti)&&(virusType == 5)) {
				/* 未知
				 * 不提示文件不安全提示框
				*/
			} else {
				// Non-apk files open here, as do apks with a status other than 1, 3 or 5 and apks
				// with status 1 or 3 whose file is missing; an apk with status 5 is neither opened
				// nor warned about.
				openDownloadedFileInternal(context, fromNotify, dti, isFormToast);
			}
		}    
	}

	/**
	 * dti must be non-null; only its path reaches the access check.
	 */
	public static boolean hasTaskFileAccess(final DownloadItemInfo dti) {
		return hasFileAccess(dti.filePath);
	}
}
