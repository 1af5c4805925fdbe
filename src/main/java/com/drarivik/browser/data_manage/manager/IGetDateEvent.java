/*
 * Empty interface that declares no methods.
 */
package com.drarivik.browser.data_manage.manager;

public interface IGetDateEvent
{
}
