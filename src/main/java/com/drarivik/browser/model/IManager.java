package com.drarivik.browser.model;

/**
 * Marks the browser's managers (database, home data and network, update, behaviour log). Each
 * keeps its own start and stop methods; nothing is called through this type.
 */
public interface IManager {
}
