/*
 * Keeps the home screen's quick-access items in a database through QuickAccessDao and tells the
 * main side when the list changes. Each public write method wraps its DAO call in a task posted
 * with runOnHandlerThread. The task passes the DAO's long result to an optional callback. For
 * inserts, removals, bulk saves and thumbnail updates, a positive result also makes the task
 * reread the items and send them to BrowserEngine in a HomeDataManager message. getItems and
 * insertItems call the DAO directly on the caller's thread. buildRecommendItems turns recommended
 * sites into ordered nav items plus a trailing add entry.
 */
package com.drarivik.browser.data_manage.provider.quick_access;

import android.graphics.Bitmap;
import android.os.Message;

import com.armorfly.premium.R;
import com.drarivik.browser.BrowserEngine;
import com.drarivik.browser.data_manage.DataManager;
import com.drarivik.browser.data_manage.manager.HandlerDataManager;
import com.drarivik.browser.data_manage.manager.IDataEvent;
import com.drarivik.browser.data_manage.manager.IGetDateEvent;
import com.drarivik.browser.data_manage.manager.IGetIDataBackend;
import com.drarivik.browser.data_manage.manager.db_manager.IDataDbBackend;
import com.drarivik.browser.data_manage.provider.recommend.RecommandUtil;
import com.drarivik.browser.home.data.HomeDataManager;
import com.drarivik.browser.home.data.HomeNavItem;

import java.util.ArrayList;
import java.util.List;

public class QuickAccessProvider extends HandlerDataManager implements IGetDateEvent, IGetIDataBackend {
    /**
     * Shared by all tasks below, each of which reaches it on the handler thread.
     */
    private QuickAccessDao dbBackend = new QuickAccessDao();
    /**
     * Built with a reference to this provider and returned by getDataEvent.
     */
    private QuickAccessLoader dataEvent = new QuickAccessLoader(this);

    class InsertItemTask implements Runnable {
        final InsertCallback callback;
        final HomeNavItem item;

        InsertItemTask(InsertCallback callback, HomeNavItem item) {
            this.callback = callback;
            this.item = item;
        }

        @Override
        public void run() {
            long id = QuickAccessProvider.this.dbBackend.addItem(this.item);
            if (this.callback != null) {
                this.callback.onResult(id);
            }
            // A positive id means a row was added; only then is the refreshed list broadcast,
            // after the callback has run.
            if (id > 0) {
                // Rereads through the provider held by DataManager rather than this instance, on
                // the handler thread, and passes the list to sendListUpdate.
                QuickAccessProvider.this.sendListUpdate(DataManager.getInstance().getQuickAccessProvider().getItems(false));
            }
        }
    }

    class UpdateThumbnailTask implements Runnable {
        final UpdateCallback callback;
        final String url;
        final Bitmap thumbnail;

        UpdateThumbnailTask(UpdateCallback callback, String url, Bitmap thumbnail) {
            this.callback = callback;
            this.url = url;
            this.thumbnail = thumbnail;
        }

        @Override
        public void run() {
            long updated = QuickAccessProvider.this.dbBackend.updateBitmap(this.url, this.thumbnail);
            if (this.callback != null) {
                this.callback.onResult(updated);
            }
            if (updated > 0) {
                QuickAccessProvider.this.sendListUpdate(DataManager.getInstance().getQuickAccessProvider().getItems(false));
            }
        }
    }

    class IncrementVisitTask implements Runnable {
        final UpdateCallback callback;
        final String url;

        IncrementVisitTask(UpdateCallback callback, String url) {
            this.callback = callback;
            this.url = url;
        }

        @Override
        public void run() {
            // No list update is sent after a visit count change; only the callback sees the
            // result.
            long incrementVisitCount = QuickAccessProvider.this.dbBackend.incrementVisitCount(this.url);
            if (this.callback != null) {
                this.callback.onResult(incrementVisitCount);
            }
        }
    }

    class UpdateItemTask implements Runnable {
        final UpdateCallback callback;
        final String url;
        final HomeNavItem item;

        UpdateItemTask(UpdateCallback callback, String url, HomeNavItem item) {
            this.callback = callback;
            this.url = url;
            this.item = item;
        }

        @Override
        public void run() {
            // Item edits are not broadcast; callers learn the outcome only through the callback.
            long updated = QuickAccessProvider.this.dbBackend.updateItem(this.url, this.item);
            if (this.callback != null) {
                this.callback.onResult(updated);
            }
        }
    }

    class RemoveItemTask implements Runnable {
        final String url;
        final boolean removed;
        final DeleteCallback callback;

