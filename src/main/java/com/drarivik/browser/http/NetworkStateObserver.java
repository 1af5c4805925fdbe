/*
 * Tracks connectivity changes by registering one receiver for the CONNECTIVITY_ACTION broadcast
 * and passing each change on to listeners. register creates the shared dispatcher and the receiver
 * on its first call. onReceive reads the active network and hands it to every listener through
 * notifyListeners. unregister drops the dispatcher along with all its listeners before
 * unregistering the receiver, so listeners must be added again after the next register. All static
 * state is guarded by the class lock, and callbacks run while that lock is held, so a slow
 * listener delays add and remove calls on other threads.
 */
package com.drarivik.browser.http;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.drarivik.browser.utils.Logger;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A broadcast receiver which receives the network state.
 */
public class NetworkStateObserver extends BroadcastReceiver
{

	private static final class NetworkStateDispatcher
	{

		/**
		 * Copy-on-write list: iteration works on a snapshot, so listeners can be added or removed
		 * from inside a callback without breaking the loop.
		 */
		private CopyOnWriteArrayList<NetworkStateListener> listeners = null;

		public NetworkStateDispatcher()
		{
			super();
			this.listeners = new CopyOnWriteArrayList<NetworkStateListener>();
		}

		public void clear()
		{
			if (this.listeners.size() > 0)
			{
				this.listeners.clear();
			}
		}

		public void dispatch(final NetworkInfo networkInfo)
		{
			if (this.listeners.size() > 0)
			{
				for (final NetworkStateListener listener : this.listeners)
				{
					// The snapshot may still hold a listener removed during this dispatch; the
					// contains check skips it.
					if (listener != null && this.listeners.contains(listener))
					{
						listener.onNetworkChanged(networkInfo);
					}
				}
			}
		}

		public void add(final NetworkStateListener listener)
		{
			// Adding the same listener twice keeps one entry, so it is called once per change.
			if (listener != null && !this.listeners.contains(listener))
			{
				this.listeners.add(listener);
			}
		}

		public void remove(final NetworkStateListener listener)
		{
			if (listener != null && this.listeners.size() > 0)
			{
				this.listeners.remove(listener);
			}
		}

	}

	public static interface NetworkStateListener
	{
		/**
		 * @param networkInfo
		 *            - Current network info.
		 */
		void onNetworkChanged(NetworkInfo networkInfo);
	}

	private static NetworkStateObserver instance;
	private static NetworkStateDispatcher listenerDispatcher = null;

	public static void releaseListeners()
	{
		synchronized (NetworkStateObserver.class)
		{
			if (listenerDispatcher != null)
			{
				listenerDispatcher.clear();
				listenerDispatcher = null;
			}
		}
	}

	public static void register(final Context context)
	{
		if (context != null)
		{
			synchronized (NetworkStateObserver.class)
			{
				if (listenerDispatcher == null)
				{
					listenerDispatcher = new NetworkStateDispatcher();
				}
				// A later register keeps the existing receiver, so only the first context is
				// registered with it.
				if (instance == null)
				{
					final IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
					instance = new NetworkStateObserver();
					context.registerReceiver(instance, intentFilter);
				}
			}
		}
	}

	public static void addListener(final NetworkStateListener listener)
	{
		synchronized (NetworkStateObserver.class)
		{
			// Before register, or after unregister, the dispatcher is null and the listener is
			// dropped without notice.
			if (listenerDispatcher != null && listener != null)
			{
				listenerDispatcher.add(listener);
			}
		}
	}

	/**
	 * @param networkInfo
	 *            - the network to check
	 * @return - Returns true if the specified network type is preferable
	 */
	public static boolean isPreferredNetwork(final NetworkInfo networkInfo)
	{
		boolean result = false;
		if (networkInfo != null)
			switch (networkInfo.getType())
			{
			// Wi-Fi, Bluetooth and Ethernet count as preferred; mobile data and every other type
			// give false.
			case ConnectivityManager.TYPE_WIFI:
			case ConnectivityManager.TYPE_BLUETOOTH:
			case ConnectivityManager.TYPE_ETHERNET:
				result = true;
				break;
			default:
				result = false;
				break;
			}
		return result;
	}

	public static void unregister(final Context context)
	{
		if (context != null)
		{
			// Listeners are released even when no receiver is registered.
			NetworkStateObserver.releaseListeners();
			if (instance != null)
			{
				context.unregisterReceiver(instance);
				instance = null;
			}
		}
	}

	private void notifyListeners(final NetworkInfo networkInfo)
	{
		synchronized (NetworkStateObserver.class)
		{
			if (listenerDispatcher != null)
			{
				listenerDispatcher.dispatch(networkInfo);
			}
		}
	}

	public static void removeListener(final NetworkStateListener listener)
	{
		synchronized (NetworkStateObserver.class)
		{
			if (listenerDispatcher != null && listener != null)
			{
				listenerDispatcher.remove(listener);
			}
		}
	}

	public static NetworkInfo getNetworkInfo(final Context context)
	{
		if (context != null)
		{
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			try
			{
				// Null when there is no active network; a NoSuchMethodError from this call is
				// caught and also gives null.
				return cm.getActiveNetworkInfo();
			}
			catch (final NoSuchMethodError e)
			{
				// Ignored; no network info is reported.
			}
		}
		return null;
	}

	public static boolean isNetworkAvailable(final Context context)
	{
		// Returns false on a connected mobile network, since only preferred types count.
		return isPreferredNetwork(getNetworkInfo(context));
	}

	@Override
	public void onReceive(final Context context, final Intent intent)
	{
		Logger.debug("NetworkStateObserver", "Network status changed.");
		final NetworkInfo networkInfo = getNetworkInfo(context);
		Logger.debug("NetworkStateObserver", "networkInfo:" + networkInfo);
		notifyListeners(networkInfo);
	}

}
