/*
 * Broadcasts ad-block data changes to listeners. Listeners can register from any thread, and
 * notifyChanged hands the flag bits to every listener later on the UI thread. Registration and
 * delivery lock the same list, so adding or removing a listener cannot interleave with a delivery
 * pass.
 */
package com.drarivik.browser.notice;

import com.drarivik.browser.utils.ListenerList;
import com.drarivik.browser.utils.UIUtil;

/**
 * Tells listeners, on the UI thread, which downloaded ad-block data changed. The flags are
 * 1 (blocking rules), 2 (element-hiding rules) and 4 (the black list).
 */
public class DataChangeNotifier {
    public interface Listener {
        void onDataChanged(int flags);
    }

    private static DataChangeNotifier instance;
    private final ListenerList<Listener> listeners = new ListenerList<Listener>();

    public static synchronized DataChangeNotifier getInstance() {
        if (instance == null) {
            instance = new DataChangeNotifier();
        }
        return instance;
    }

    public void addListener(Listener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public void removeListener(Listener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * flags is a bit mask, so several changes can be sent together; for example, 1 | 4 = 5 means
     * new blocking rules and a new black list. The method returns at once, and delivery happens in
     * the posted runnable.
     */
    public void notifyChanged(final int flags) {
        UIUtil.postOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (listeners) {
                    // The loop is bracketed by beginIteration and endIteration, and endIteration
                    // sits in finally so a listener that throws still closes the iteration.
                    listeners.beginIteration();
                    try {
                        for (Listener l : listeners) {
                            l.onDataChanged(flags);
                        }
                    } finally {
                        listeners.endIteration();
                    }
                }
            }
        });
    }
}
