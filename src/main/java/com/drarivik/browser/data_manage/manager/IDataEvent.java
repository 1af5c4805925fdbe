/*
 * Data event with a type number that DataEventManager matches against update types.
 */
package com.drarivik.browser.data_manage.manager;

public interface IDataEvent extends IDataStarupEvent,IDataUpdateEvent
{
    int getType();
}
