/*
 * Startup hooks; isReady decides which of DataEventManager's two passes runs them.
 */
package com.drarivik.browser.data_manage.manager;

public interface IDataStarupEvent
{
    void startup();
    boolean loadFile(String fileName);
    boolean isReady();
}
