/*
 * Sits between callers and the recommend table: RecommendDbBackend does the SQL and
 * RecommendLoader loads the bundled list and the icons. Most public methods queue their work with
 * runOnHandlerThread, because the backend's write and query methods check that they run on the
 * handler thread. When a change affects what the grid shows, the fresh list is sent out through
 * postItemsEvent. The unqueued methods (insertItems(List), isOnHandlerThread, refreshDataEvent)
 * call the backend directly, so they must already be on the handler thread.
 */
package com.drarivik.browser.data_manage.provider.recommend;

import android.graphics.Bitmap;

import com.drarivik.browser.data_manage.manager.HandlerDataManager;
import com.drarivik.browser.data_manage.manager.IDataEvent;
import com.drarivik.browser.data_manage.manager.IGetDateEvent;
import com.drarivik.browser.data_manage.manager.IGetIDataBackend;
import com.drarivik.browser.data_manage.manager.db_manager.IDataDbBackend;
import com.drarivik.browser.home.data.HomeDataManager;
import com.drarivik.browser.model.impl.PrefSettingsModel;

import java.util.List;

public class RecommendDataProvider extends HandlerDataManager implements IGetDateEvent, IGetIDataBackend {
    private RecommendDbBackend dbBackend = new RecommendDbBackend();
    private RecommendLoader dataEvent = new RecommendLoader(this);

    /**
     * Runs immediately and returns replaceAll's result: the row id of the last insert, 0 for an
     * empty list, or -1 on failure.
     */
    public long insertItems(List<RecommandUtil.RecommendItem> items) {
        return dbBackend.replaceAll(items);
    }

    /**
     * Returns the table contents, or the cached list, straight from queryAll. That call checks the
     * handler thread, so this method must only be called from it.
     */
    public List<RecommandUtil.RecommendItem> isOnHandlerThread() {
        return dbBackend.queryAll();
    }

    /**
     * The callback runs on the handler thread, not the caller's thread. It can receive null if the
     * query failed.
     */
    public void queryItems(final QueryCallback callback) {
        this.runOnHandlerThread(new Runnable() {
            @Override
            public void run() {
                List<RecommandUtil.RecommendItem> items = dbBackend.queryAll();
                if (callback != null) {
                    callback.onQueryResult(items);
                }
            }
        });
    }


    /**
     * The backend only fills an icon into a row that has none, so a positive count means the
     * visible grid changed. Only then is the reloaded list posted; 0 or -1 posts nothing.
     */
    public void updateBitmapByUrl(final String url, final Bitmap bitmap) {
        this.runOnHandlerThread(new Runnable() {
            @Override
            public void run() {
                if (dbBackend.updateBitmapByUrl(url, bitmap) > 0) {
                    List<RecommandUtil.RecommendItem> items = isOnHandlerThread();
                    postItemsEvent(items);
                }
            }
        });
    }

    /**
     * Writes the row without posting an event, so listeners see the change only after a later post
     * or query.
     */
    public void updateItem(final String url, final RecommandUtil.RecommendItem item) {
        this.runOnHandlerThread(new Runnable() {
            @Override
            public void run() {
                dbBackend.updateItemByUrl(url, item);
            }
        });
    }

    /**
     * The callback gets the same value as the synchronous insertItems and runs on the handler
     * thread.
     */
    public void insertItems(final List<RecommandUtil.RecommendItem> items, final InsertCallback callback) {
        this.runOnHandlerThread(new Runnable() {
            @Override
            public void run() {
                long result = dbBackend.replaceAll(items);
                if (callback != null) {
                    callback.onInserted(result);
                }
            }
        });
    }

    /**
     * Reads the list synchronously, so it must run on the handler thread, and hands it to the
     * loader to fetch icons.
     */
    public void refreshDataEvent() {
        dataEvent.preloadIcons(isOnHandlerThread());
    }

    public void queryItemsForEvent(final QueryCallback callback) {
        this.runOnHandlerThread(new Runnable() {
            @Override
            public void run() {
                dataEvent.query(callback);
            }
        });
    }

    /**
     * Same flow as updateBitmapByUrl, but the row is matched by its favicon column.
     */
    public void updateBitmapByFavicon(final String favicon, final Bitmap bitmap) {
        this.runOnHandlerThread(new Runnable() {
            @Override
            public void run() {
                if (dbBackend.updateBitmapByFavicon(favicon, bitmap) > 0) {
                    List<RecommandUtil.RecommendItem> items = isOnHandlerThread();
                    postItemsEvent(items);
                }
            }
        });
    }

    /**
     * Replaces the table with the bundled sites and the bookmarks and history entries, and posts
     * them.
     */
    public void insertDefaultSites() {
        this.runOnHandlerThread(new Runnable() {
            @Override
            public void run() {
                // A null list means nothing was loaded, and then the table is left as it is.
                // addDefaultEntries runs before replaceAll so that whatever it does to list.items
                // is both stored and posted.
                RecommandUtil.RecommendList list = dataEvent.loadFromAssets();
                if (list != null) {
                    RecommendLoader.addDefaultEntries(getContext(), list.items);
                    dbBackend.replaceAll(list.items);
                    postItemsEvent(list.items);
                }
            }
        });
    }

    /**
     * A site removed from the home grid by the user: the grid no longer matches the recommended
     * data, so it counts as customized and cloud data no longer replaces it.
     */
    public void markDeleted(String url, Object extraData) {
        // Neither argument is used; any call only sets the customized flag.
        PrefSettingsModel.getInstance().markHomeGridDataCustomized();
    }

    /**
     * Wraps the list in a HomeDataManager and sends it as message 2316 to whatever listens through
     * HandlerDataManager.
     */
    public void postItemsEvent(List<RecommandUtil.RecommendItem> items) {
        HomeDataManager eventData = new HomeDataManager();
        eventData.setRecommends(items);
        sendMessage(2316, eventData);
    }

    public IDataEvent getDataEvent() {
        return dataEvent;
    }

    public IDataDbBackend getDbBackend() {
        return dbBackend;
    }


    public interface QueryCallback {

        void onQueryResult(List<RecommandUtil.RecommendItem> items);
    }

    public interface InsertCallback {
        void onInserted(long result);
    }
}
