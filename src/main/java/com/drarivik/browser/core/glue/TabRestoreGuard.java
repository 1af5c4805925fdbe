/*
 * Decides whether tabs saved before a crash may be restored, and restores them through the main
 * controller's tab controller. restoreTab clears the stored restore count first, so canRestore
 * returns false until tabs are saved again. detach and restoreTab share the instance lock.
 */
package com.drarivik.browser.core.glue;

import com.drarivik.browser.KTabController;
import com.drarivik.browser.MainController;
import com.drarivik.browser.env.BrowserPrefs;
import com.drarivik.browser.webdata.SessionData;

/**
 * 崩溃后恢复标签页，并限制短时间内的重复恢复
 */
public class TabRestoreGuard {
    
    private MainController mainController;
     
    public TabRestoreGuard(MainController ctrl) {
        mainController = ctrl;
    }
    
    /**
     * Examples: a crash count of 3 with the last crash 30 seconds ago gives false; a count of 3
     * two minutes ago gives true; a count of 4 gives false at any time. A false answer also resets
     * the count to 0.
     */
    public static boolean canShowOnce(long lastCrashTime) {
        boolean yes = true;
        long now = System.currentTimeMillis();
        int crashCount = BrowserPrefs.getCrashCount();
        if((now - lastCrashTime <= 60 * 1000 && crashCount > 2) || crashCount > 3) {
            yes = false;
            BrowserPrefs.setCrashCount(0);
        }
        return yes;
    }
    
    public static boolean isEnabled(boolean skipped) {
        // Ignores skipped and always returns false.
        return false;
    }

    /**
     * A restore is tried only when the caller allows it and the last save left tabs behind.
     */
    public static boolean canRestore(boolean enabled) {
        return enabled && BrowserPrefs.getRestoreTabCount() > 0;
    }
    
    public synchronized void detach() {
        mainController = null;
    }
    
    /**
     * 恢复上次崩溃前的标签页
     * @param data
     * @return 是否恢复了标签页
     */
    public synchronized boolean restoreTab(SessionData data) {
        boolean hasRestored = false;
        // Cleared before the checks, so even a refused or failed restore is not retried from the
        // same save.
        BrowserPrefs.setRestoreTabCount(0);
    	if (data != null && canShowOnce(BrowserPrefs.getLastCrashTime())) {
            if (mainController != null) {
                KTabController tabController = mainController.getTabController();
                if (null != tabController) {
                    hasRestored = tabController.restoreSession(data);
                    // Redraws the current view only after a successful restore that left a
                    // non-home tab in front.
                    if (hasRestored && !mainController.isCurrentTabHome())
                        mainController.refreshCurrentView();
                }
            }
        }else{
        	//标签页无法恢复, 清空上次崩溃时间
        	BrowserPrefs.setLastCrashTime(0);
        }
    	return hasRestored;
    }
}
