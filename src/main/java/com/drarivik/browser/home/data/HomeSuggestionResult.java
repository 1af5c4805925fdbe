/*
 * One page of suggestion results: a plain entry list, a ranked entry list and paging counts. Both
 * lists start empty rather than null, but the setters store whatever list they get, null included.
 * pageIndex and offset have no accessors, so they stay 0, while total and limit default to 0 until
 * set.
 */
package com.drarivik.browser.home.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class HomeSuggestionResult implements Serializable {
    private static final long serialVersionUID = -1176690094792445427L;

    private List<HomeEntryBase> entries = new ArrayList<HomeEntryBase>();
    private List<HomeRankedEntry> rankedEntries = new ArrayList<HomeRankedEntry>();
    private int pageIndex = 0;
    private int total = 0;
    private int offset = 0;
    private int limit = 0;

    public List<HomeEntryBase> getEntries() {
        return entries;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public void setEntries(List<HomeEntryBase> entries) {
        this.entries = entries;
    }

    public List<HomeRankedEntry> getRankedEntries() {
        return rankedEntries;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public void setRankedEntries(List<HomeRankedEntry> rankedEntries) {
        this.rankedEntries = rankedEntries;
    }

    public int getTotal() {
        return total;
    }

    public int getLimit() {
        return limit;
    }
}
