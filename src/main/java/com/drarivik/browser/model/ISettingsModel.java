package com.drarivik.browser.model;

import com.drarivik.browser.base.ISubject;

/**
 * The browser settings. They are a subject of MessageDispatcher, which tells observers of changes.
 */
public interface ISettingsModel extends ISubject {
    boolean isSaveHistory();
}
