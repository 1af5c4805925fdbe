/*
 * Writes a snapshot of the tabs' session to the disk cache at intervals while enabled.
 * setEnabled(true) posts saveTick to the UI thread after idleDelay. Each tick saves only when the
 * tab controller is dirty, then reposts itself. setEnabled(false) sets paused so the pending tick
 * neither saves nor reposts. Successful writes record the tab count and type in BrowserPrefs for a
 * later restore.
 */
package com.drarivik.browser.core.glue;

import com.drarivik.browser.AppStartupManager;
import com.drarivik.browser.BrowserEngine;
import com.drarivik.browser.KTabController;
import com.drarivik.browser.env.BrowserPrefs;
import com.drarivik.browser.home.cache.FileCacheManager;
import com.drarivik.browser.webdata.SessionData;

import org.chromium.base.ThreadUtils;

/**
 * 定时将标签页会话保存到磁盘缓存
 */

public class TabSaveScheduler {
	
	private boolean paused;
	private long idleDelay;
	private KTabController tabController;

	public TabSaveScheduler(KTabController tabCtrl) {
		idleDelay = 2 * 60 * 1000; //初始保存间隔两分钟，无变化时逐步加倍
		paused = false;
		tabController = tabCtrl;
	}

	private void saveTick() {
		if(!paused) {
			if(tabController != null && tabController.isDirty()) {
				tabController.clearDirty();
				// Saves with type 4 through a new instance, so this instance's paused flag and
				// delay are not touched.
				new TabSaveScheduler(tabController).saveTab(4, false);
				idleDelay = 2 * 60 * 1000;
			} else {
				increaseDelay();
			}
			setEnabled(true);
		}
	}

	private void saveOnUi(final SessionData data, final int type) {
		// Tab type is cleared before the write is queued. If there is no startup manager, nothing
		// is written and the type stays 0.
		BrowserPrefs.setTabType(0);
        AppStartupManager appStartupManager = BrowserEngine.getInstance().getServices();
        if (appStartupManager != null) {
            appStartupManager.postToFront(new Runnable() {
                @Override
                public void run() {
                    saveToDisk(data, type);
                }
            });
        }
	}

	private void increaseDelay() {
		// The delay grows from 2 to 4, 8 and 16 minutes, then stops because 16 is not below the
		// limit.
		if(idleDelay < 1000 * 60 * 16)
			idleDelay *= 2;
	}

	private void saveToDisk(final SessionData data, final int type) {
		BrowserPrefs.setTabType(0);
		// Only a non-empty snapshot that the cache accepts under "disk_cache_for_tabs" updates the
		// restore count and the type.
		if(data != null && data.getItemCount() > 0 && FileCacheManager.getInstance().put("disk_cache_for_tabs", data)) {
			BrowserPrefs.setRestoreTabCount(data.getItemCount());
			BrowserPrefs.setTabType(type);
		}
	}

	public void saveTab(int type, boolean saveImmediately) {
		if(tabController != null && SessionData.canSave()) {
			SessionData data = new SessionData();
			tabController.saveSession(data);
			// saveImmediately writes on the calling thread; otherwise the write is posted through
			// the startup manager.
			if (saveImmediately) {
				saveToDisk(data, type);
			} else {
				saveOnUi(data, type);
			}
		}
	}

	public void setEnabled(boolean value) {
		paused = !value;
		if(value && SessionData.canSave()) {
			ThreadUtils.postOnUiThreadDelayed(
					new Runnable() {
						@Override
						public void run() {
							saveTick();
						}	
					}, idleDelay);
		}
	}	
}
