/*
 * Moves network events onto the main thread: messages sent from any thread are handled on the main
 * looper, which calls every registered delegate in registration order.
 */
package com.drarivik.download_refactor.netstatus_manager;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands network events to the registered delegates on the main thread.
 */
public class ManagerUIHandler extends Handler {
    /**
     * Message codes; handleMessage dispatches only these two.
     */
    public static final int NETWORK_RESTORED = 1;
    public static final int NETWORK_LOST = 2;

    public interface IDelegate {
        void onNetworkRestored();

        void onNetworkLost();

        void onDiskSpaceLow();

        void onDiskFull();

        void onIdle();
    }

    /**
     * Copy-on-write so delegates can be added from another thread while handleMessage iterates
     * without a ConcurrentModificationException.
     */
    private final CopyOnWriteArrayList<IDelegate> delegates = new CopyOnWriteArrayList<IDelegate>();

    public ManagerUIHandler() {
        super(Looper.getMainLooper());
    }

    public void addDelegate(IDelegate delegate) {
        // Null and already-registered delegates are ignored, so each is called once per message.
        if (delegate != null && !delegates.contains(delegate)) {
            delegates.add(delegate);
        }
    }

    @Override
    public void handleMessage(Message msg) {
        for (IDelegate delegate : delegates) {
            if (msg.what == NETWORK_RESTORED) {
                delegate.onNetworkRestored();
            } else if (msg.what == NETWORK_LOST) {
                delegate.onNetworkLost();
            }
        }
    }
}
