package com.drarivik.download_refactor;

/**
 * Thrown when a download folder cannot be used.
 */
public class DownloadException extends Exception {
    public DownloadException(String message) {
        super(message);
    }
}
