/*
 * Load callback that turns loaded history into date groups for HistoryAdapter. buildGroups puts
 * each item into a today, yesterday or older bucket by timestamp and drops repeated urls. A
 * missing icon is filled from a later duplicate that has one, or else from stored bytes in
 * UrlEntity, and stored icons are pushed back to the model. The groups then go to the adapter and
 * the first one is expanded. When a load arrives with a non-null token, another load with a null
 * token is queued 300 ms later through the list view.
 */
package com.drarivik.toolkit;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Pair;
import android.widget.ExpandableListView;

import com.drarivik.browser.entity.UrlEntity;
import com.drarivik.browser.model.IHistory.HistoryItem;
import com.drarivik.browser.model.impl.BrowserHistoryModel;
import com.drarivik.browser.utils.HistoryDateGroup;
import com.drarivik.browser.utils.HistoryDateGroup.Group;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
     * 实现历史记录回调
     */
    class HistoryLoader extends BrowserHistoryModel.LoadCallback {

        private BrowserHistoryModel historyModel;

        private HistoryAdapter historyAdapter;

        private ExpandableListView listView;

        /**
         * Rebuilt from scratch on each buildGroups call that receives items.
         */
        private List<Pair<Group, List<HistoryItem>>> groups;


        public HistoryLoader(BrowserHistoryModel li,ExpandableListView listView,HistoryAdapter adapter) {
            this.historyModel=li;
            this.listView=listView;
            this.historyAdapter=adapter;
        }


        /**
         * Passes the title, url and icon to historyModel.updateIcon. Called from loadIcons once an
         * item's icon is set.
         */
        private void openItem(HistoryItem item) {
            historyModel.updateIcon(item.title, item.url, item.icon, null, null);
        }


        /**
         * Only urls still listed in urlMap are looked up. A decoded Bitmap is shared by every item
         * with that url, and each item is reported to the model. Null bytes or a failed decode
         * leave those items without an icon.
         */
        private void loadIcons(HashMap<String, ArrayList<HistoryItem>> urlMap) {
            for (Map.Entry<String, ArrayList<HistoryItem>> e : urlMap.entrySet()) {
                byte[] iconData = UrlEntity.getIconBytes(e.getKey());
                if (iconData != null) {
                    Bitmap icon = BitmapFactory.decodeByteArray(iconData, 0,
                            iconData.length);
                    if (icon != null) {
                        for (HistoryItem item : e.getValue()) {
                            item.icon = icon;
                            openItem(item);
                        }
                    }
                }
            }
        }


        /**
         * Appends the item to its url's list, creating the list on first use.
         */
        private void addToUrlMap(HashMap<String, ArrayList<HistoryItem>> urlMap,
                HistoryItem item) {
            ArrayList<HistoryItem> urlItems;
            if (urlMap.containsKey(item.url)) {
                urlItems = urlMap.get(item.url);
            } else {
                urlItems = new ArrayList<HistoryItem>();
            }
            urlItems.add(item);
            urlMap.put(item.url, urlItems);
        }


        private void buildGroups(List<HistoryItem> items) {
            if (items == null) {
                return;
            }

            // The seen-url set is cleared only when a bucket's list is first created. It therefore
            // removes repeats within each bucket only when items arrive grouped in time order.
            groups = new ArrayList<Pair<Group, List<HistoryItem>>>();
            List<HistoryItem> today = null;
            List<HistoryItem> yesterday = null;
            List<HistoryItem> longagoday = null;
            Set<String> urlList = new HashSet<String>();
            HashMap<String, ArrayList<HistoryItem>> urlMap = new HashMap<String, ArrayList<HistoryItem>>();
            // t_td is today's 00:00:00.000 local time. t_ytd is 86,400,000 ms
            // (24 h) earlier.
            Calendar c = Calendar.getInstance();
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            long t_td = c.getTimeInMillis();
            long t_ytd = t_td - 24 * 60 * 60 * 1000;
            for (HistoryItem item : items) {
                if (item.time >= t_td) {
                    if (today == null) {
                        urlList.clear();
                        today = new ArrayList<HistoryItem>();
                    }
                    // The first item for a url in the bucket is kept. If it has no icon, it is
                    // queued in urlMap for later filling.
                    if (!urlList.contains(item.url)) {
                        today.add(item);
                        urlList.add(item.url);
                        if (item.icon == null) {
                            addToUrlMap(urlMap, item);
                        }
                    } else if (item.icon != null && urlMap.containsKey(item.url)) {
                        applyIconToGroup(urlMap, item);
                    }
                } else if (item.time >= t_ytd) {
                    if (yesterday == null) {
                        urlList.clear();
                        yesterday = new ArrayList<HistoryItem>();
                    }
                    if (!urlList.contains(item.url)) {
                        yesterday.add(item);
                        urlList.add(item.url);
                        if (item.icon == null) {
                            addToUrlMap(urlMap, item);
                        }
                    } else if (item.icon != null && urlMap.containsKey(item.url)) {
                        applyIconToGroup(urlMap, item);
                    }
                } else {
                    if (longagoday == null) {
                        urlList.clear();
                        longagoday = new ArrayList<HistoryItem>();
                    }
                    if (!urlList.contains(item.url)) {
                        longagoday.add(item);
                        urlList.add(item.url);
                        if (item.icon == null) {
                            addToUrlMap(urlMap, item);
                        }
                    } else if (item.icon != null && urlMap.containsKey(item.url)) {
                        applyIconToGroup(urlMap, item);
                    }
                }
            }

            // Buckets go in the fixed order Today, Yesterday, LongBefore. A bucket that was never
            // created is left out.
            if (today != null && today.size() > 0) {
                groups.add(new Pair<HistoryDateGroup.Group, List<HistoryItem>>(
                        HistoryDateGroup.Group.Today, today));
            }

            if (yesterday != null && yesterday.size() > 0) {
                groups.add(new Pair<HistoryDateGroup.Group, List<HistoryItem>>(
                        HistoryDateGroup.Group.Yesterday, yesterday));
            }

            if (longagoday != null && longagoday.size() > 0) {
                groups.add(new Pair<HistoryDateGroup.Group, List<HistoryItem>>(
                        HistoryDateGroup.Group.LongBefore, longagoday));
            }

            urlList.clear();
            // Stored icons are loaded before setGroups, so they are in place for the adapter's
            // first bind.
            loadIcons(urlMap);

            historyAdapter.setGroups(groups);
            if (groups.size() > 0) {
                // Expands the first group, which is the newest bucket present.
                listView.expandGroup(0);
            }
        }

       /**
         * 把givenItem的icon赋给urlMap中同一网址的所有条目,并将该网址移出urlMap
         */
        private void applyIconToGroup(
                HashMap<String, ArrayList<HistoryItem>> urlMap, HistoryItem givenItem) {
            // urlMap.get returns null for an absent url, so callers check containsKey first.
            for (HistoryItem h : urlMap.get(givenItem.url)) {
                h.icon = givenItem.icon;
            }
            urlMap.remove(givenItem.url);
        }


        @Override
        public void onHistoryLoaded(Object token, List<HistoryItem> items) {

            // A null list makes buildGroups return at once, leaving the adapter as it was. The
            // token check below still runs.
            buildGroups(items);

            // The follow-up load passes a null token, so it does not schedule another. The chain
            // stops after one extra load.
            if (token != null) {
                listView.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        historyModel.loadHistory(null, HistoryLoader.this, null);
                    }
                }, 300L);
            }

        }
    }
