/*
 * Shows a non-cancelable update prompt of type 1 on the current BrowserActivity instance, with
 * confirm and cancel buttons. Button 0 starts an ApkDownloadHandler download; any other button
 * exits the process when forceUpdate is set. If no activity instance exists, the method returns
 * without showing anything.
 */
package com.drarivik.browser.cmb_update;

import android.content.Context;

import com.drarivik.browser.screen.BrowserActivity;
import com.drarivik.browser.ui.smart.widget.SmartDialog;

public class UpdateDialogLauncher {
	public static void showUpdateDialog(final UpdateInfo info) {

		final Context context = BrowserActivity.getInstance();
		if (context == null)
			return;

		@SuppressWarnings("deprecation")
		SmartDialog dialog = new SmartDialog(context);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);

		dialog.showDialogByType(1, info.updateMessage, null, new String[] { info.confirmButtonText, info.cancelButtonText });
		dialog.setCloseListener(new SmartDialog.KSmartDialogListener() {
			@Override
			public void onDialogClosed(int button, boolean[] checkboxResults) {
				// Only index 0 starts the download; every other index is handled as cancel.
				if (button == 0)// 前往下载
					new ApkDownloadHandler(context, info).startDownload();
				else {// 取消
					if (info.forceUpdate) // 强制升级，但用户点击了取消，退出应用
						System.exit(0);
				}

			}

		});
		dialog.showWithDelay();
	}
}
