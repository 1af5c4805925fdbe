/*
 * Listener passed to startUpdate; a true result makes DataEventManager store the version.
 */
package com.drarivik.browser.data_manage.manager;

public interface IDataUpdateComplete
{
    void onUpdateComplete(int type,boolean result);
}
