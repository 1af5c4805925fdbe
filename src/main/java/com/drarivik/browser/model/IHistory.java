package com.drarivik.browser.model;

import android.graphics.Bitmap;

/**
 * Browsing history. Each call is carried out in the background; a receiver, when given, is told
 * the result with the caller's user data.
 */
public interface IHistory {

    /** One visited page as the history screens show it. */
    class HistoryItem {
        public String title;
        public String url;
        public Bitmap icon;
        /** Visit time, in ms since the epoch. */
        public long time;
    }

    /** A history row handed back by the history model. */
    class HistoryEntry extends HistoryItem {
    }

    interface IHistoryReceiver {
        void onReceive(Object result, Object userData);
    }

    void addHistoryItem(String title, String url, long visitTime, String originalUrl,
            IHistoryReceiver receiver, Object userData);

    void updateIcon(String title, String url, Bitmap icon, IHistoryReceiver receiver, Object userData);

    void updateTitle(String title, String url, IHistoryReceiver receiver, Object userData);

    void deleteMostVisited(String title, String url);

    /**
     * Removes url from the history now (a bookmark of it keeps its row); the receiver, when
     * given, is told afterwards. True when any row was removed or reset.
     */
    boolean deleteHistory(String title, String url, long time, IHistoryReceiver receiver);

    void clearMostVisited(IHistoryReceiver receiver, Object userData);
}
