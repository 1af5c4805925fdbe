/*
 * Runs the update APK download and its UI. startDownload shows a horizontal progress dialog and
 * downloads on a new thread into the public Downloads folder as cmbupdate.apk, passing this object
 * as the DownloadFile observer. Byte counts become percentages against info.apkSize. When the
 * download ends, the file's MD5 is checked against info.apkMd5. A match opens the system installer
 * through a FileProvider URI, and a mismatch or failure shows an error dialog instead. With
 * info.forceUpdate set, the process exits once installation starts or the user closes the progress
 * or error dialog.
 */
package com.drarivik.browser.cmb_update;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.content.FileProvider;

import com.drarivik.browser.utils.BackgroundExecutor;
import com.drarivik.browser.ui.smart.widget.SmartDialog;
import com.drarivik.browser.utils.HashUtils;

import java.io.File;

public class ApkDownloadHandler implements DialogInterface.OnClickListener, DownloadFile.Observer {
	private UpdateInfo info;
	private ProgressDialog progressDialog;
	private Context context;

	/**
	 * The progress dialog cannot be cancelled by back or outside touch; its single positive button
	 * routes to onClick.
	 */
	public ApkDownloadHandler(Context context, UpdateInfo info) {
		this.info = info;
		this.context = context;
		progressDialog = new ProgressDialog(context);
		progressDialog.setTitle(null);
		progressDialog.setMessage(info.progressMessage);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, this.info.progressButtonText, this);
		progressDialog.setProgress(0);
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
	}

	/**
	 * Dialog type 0 with info.errorMessage and one button; closing it exits the process only when
	 * forceUpdate is set.
	 */
	private void showInstallDialog() {
		@SuppressWarnings("deprecation")
		SmartDialog dialog = new SmartDialog(context);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);

		dialog.showDialogByType(0, info.errorMessage, null, new String[] { info.errorButtonText });
		dialog.setCloseListener(new SmartDialog.KSmartDialogListener() {
			@Override
			public void onDialogClosed(int button, boolean[] checkboxResults) {

				if (info.forceUpdate) // 强制升级时退出程序
					System.exit(0);
			}

		});
		dialog.showWithDelay();
	}

	/**
	 * 开始安装新版本
	 */
	private void installApk() {
		// The installer receives a content URI from the FileProvider authority rather than a file
		// path. FLAG_GRANT_READ_URI_PERMISSION lets it read that URI, and NEW_TASK allows starting
		// from any Context.
		String filePath = getApkPath();
		Intent i = new Intent();
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.setAction(Intent.ACTION_VIEW);
		i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		i.setDataAndType(FileProvider.getUriForFile(context, "com.armorfly.premium.file.provider",
				new File(filePath)), "application/vnd.android.package-archive");
		context.startActivity(i);
	}

	private String getApkPath(){
		// mkdirs makes sure the folder exists before writing. Download, hashing and install all
		// call this method, so they always agree on the file.
		File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		downloadsDir.mkdirs();
		File file = new File(downloadsDir.getAbsolutePath(), "cmbupdate.apk");
		return file.getAbsolutePath();
	}
	@Override
	public void onStart() {
	}

	@Override
	public void onFinished(boolean success, int errorCode, String description) {
		final boolean isSuccess = success;
		final int originCode = errorCode;
		final String desc = description;
		BackgroundExecutor.execute(0, new Runnable() {
			@Override
			public void run() {
				try {
					String path = getApkPath();
					File file = new File(path);
					String md5 = HashUtils.getFileMd5(file);

					// Both a successful download and a matching hash are required; a cancelled,
					// truncated or corrupted file falls to the error branch.
					if (isSuccess && md5.equals(info.apkMd5)) {// 文件已完整下载并MD5吻合
						installApk();
						progressDialog.dismiss();
						if (info.forceUpdate) // 强制升级,退出程序
							System.exit(0);
					} else {
						// Code 2 marks an I/O failure, which keeps the preset error text; other
						// failures with a description, such as code 3, show the exception text
						// instead.
						if (originCode != 2 && desc != null) // 错误类型非IO异常,则将错误信息显示到升级提示框中
							info.errorMessage = desc;

						progressDialog.dismiss();
						showInstallDialog();
					}
				} catch (Exception e) {
					e.printStackTrace();
					showInstallDialog();
					return;
				} finally {
					// The finally block dismisses the progress dialog on every path, including the
					// exception path.
					progressDialog.dismiss();
				}
			}
		});
	}

	@Override
	public boolean onProgress(final long progress) {
		BackgroundExecutor.execute(0, new Runnable() {
			@Override
			public void run() {
				int value;
				// A byte count at or above apkSize clamps to 100. Otherwise float math avoids
				// integer truncation, so 500,000 of 2,000,000 bytes gives 0.25 × 100 = 25.
				if (progress >= info.apkSize)
					value = 100;
				else
					value = (int) ((float) progress / (float) info.apkSize * 100);
				progressDialog.setProgress(value);
			}
		});
		// Always returns true, so the downloader never treats this observer as cancelling.
		return true;
	}

	/**
	 * Shows the dialog on the calling thread before the blocking download starts on its own
	 * thread.
	 */
	public void startDownload() {
		progressDialog.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				DownloadFile.download(info.apkUrl, getApkPath(), ApkDownloadHandler.this);
			}
		}).start();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Only closes the dialog or exits the app; the download thread itself is not stopped here.
		progressDialog.dismiss();
		if (info.forceUpdate) // 强制升级时退出程序
			System.exit(0);
	}
}