        RemoveItemTask(String url, boolean removed, DeleteCallback callback) {
            this.url = url;
            this.removed = removed;
            this.callback = callback;
        }

        @Override
        public void run() {
            // The removed flag goes to the DAO unchanged, and a positive count triggers a list
            // refresh.
            long removeByUrl = QuickAccessProvider.this.dbBackend.removeByUrl(this.url, this.removed);
            if (this.callback != null) {
                this.callback.onResult(removeByUrl);
            }
            if (removeByUrl > 0) {
                QuickAccessProvider.this.sendListUpdate(DataManager.getInstance().getQuickAccessProvider().getItems(false));
            }
        }
    }

    class InsertItemsTask implements Runnable {
        final InsertCallback callback;
        final List<HomeNavItem> items;

        InsertItemsTask(InsertCallback callback, List<HomeNavItem> items) {
            this.callback = callback;
            this.items = items;
        }

        @Override
        public void run() {
            long replaceKeepingDeleted = QuickAccessProvider.this.dbBackend.replaceKeepingDeleted(this.items);
            if (this.callback != null) {
                this.callback.onResult(replaceKeepingDeleted);
            }
            // A positive result triggers a refresh message, unlike ReplaceItemsTask.
            if (replaceKeepingDeleted > 0) {
                QuickAccessProvider.this.sendListUpdate(DataManager.getInstance().getQuickAccessProvider().getItems(false));
            }
        }
    }

    class SaveThumbnailTask implements Runnable {
        final String iconUrl;
        final Bitmap thumbnail;
        final UpdateCallback callback;

        SaveThumbnailTask(String iconUrl, Bitmap thumbnail, UpdateCallback callback) {
            this.iconUrl = iconUrl;
            this.thumbnail = thumbnail;
            this.callback = callback;
        }

        @Override
        public void run() {
            // Matches rows by icon URL rather than page URL; a positive result triggers a refresh.
            long updated = QuickAccessProvider.this.dbBackend.updateBitmapByIconUrl(this.iconUrl, this.thumbnail);
            if (this.callback != null) {
                this.callback.onResult(updated);
            }
            if (updated > 0) {
                QuickAccessProvider.this.sendListUpdate(DataManager.getInstance().getQuickAccessProvider().getItems(false));
            }
        }
    }

    class ReplaceItemsTask implements Runnable {
        final InsertCallback callback;
        final List<HomeNavItem> items;

        ReplaceItemsTask(InsertCallback callback, List<HomeNavItem> items) {
            this.callback = callback;
            this.items = items;
        }

        @Override
        public void run() {
            // The same replaceAll as insertItems, but run on the handler thread and with no list
            // update message.
            long replaceAll = QuickAccessProvider.this.dbBackend.replaceAll(this.items);
            if (this.callback != null) {
                this.callback.onResult(replaceAll);
            }
        }
    }

    class UpdateThumbnailSilentlyTask implements Runnable {
        final String url;
        final Bitmap thumbnail;
        final UpdateCallback callback;

        UpdateThumbnailSilentlyTask(String url, Bitmap thumbnail, UpdateCallback callback) {
            this.url = url;
            this.thumbnail = thumbnail;
            this.callback = callback;
        }

        @Override
        public void run() {
            // The same DAO call as UpdateThumbnailTask, minus the refresh message.
            long updated = QuickAccessProvider.this.dbBackend.updateBitmap(this.url, this.thumbnail);
            if (this.callback != null) {
                this.callback.onResult(updated);
            }
        }
    }

    public interface DeleteCallback {
        void onResult(long result);
    }

    public interface InsertCallback {
        void onResult(long result);
    }

    public interface UpdateCallback {
        void onResult(long result);
    }

    /**
     * Wraps the items as primary items in a new HomeDataManager and posts it to BrowserEngine
     * under message code 2317.
     */
    private void sendListUpdate(List<HomeNavItem> list) {
        HomeDataManager homeDataManager = new HomeDataManager();
        // getItems(false) refills one shared list on this thread, so the main thread gets a copy.
        homeDataManager.setPrimaryItems(new ArrayList<HomeNavItem>(list));
        Message obtain = Message.obtain();
        obtain.what = 2317;
        obtain.obj = homeDataManager;
        BrowserEngine.getInstance().sendMessage(obtain);
    }

    public long insertItems(List<HomeNavItem> list) {
        // Runs replaceAll synchronously on the caller's thread, bypassing the handler queue and
        // sending no update.
        return this.dbBackend.replaceAll(list);
    }

