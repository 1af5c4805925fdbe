/*
 * Fronts tips-card storage: it owns one TipsCardDatabase and one TipsCardLoader that keeps a
 * reference back to this provider. It exposes the database as the DB backend and the loader as the
 * data event, and it queues deletes and queries through runOnHandlerThread, where the database's
 * handler-thread assertions expect them.
 */
package com.drarivik.browser.data_manage.provider.tips_card;

import com.drarivik.browser.data_manage.manager.HandlerDataManager;
import com.drarivik.browser.data_manage.manager.IDataEvent;
import com.drarivik.browser.data_manage.manager.IGetDateEvent;
import com.drarivik.browser.data_manage.manager.IGetIDataBackend;
import com.drarivik.browser.data_manage.manager.db_manager.IDataDbBackend;

import java.util.List;

public class TipsCardDataProvider extends HandlerDataManager implements
		IGetDateEvent, IGetIDataBackend {

	private TipsCardDatabase database = new TipsCardDatabase();
	private TipsCardLoader loader = new TipsCardLoader(this);

	public static interface QueryCallback {
		public void onCardsQueried(List<TipsCardUtil.TipsCardInfo> cards);
	}

	/**
	 * Calls replaceAll on the caller's thread rather than queuing it, so it must be called from
	 * the handler thread; the loader does this from inside a queryCards callback.
	 */
	public long saveCards(List<TipsCardUtil.TipsCardInfo> cards) {
		return database.replaceAll(cards);
	}

	public IDataEvent getDataEvent() {
		return loader;
	}

	public void deleteByType(final int type) {
		runOnHandlerThread(new Runnable() {
			@Override
			public void run() {
				database.deleteByType(type);
			}
		});
	}

	public void queryCards(final QueryCallback callback) {
		runOnHandlerThread(new Runnable() {
			@Override
			public void run() {
				List<TipsCardUtil.TipsCardInfo> cards = database.queryAll();
				if (callback != null) {
					callback.onCardsQueried(cards);
				}
			}
		});
	}

	public IDataDbBackend getDbBackend() {
		return database;
	}

}
