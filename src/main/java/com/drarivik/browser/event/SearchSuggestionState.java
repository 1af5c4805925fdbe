/*
 * Bundles the suggestion entries for the address bar popup with the four listeners that handle
 * search-item clicks, row clicks, touches and long presses. All five values are fixed in the
 * constructor and only read back through getters.
 */
package com.drarivik.browser.event;

import com.drarivik.browser.model.impl.HistoryEntry;
import com.drarivik.browser.view.impl.SmartAddressBarPopup;

import java.util.Vector;

public class SearchSuggestionState {

    /**
     * The Vector is stored by reference, not copied, so later changes made through the caller's
     * reference show up in getItems.
     */
    private final Vector<HistoryEntry> items;
    /**
     * Handles clicks on a search item, as distinct from the row click listener below.
     */
    private final SmartAddressBarPopup.SearchItemOnClickListener searchItemClickListener;
    private final SmartAddressBarPopup.ListViewOnItemClickListener itemClickListener;
    private final SmartAddressBarPopup.ListViewOnTouchListener touchListener;
    private final SmartAddressBarPopup.ListViewOnItemLongClickListener itemLongClickListener;

    /**
     * No argument is checked; a null is stored and later returned as null.
     */
    public SearchSuggestionState(Vector<HistoryEntry> items,
                                 SmartAddressBarPopup.SearchItemOnClickListener searchItemClickListener,
                                 SmartAddressBarPopup.ListViewOnItemClickListener itemClickListener,
                                 SmartAddressBarPopup.ListViewOnTouchListener touchListener,
                                 SmartAddressBarPopup.ListViewOnItemLongClickListener itemLongClickListener) {
        this.items = items;
        this.searchItemClickListener = searchItemClickListener;
        this.itemClickListener = itemClickListener;
        this.touchListener = touchListener;
        this.itemLongClickListener = itemLongClickListener;
    }

    /**
     * Returns the held Vector itself, so callers can change the shared list; Vector's own methods
     * are synchronized.
     */
    public Vector<HistoryEntry> getItems() {
        return items;
    }

    public SmartAddressBarPopup.SearchItemOnClickListener getSearchItemClickListener() {
        return searchItemClickListener;
    }

    public SmartAddressBarPopup.ListViewOnItemClickListener getItemClickListener() {
        return itemClickListener;
    }

    public SmartAddressBarPopup.ListViewOnTouchListener getTouchListener() {
        return touchListener;
    }

    public SmartAddressBarPopup.ListViewOnItemLongClickListener getItemLongClickListener() {
        return itemLongClickListener;
    }
}