    public IDataEvent getDataEvent() {
        return this.dataEvent;
    }

    public List<HomeNavItem> getItems(boolean withHeadSlot) {
        // Also synchronous on the caller's thread; the tasks call it on the handler thread before
        // they broadcast.
        return this.dbBackend.getItems(withHeadSlot);
    }

    public void insertItem(HomeNavItem item, InsertCallback cb) {
        runOnHandlerThread(new InsertItemTask(cb, item));
    }

    public void updateThumbnail(String url, Bitmap thumbnail, UpdateCallback cb) {
        runOnHandlerThread(new UpdateThumbnailTask(cb, url, thumbnail));
    }

    public void increaseClickCount(String url, UpdateCallback cb) {
        runOnHandlerThread(new IncrementVisitTask(cb, url));
    }

    public void updateItem(String url, HomeNavItem item, UpdateCallback cb) {
        runOnHandlerThread(new UpdateItemTask(cb, url, item));
    }

    public void deleteByUrl(String url, boolean removed, DeleteCallback cb) {
        runOnHandlerThread(new RemoveItemTask(url, removed, cb));
    }

    public void saveItems(List<HomeNavItem> items, InsertCallback cb) {
        runOnHandlerThread(new InsertItemsTask(cb, items));
    }

    public IDataDbBackend getDbBackend() {
        return this.dbBackend;
    }

    // Places each recommended site at its position and appends the "add" entry; null when none has a position.
    public List<HomeNavItem> buildRecommendItems(List<RecommandUtil.RecommendItem> items) {
        List<HomeNavItem> list;
        List<HomeNavItem> retList = new ArrayList();
        // Null or empty input returns an empty list, while input in which no item has a positive
        // position returns null.
        if (items == null || items.size() <= 0) {
            list = retList;
        } else {
            for (RecommandUtil.RecommendItem item : items) {
                // Items with a position of 0 or less are skipped.
                if (item.position > 0) {
                    HomeNavItem tmp = new HomeNavItem();
                    tmp.url = item.url;
                    tmp.title = item.title;
                    tmp.source = item.favicon;
                    tmp.level = 2;
                    tmp.type = "site";
                    tmp.icon = item.bitmap;
                    tmp.iconUrl = "";
                    // Position is one-based and clamped to the current size, so input order
                    // matters: positions 3 then 1 give [p3] at index 0, then [p1, p3]; a later
                    // position 2 lands at index 1, giving [p1, p2, p3].
                    retList.add(Math.min(retList.size(), item.position - 1), tmp);
                }
            }
            if (retList.size() == 0) {
                list = null;
            } else {
                // The add entry always goes last, after all sites, with level 1 instead of the
                // sites' level 2.
                HomeNavItem addTmp = new HomeNavItem();
                addTmp.url = QuickAccessLoader.ADD_URL;
                addTmp.title = BrowserEngine.getAppContext().getResources().getString(R.string.quicksite_empty_grid_text);
                addTmp.source = "assets://speeddial/add.png";
                addTmp.level = 1;
                addTmp.type = QuickAccessLoader.ADD_TYPE;
                addTmp.icon = null;
                addTmp.iconUrl = "";
                retList.add(addTmp);
                list = retList;
            }
        }
        return list;
    }

    public void saveThumbnail(String iconUrl, Bitmap thumbnail, UpdateCallback cb) {
        runOnHandlerThread(new SaveThumbnailTask(iconUrl, thumbnail, cb));
    }

    public void insertItemsQuietly(List<HomeNavItem> items, InsertCallback cb) {
        runOnHandlerThread(new ReplaceItemsTask(cb, items));
    }

    public void updateThumbnailSilently(String url, Bitmap thumbnail, UpdateCallback cb) {
        runOnHandlerThread(new UpdateThumbnailSilentlyTask(url, thumbnail, cb));
    }

    /**
     * Sends two messages with the same list: first as secondary items under code 2323, then as
     * primary items under code 2317, each in its own HomeDataManager.
     */
    public void notifyListChanged(List<HomeNavItem> list) {
        HomeDataManager homeDataManager = new HomeDataManager();
        Message obtain = Message.obtain();
        obtain.what = 2323;
        obtain.obj = homeDataManager;
        homeDataManager.setSecondaryItems(list);
        BrowserEngine.getInstance().sendMessage(obtain);
        homeDataManager = new HomeDataManager();
        obtain = Message.obtain();
        obtain.what = 2317;
        obtain.obj = homeDataManager;
        homeDataManager.setPrimaryItems(list);
        BrowserEngine.getInstance().sendMessage(obtain);
    }
}
