/*
 * Holds one quick-access screen's id, grid size in rows and columns, and its items.
 */
package com.drarivik.browser.data_manage.provider.quick_access;

import java.util.List;

class QuickAccessScreen {
    public int columnCount;
    public List<QuickAccessItemExtra> items;
    public int rowCount;
    public int screenId;

    QuickAccessScreen() {
    }
}
