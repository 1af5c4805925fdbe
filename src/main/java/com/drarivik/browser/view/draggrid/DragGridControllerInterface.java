/*
 * Callbacks an adapter uses to request removals and report a changed list.
 */
package com.drarivik.browser.view.draggrid;

import java.util.List;

public interface DragGridControllerInterface<T> {
    public void onItemRemoved(int index, Object o);

    public void onItemsChanged(List<T> items);
}
