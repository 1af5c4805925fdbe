/*
 * Process-wide singleton that maps each subject to a list of observers and delivers a Message to
 * every non-null observer in that list. Delivery either runs inline on the caller's thread or goes
 * through a Handler bound to the main looper. In the second case each observer gets its own posted
 * message and runs later, in list order.
 */
package com.drarivik.browser.base;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.HashMap;

public class MessageDispatcher {
	/**
	 * Created eagerly when the class loads, so the null check in getInstance only matters if this
	 * field is ever cleared.
	 */
	private static MessageDispatcher instance = new MessageDispatcher();

	private HashMap<ISubject, ArrayList<IObserver>> observersBySubject = new HashMap<ISubject, ArrayList<IObserver>>();

	private DispatchHandler handler = new DispatchHandler( Looper.getMainLooper() );

	private MessageDispatcher() {

	}

	public static MessageDispatcher getInstance() {
		if( null == instance )
			instance = new MessageDispatcher();
		return instance;
	}

	/**
	 * 消息分发
	 * 
	 * @param subject
	 *            消息subject
	 * @param message
	 *            message
	 * @param mode
	 *            执行方式：0 : 当前线程直接执行 其他：发到主线程执行
	 */
	public void dispatch( ISubject subject, Message message, int mode ) {
		// Lookup uses the subject's equals and hashCode; when a subject has no list, nothing is
		// delivered.
		ArrayList<IObserver> list = observersBySubject.get( subject );

		if( list != null ){
			for( int i = 0; i < list.size(); i++ ){
				IObserver observer = list.get( i );
				if( observer != null ){
					// Mode 0 calls observers synchronously in list order on the calling thread;
					// any other value queues one main-thread message per observer instead.
					if( mode == 0 ){
						observer.onMessage( message );
					} else {
						// The observer and message travel together as a two-element array in obj,
						// which handleMessage unpacks by position, observer first.
						Object[] params = new Object[] {observer, message };
						Message msg = handler.obtainMessage( 0, params ); // 使用0作为特定的key
						handler.sendMessage( msg );
					}
				}
			}
		}
	}

	/**
	 * Bound to the main looper, so every queued delivery runs on the UI thread; obj must be the
	 * array built in dispatch.
	 */
	private class DispatchHandler extends Handler {

		public DispatchHandler( Looper looper ) {
			super( looper );
		}

		@Override
		public void handleMessage( Message msg ) {
			Object[] params = (Object[]) msg.obj;
			IObserver observer = (IObserver) params[0];
			Message message = (Message) params[1];
			observer.onMessage( message );
		}

	}

}
