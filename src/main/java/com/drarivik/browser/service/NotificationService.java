/*
 * A process-wide event bus with a fixed set of channels, each holding its own ListenerList inside
 * a lazily created singleton. Listeners subscribe to a channel id. postEvent sends an event to the
 * default channel's listeners first and then to the named channel's listeners, passing the channel
 * id so that default listeners can tell events apart.
 */
package com.drarivik.browser.service;

import com.drarivik.browser.utils.ListenerList;

import java.security.InvalidParameterException;
import java.util.ArrayList;

/**
 * <事件消息服务类>
 */
public class NotificationService {

	/**
	 * <默认事件消息频道>
	 */
	public static int CHANNEL_DEFAULT = 0;

	/**
	 * <第1层消息频道>
	 */
	public static int CHANNEL_ONE = CHANNEL_DEFAULT + 1;

	/**
	 * <第2层消息频道>
	 */
	public static int CHANNEL_TWO = CHANNEL_ONE + 1;

	/**
	 * Night mode was switched on or off; the first argument is the new state. Its listeners
	 * (root view, toolbar, tab controller) wait on CHANNEL_ONE.
	 */
	public static int PRIVATE_MODE_CHANGED = CHANNEL_ONE;

	/**
	 * <消息频道数目>
	 */
	public static int CHANNEL_COUNT = CHANNEL_TWO + 1;

	/**
	 * <消息频道列表>
	 */
	private ArrayList<ListenerList<Listener>> channels;

	/**
	 * <事件消息服务单例对象>
	 */
	private static NotificationService sInstance = null;


	/**
	 * <NotificationService的构造函数>
	 */
	private NotificationService() {
		// Filled up front so that get(channelId) works for ids 0 to CHANNEL_COUNT - 1. Any other
		// id makes ArrayList throw IndexOutOfBoundsException in addListener, postEvent or
		// removeListener.
		channels = new ArrayList<ListenerList<Listener>>(CHANNEL_COUNT);
		for (int index = 0; index < CHANNEL_COUNT; ++index) {
			channels.add(new ListenerList<Listener>());
		}
	}


	/**
	 * 返回该单例对象
	 * @return NotificationService 类型的对象
	 */
	public static NotificationService getInstance() {
		if (sInstance == null) {
			sInstance = new NotificationService();
		}
		return sInstance;
	}


	/**
	 * endIteration runs in finally, so the list is released even when a listener throws; null
	 * entries are skipped.
	 */
	private void dispatch(ListenerList<Listener> listeners, int channelId, Object p1, Object p2) {
		listeners.beginIteration();
		try {
			for (int index = 0; index < listeners.getListeners().size(); ++index) {
				Listener listener = listeners.getListeners().get(index);
				if (listener != null) {
					listener.notify(channelId, p1, p2);
				}
			}
		} finally {
			listeners.endIteration();
		}
	}


	public void addListener(int channelId, Listener listener) {
		channels.get(channelId).addListener(listener);
	}


	// 默认频道的监听者收到所有频道的事件
	public void postEvent(int channelId, Object p1, Object p2) {
		// Example: postEvent(CHANNEL_TWO, a, b) calls notify(2, a, b) on the default listeners,
		// then on channel 2's listeners. Posting to the default channel itself is refused.
		if (channelId == CHANNEL_DEFAULT) {
			throw new InvalidParameterException();
		}
		ListenerList<Listener> listeners;
		listeners = channels.get(CHANNEL_DEFAULT);
		if (!listeners.isEmpty()) {
			dispatch(listeners, channelId, p1, p2);
		}
		listeners = channels.get(channelId);
		if (!listeners.isEmpty()) {
			dispatch(listeners, channelId, p1, p2);
		}
	}


	public void removeListener(int channelId, Listener listener) {
		channels.get(channelId).removeListener(listener);
	}

	/**
	 * <通知监听者>
	 */
	public interface Listener {

		public void notify(int channelId, Object p1, Object p2);
	}
}
