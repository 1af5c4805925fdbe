/*
 * One callback per started download, carrying its URL, agent, disposition, MIME type, referer and
 * length.
 */
package com.drarivik.browser.core.apis;

public interface IKDownloadListener {
	void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, String referer, long contentLength);
}
