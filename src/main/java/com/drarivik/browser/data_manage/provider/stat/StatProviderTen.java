/*
 * Provides a type 10 event that accepts any non-null string, ignores its content, and raises
 * DataChangeNotifier code 1 for it; null is rejected without a notification. When assertions are
 * enabled, assertOnHandlerThread throws unless it is called on the looper thread of
 * BackgroundExecutor handler 2.
 */
package com.drarivik.browser.data_manage.provider.stat;

import com.drarivik.browser.data_manage.manager.HandlerDataManager;
import com.drarivik.browser.data_manage.manager.IDataEvent;
import com.drarivik.browser.data_manage.manager.IDataUpdateComplete;
import com.drarivik.browser.data_manage.manager.IGetDateEvent;
import com.drarivik.browser.utils.BackgroundExecutor;
import com.drarivik.browser.notice.DataChangeNotifier;

public class StatProviderTen extends HandlerDataManager implements
		IGetDateEvent {
	static final boolean assertionsDisabled;
	private class TenEvent implements IDataEvent {
		
		@Override
		public int getType(){
			return 10;
		}
		
		@Override
		public void startup(){
			
		}
		
		@Override
		public void startUpdate(String data, IDataUpdateComplete callback) {
			// The notification is sent whether or not a callback is given; the callback only
			// receives handleData's result.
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
		private boolean handleData(String data) {
			boolean handled = false;
			if (data == null) {
				handled = false;
			} else {
				DataChangeNotifier.getInstance().notifyChanged(1);
				handled = true;
			}
			return handled;
		}

	
		
	}
	TenEvent event=new TenEvent();
	
	
	/**
	 * Yields a thread ID for comparison, not a boolean.
	 */
	public static long isOnHandlerThread(){
		return BackgroundExecutor.getHandler(2).getLooper().getThread().getId();
	}
	

	public IDataEvent getEvent() {
		return event;
	}


	@Override
	protected void assertOnHandlerThread() {
		if (!assertionsDisabled && (isOnHandlerThread() != Thread
				.currentThread().getId()))
			throw new AssertionError();
	}

	static {
		// Computed once at class load from the class's assertion setting.
		boolean flag = !StatProviderTen.class.desiredAssertionStatus();
		assertionsDisabled = flag;
	}


}
