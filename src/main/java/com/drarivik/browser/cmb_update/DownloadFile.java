/*
 * Streams a URL into a local file in 1 KB chunks, reporting to an optional observer. The observer
 * hears onStart, then the running byte total after each chunk, then onFinished with a code: 0 ok,
 * 1 cancelled, 2 I/O error, 3 other error. An observer can stop the download by returning false
 * from onProgress. The call blocks its thread and returns the same success flag it reports.
 */
package com.drarivik.browser.cmb_update;

import com.drarivik.browser.utils.AppRuntimeUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class DownloadFile {
	public interface Observer {
		void onStart();

		boolean onProgress(long currentSize);

		void onFinished(boolean success, int errorCode, String description);
	}

	public static boolean download(String url, String filePath, Observer progressArg) {
		// Any existing file at the target path is removed first, so a failed run never leaves old
		// content behind under the same name.
		AppRuntimeUtils.deleteRecursively(filePath);// 先删除同名文件
		String errDesc = null;
		boolean success = false;
		boolean canceled = false;
		int errorCode = 0; // 0:正确，1:用户取消，2:IO异常，3:其他异常
		InputStream src = null;
		FileOutputStream dest = null;

		try {
			if (progressArg != null)
				progressArg.onStart();
			src = new URL(url).openConnection().getInputStream();
			long currentSize = 0;
			dest = new FileOutputStream(filePath);
			byte[] buffer = new byte[1024];
			int length;
			while (true) {
				length = src.read(buffer);
				// A zero-byte read is retried rather than treated as end of stream; only -1 ends
				// the loop.
				if (length == 0)
					continue;
				else if (length == -1)
					break;
				dest.write(buffer, 0, length);
				currentSize += (long) length;
				if (progressArg != null) {
					// Returning false stops the loop right away, leaving the partial file on disk.
					if (!progressArg.onProgress(currentSize)) {
						canceled = true;
						break;
					}
				}
			}
			success = !canceled;
		} catch (IOException e) {
			errDesc = e.toString();
			errorCode = 2;
			e.printStackTrace();
		} catch (Exception e) {
			errDesc = e.toString();
			errorCode = 3;
			e.printStackTrace();
		} finally {
			// Both streams are closed here whether the loop ended normally, was cancelled or
			// threw.
			if (dest != null) {
				try {
					dest.flush();
					dest.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (src != null) {
				try {
					src.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		// Cancellation overrides the result: code 1, success false, and a null description.
		if (canceled) {
			errorCode = 1;
			success = false;
		}
		// onFinished runs on the downloading thread after both streams are closed, so the file is
		// fully written when the observer inspects it.
		if (progressArg != null)
			progressArg.onFinished(success, errorCode, errDesc);
		return success;
	}
}
