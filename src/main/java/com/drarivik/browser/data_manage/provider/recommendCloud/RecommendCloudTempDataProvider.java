/*
 * Owns the temporary cloud recommend table and its loader. Every public write is queued through
 * runOnHandlerThread, because the database methods assert that they run on the handler thread.
 */
package com.drarivik.browser.data_manage.provider.recommendCloud;

import android.graphics.Bitmap;

import com.drarivik.browser.data_manage.manager.HandlerDataManager;
import com.drarivik.browser.data_manage.manager.IDataEvent;
import com.drarivik.browser.data_manage.manager.IGetDateEvent;
import com.drarivik.browser.data_manage.manager.IGetIDataBackend;
import com.drarivik.browser.data_manage.manager.db_manager.IDataDbBackend;
import com.drarivik.browser.data_manage.provider.recommend.RecommandUtil;

import java.util.List;

public class RecommendCloudTempDataProvider extends HandlerDataManager implements IGetDateEvent, IGetIDataBackend {

	private RecommendCloudLoader loader;
	private RecommendCloudTempDb database;
	
	public RecommendCloudTempDataProvider() {
		database = new RecommendCloudTempDb();
		loader = new RecommendCloudLoader(this);
	}
	
	public RecommendCloudTempDb getDatabase() {
		return database;
	}
	
	public IDataEvent getLoader() {
		return loader;
	}

	public void saveBitmap(final String url, final Bitmap bitmap) {
		runOnHandlerThread(new Runnable() {

			@Override
			public void run() {
				database.updateBitmap(url, bitmap);
			}
		});
	}
	
	/**
	 * Asynchronous, so it runs after any insert posted before it.
	 */
	public void replaceRecommendTable() {
		runOnHandlerThread(new Runnable() {

			@Override
			public void run() {
				database.replaceRecommendTable();
			}
		});
	}
	
	public static interface QueryCallback {
	}
	 
	public static interface InsertCallback {
		void onInserted(long n);
	}
	
	/**
	 * The callback runs on the handler thread with the result of replaceAll: the last inserted row
	 * id, 0 for an empty list, or -1 on error.
	 */
	public void insertItems(final List<RecommandUtil.RecommendItem> items, final InsertCallback callback) {
		runOnHandlerThread(new Runnable() {
			
			@Override
			public void run() {
				long out = database.replaceAll(items);
				
				if(callback != null) {
					callback.onInserted(out);
				}
			}
		});
	}
}
