/*
 * Exposes an event for type 11 whose update only checks that data arrived. Any non-null string
 * raises DataChangeNotifier code 2 and counts as handled, and its content is never read. The
 * handler-thread assertion is tied to the thread behind BackgroundExecutor handler 2.
 */
package com.drarivik.browser.data_manage.provider.stat;

import com.drarivik.browser.data_manage.manager.HandlerDataManager;
import com.drarivik.browser.data_manage.manager.IDataEvent;
import com.drarivik.browser.data_manage.manager.IDataUpdateComplete;
import com.drarivik.browser.data_manage.manager.IGetDateEvent;
import com.drarivik.browser.utils.BackgroundExecutor;
import com.drarivik.browser.notice.DataChangeNotifier;

public class StatProviderEleven extends HandlerDataManager implements
		IGetDateEvent {
	static final boolean assertionsDisabled;
	private class ElevenEvent implements IDataEvent {
		
		@Override
		public int getType(){
			return 11;
		}
		
		@Override
		public void startup(){
			
		}
		
		@Override
		public void startUpdate(String data, IDataUpdateComplete callback) {
			if (callback != null) {
				callback.onUpdateComplete(
						getType(), handleData(data));
			} else {
				handleData(data);
			}

		}

		@Override
		public boolean loadFile(String data) {
			return handleData(data);
		}

		@Override
		public boolean isReady() {
			return true;
		}

		@Override
		public void onUpdateFinish() {

		}
		/**
		 * Null data returns false and sends no notification; startUpdate and loadFile both use
		 * this result.
		 */
		private boolean handleData(String data) {
			if (data == null) {
				return false;
			} else {
				DataChangeNotifier.getInstance().notifyChanged(2);
				return true;
			}
		}

		
		
	}
	ElevenEvent event=new ElevenEvent();
	
	/**
	 * Returns the ID of handler 2's looper thread, not a boolean; assertOnHandlerThread compares
	 * it with the current thread's ID.
	 */
	public static long isOnHandlerThread(){
		long threadlong;
		threadlong=BackgroundExecutor.getHandler(2).getLooper()
		.getThread().getId();
		return threadlong;
	}
	
	public IDataEvent getEvent() {
		return event;
	}

	@Override
	protected void assertOnHandlerThread() {
		// This check runs only when assertions are enabled for this class.
		if (!assertionsDisabled && (isOnHandlerThread() != Thread
				.currentThread().getId()))
			throw new AssertionError();
	}

	static {
		boolean flag = !StatProviderEleven.class
				.desiredAssertionStatus();
		assertionsDisabled = flag;
	}

}
