/*
 * Marker interface with no methods; BaseFileBackend implements it to tag file backends.
 */
package com.drarivik.browser.data_manage.manager.file_manager;

public interface IDataFileBackend {
}
