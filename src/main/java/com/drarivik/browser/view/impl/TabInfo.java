package com.drarivik.browser.view.impl;

/**
 * What the address bar knows about a tab's downloadable media: whether its download button shows
 * (available) and whether a tap downloads at once (enabled), and the file's url, type, size and
 * content disposition.
 */
public class TabInfo {

    private boolean downloadAvailable;
    private boolean downloadEnabled;
    private String url;
    private String mimeType;
    private long contentLength;
    private String contentDisposition;

    public TabInfo(boolean downloadAvailable, boolean downloadEnabled, String url, String mimeType,
            long contentLength, String contentDisposition) {
        this.downloadAvailable = downloadAvailable;
        this.downloadEnabled = downloadEnabled;
        this.url = url;
        this.mimeType = mimeType;
        this.contentLength = contentLength;
        this.contentDisposition = contentDisposition;
    }

    /**
     * Copies every field of other into this one, so holders of this object see the new data.
     */
    public void update(TabInfo other) {
        downloadAvailable = other.downloadAvailable;
        downloadEnabled = other.downloadEnabled;
        url = other.url;
        mimeType = other.mimeType;
        contentLength = other.contentLength;
        contentDisposition = other.contentDisposition;
    }

    public boolean isDownloadAvailable() {
        return downloadAvailable;
    }

    public boolean isDownloadEnabled() {
        return downloadEnabled;
    }

    public String getUrl() {
        return url;
    }

    public String getMimeType() {
        return mimeType;
    }

    public long getContentLength() {
        return contentLength;
    }

    public String getContentDisposition() {
        return contentDisposition;
    }
}
