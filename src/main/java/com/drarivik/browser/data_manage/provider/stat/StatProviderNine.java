/*
 * Exposes an event for type 9 that treats any non-null data as handled and then raises
 * DataChangeNotifier code 4; the string's content is never read. The event is created in the
 * constructor. The handler-thread check compares the current thread with the looper thread of
 * BackgroundExecutor handler 2.
 */
package com.drarivik.browser.data_manage.provider.stat;

import com.drarivik.browser.data_manage.manager.HandlerDataManager;
import com.drarivik.browser.data_manage.manager.IDataEvent;
import com.drarivik.browser.data_manage.manager.IDataUpdateComplete;
import com.drarivik.browser.data_manage.manager.IGetDateEvent;
import com.drarivik.browser.utils.BackgroundExecutor;
import com.drarivik.browser.notice.DataChangeNotifier;

public class StatProviderNine extends HandlerDataManager implements
		IGetDateEvent {

	/**
	 * True when assertions are disabled for this class, which turns assertOnHandlerThread into a
	 * no-op.
	 */
	static final boolean assertionsDisabled = !StatProviderNine.class
			.desiredAssertionStatus();
	NineEvent event;

	public StatProviderNine() {
		event = new NineEvent();
	}

	public static long isOnHandlerThread() {
		return BackgroundExecutor.getHandler(2).getLooper().getThread().getId();
	}

	public IDataEvent getEvent() {
		return event;
	}

	@Override
	protected void assertOnHandlerThread() {
		if (!assertionsDisabled && isOnHandlerThread() != Thread
				.currentThread().getId()) {
			throw new AssertionError();
		} else {
			return;
		}
	}

	private class NineEvent implements IDataEvent {

		@Override
		public int getType() {
			return 9;
		}

		@Override
		public void startup() {
		}

		@Override
		public void startUpdate(String s, IDataUpdateComplete idataupdatecomplete) {
			// Without a callback the notification still fires; only the result is discarded.
			if (idataupdatecomplete != null) {
				idataupdatecomplete.onUpdateComplete(getType(),
						handleData(s));
			} else {
				handleData(s);
			}
		}

		/**
		 * Null gives false with no notification.
		 */
		private boolean handleData(String s) {
			boolean handled = false;
			if (s == null) {
				handled = false;
			} else {
				DataChangeNotifier.getInstance().notifyChanged(4);
				handled = true;
			}
			return handled;
		}

		@Override
		public boolean loadFile(String s) {
			return handleData(s);
		}

		@Override
		public boolean isReady() {
			return true;
		}

		@Override
		public void onUpdateFinish() {
		}
	}
}
