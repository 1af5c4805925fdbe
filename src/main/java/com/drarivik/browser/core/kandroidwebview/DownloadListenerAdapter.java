/*
 * Turns platform download starts into IKDownloadListener calls, adding a guessed file name and the
 * cookies stored for the download URL.
 */
package com.drarivik.browser.core.kandroidwebview;

import android.webkit.CookieManager;
import android.webkit.DownloadListener;

import com.drarivik.browser.core.apis.IKDownloadListener;
import com.drarivik.browser.content.widget.url.UrlFormatter;

class DownloadListenerAdapter implements DownloadListener {

	IKDownloadListener listener;

	DownloadListenerAdapter(IKDownloadListener listener) {
		this.listener = listener;
	}

	@Override
	public void onDownloadStart(String url, String userAgent,
			String contentDisposition, String mimetype, long contentLength) {
		try{
			String filename = UrlFormatter.guessFileName(url, contentDisposition, mimetype, false);
			// An empty guessed name or a missing listener drops the download; a null
			// contentDisposition throws on startsWith and the catch swallows it, so nothing is
			// forwarded then either.
			if (listener != null && !filename.isEmpty()) {
				// Example: "attachment; filename=a.pdf" becomes "attachment;filename=" plus the
				// guessed name; any other value is replaced by the bare name.
				if (contentDisposition.startsWith("attachment"))
					contentDisposition = "attachment;" + "filename=" + filename;
				else
					contentDisposition=filename;

				String cookie = CookieManager.getInstance().getCookie(url);
				listener.onDownloadStart(url, userAgent, contentDisposition,
						mimetype, cookie, contentLength);
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}

}
