/*
 * Holds the column names of the quick-access item table in one shared constant array.
 */
package com.drarivik.browser.data_manage.provider.quick_access;

interface ItemTable {
    public static final String[] COLUMNS = new String[]{"_id", "title", "url", "position", "screen_id", "device_id", "shortcut", "type", "clicks", "removed", "moved", "edited", "background", "text_color", "invalid", "deleteable"};
}
