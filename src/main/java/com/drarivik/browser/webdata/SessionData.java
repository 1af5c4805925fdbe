package com.drarivik.browser.webdata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The saved tab session that TabSaveScheduler writes to the file cache under
 * "disk_cache_for_tabs". Entries may be null for tabs whose state could not be saved.
 */
public class SessionData implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<SessionTab> tabs = new ArrayList<SessionTab>();
    private int tabCount;
    private int currentTab = -1;

    public static boolean canSave() {
        return true;
    }

    public static boolean isAvailable() {
        return true;
    }

    public void addTab(SessionTab tab) {
        tabs.add(tab);
    }

    public List<SessionTab> getTabs() {
        return tabs;
    }

    /**
     * Entries added, including null ones.
     */
    public int getItemCount() {
        return tabs.size();
    }

    public int getCount() {
        return getItemCount();
    }

    /**
     * The number of tabs KTabController counted as saved.
     */
    public int getTabCount() {
        return tabCount;
    }

    public void setTabCount(int tabCount) {
        this.tabCount = tabCount;
    }

    public int getCurrentTab() {
        return currentTab;
    }

    public void setCurrentTab(int currentTab) {
        this.currentTab = currentTab;
    }
}
