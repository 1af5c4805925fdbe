/*
 * Empty marker interface that declares no methods for implementers.
 */
package com.drarivik.download_refactor;

public interface DownloadObserver {

}
