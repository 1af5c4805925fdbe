/*
 * Update hooks; startUpdate receives the downloaded file path and a completion listener.
 */
package com.drarivik.browser.data_manage.manager;

public interface IDataUpdateEvent
{
    void startUpdate(String fileName,IDataUpdateComplete listener);
    void onUpdateFinish();
}
