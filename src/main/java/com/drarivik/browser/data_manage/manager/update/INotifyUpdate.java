/*
 * Receives per-module update events, notified and downloaded, from BaseUpdateHandler's background
 * tasks.
 */
package com.drarivik.browser.data_manage.manager.update;

public interface INotifyUpdate {

    void onUpdateNotified(int moduleId);

    void onUpdateDownloaded(int moduleId);

}
