/*
 * Shows a list of recommended sites that the user can tap to add as quick-site entries.
 * RecommendFragmentView inflates the list and its adapter, and onStatusChanged drives it: status 1
 * starts a one-time load and enables clicks, while statuses 2 through 5 disable clicks. Loading
 * first takes the recommendations already held in the browser engine's home data and otherwise
 * queries the recommend provider, posting the result to the UI thread. The inner adapter marks
 * items already present among the home items and precomputes short text for items without a
 * bitmap. On each bind it picks an icon from history, then bookmarks, then the item's own bitmap,
 * and otherwise shows a coloured text badge.
 */
package com.drarivik.toolkit;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.armorfly.premium.R;
import com.drarivik.browser.BrowserEngine;
import com.drarivik.browser.data_manage.DataManager;
import com.drarivik.browser.data_manage.provider.recommend.RecommandUtil;
import com.drarivik.browser.data_manage.provider.recommend.RecommendDataProvider;
import com.drarivik.browser.home.data.HomeNavItem;
import com.drarivik.browser.home.view.NetWorkImageView;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.browser.utils.SiteColorHelper;
import com.drarivik.browser.utils.UIUtil;
import com.drarivik.browser.view.IconFontTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.chromium.base.ThreadUtils;

class RecommendFragmentView extends LinearLayout implements FragmentStatus {

    ListView listView;
    RecommendAdapter adapter;
    /**
     * Set as soon as loadRecommendations starts, so later status-1 events reuse the adapter's data
     * instead of loading again; nothing here resets it.
     */
    boolean loadRequested;

    public RecommendFragmentView(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        inflate(getContext(), R.layout.recommend_fragment_layout, this);
        listView = (ListView) findViewById(R.id.recommend_fragment_listview);
        adapter = new RecommendAdapter(getContext());
        listView.setAdapter(adapter);
        loadRequested = false;
    }

    /**
     * Delegates to QuickSiteSelfDefineView; onItemClick uses the returned flag to decide whether
     * the row is marked as added.
     */
    private boolean addQuickSite(int type, String url, String title) {
        return QuickSiteSelfDefineView.addNavigatorEntry(type, url, title);
    }

    private void loadRecommendations() {
        loadRequested = true;
        // Prefers the list already cached in the engine's home data; only a null list falls
        // through to the asynchronous provider query.
        List<RecommandUtil.RecommendItem> data = BrowserEngine.getInstance()
                .getHomeData().getRecommends();
        if (data != null) {
            adapter.setItems(data);
        } else {
            DataManager.getInstance().getRecommendProvider()
                    .queryItemsForEvent(new RecommendDataProvider.QueryCallback() {
                        @Override
                        public void onQueryResult(final List<RecommandUtil.RecommendItem> data) {
                            // A null query result leaves the adapter untouched, and because
                            // loadRequested is already true, later activations do not query again.
                            if (data != null) {
                                // setItems changes adapter state and calls notifyDataSetChanged,
                                // so the update is posted to the UI thread instead of running on
                                // the callback's thread.
                                ThreadUtils.postOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        adapter.setItems(data);
                                    }
                                });
                            }
                        }
                    });
        }
    }

    @Override
    public void onStatusChanged(int status) {
        switch (status) {
            case 2:
            case 3:
            case 4:
            case 5:
                // Clearing the listener makes taps do nothing while the status is any of these
                // values; status 1 sets the adapter back as the listener.
                listView.setOnItemClickListener(null);
                break;
            case 1:
                // Load the list the first time the page becomes active
                if (!loadRequested) {
                    loadRecommendations();
                }
                listView.setOnItemClickListener(adapter);
                break;
        }
    }

    @Override
    public Object getTag(int key) {
        // Returns the tab title resource when asked with the tab item key; every other key goes to
        // the normal view tag lookup.
        if (key == R.id.tab_view_item_tag) {
            return R.string.tab_recommanded;
        }
        return super.getTag(key);
    }

    /**
     * Acts as the click listener as well as the adapter, so clicks read the same items list and
     * flags that the rows are bound from.
     */
    class RecommendAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
        private Context context;
        private SiteColorHelper colorHelper;
        List<RecommandUtil.RecommendItem> items = null;
        /**
         * Both maps are keyed by URL; bindItem reads them again from the engine on every bind
         * rather than relying on the constructor's values.
         */
        private Map<String, HomeNavItem> iconsByUrl;
        private Map<String, HomeNavItem> fallbackIconsByUrl;
        /**
         * Maps a URL to short text for items that had no bitmap when setItems ran; it is cleared
         * and rebuilt for each new list, so URLs from an earlier list do not remain.
         */
        private Map<String, String> textCache = new HashMap<String, String>();

        public RecommendAdapter(Context context) {
            this.context = context;
            colorHelper = SiteColorHelper.getInstance();
            iconsByUrl = BrowserEngine.getInstance().getHistoryItems();
            fallbackIconsByUrl = BrowserEngine.getInstance().getBookmarkItems();
        }

        private void buildTextCache() {
            textCache.clear();
            for (RecommandUtil.RecommendItem item : items) {
                if (item.bitmap == null) {
                    textCache.put(item.url, colorHelper.getShortText(item.title));
                }
            }
        }

        class ViewHolder {
            TextView titleView;
            TextView urlView;
            TextView titleOnlyView;
            NetWorkImageView iconView;
            ImageView addBgView;
            IconFontTextView addStatusView;
            TextView fontView;
        }

        private void bindItem(int position, final RecommandUtil.RecommendItem item, final ViewHolder holder) {
            // The first two rows show only the title in a single view; from the third row on, the
            // title and the URL appear in separate views. For example, positions 0 and 1 use
            // titleOnlyView, and position 2 uses titleView and urlView.
            if (position >= 2) {
                holder.titleView.setText(item.title);
                holder.urlView.setText(item.url);
                holder.titleView.setVisibility(View.VISIBLE);
                holder.urlView.setVisibility(View.VISIBLE);
                holder.titleOnlyView.setVisibility(View.GONE);
            } else {
                holder.titleOnlyView.setText(item.title);
                holder.titleOnlyView.setVisibility(View.VISIBLE);
                holder.titleView.setVisibility(View.GONE);
                holder.urlView.setVisibility(View.GONE);
            }

            // Both branches set the background and the glyph, so a recycled row keeps no
            // added/not-added state from the item it showed before.
            if (item.isFlagged) {
                holder.addBgView.setBackgroundResource(
                        R.drawable.common_pressed_bg);
                holder.addStatusView.setText(R.string.iconfont_success_site);
            } else {
                holder.addBgView.setBackgroundResource(
                        R.drawable.common_normal_bg);
                holder.addStatusView.setText(R.string.iconfont_add_site);
            }

            // Icons are looked up in this order: history entry, bookmark entry, the item's own
            // bitmap, and only then the text badge, with an optional network fetch.
            iconsByUrl = BrowserEngine.getInstance().getHistoryItems();
            HomeNavItem navItem = iconsByUrl.get(item.url);
            if (navItem != null && navItem.icon != null) {
                showIconView(1, holder);
                holder.iconView.setImageBitmap(navItem.icon);
            } else {
                fallbackIconsByUrl = BrowserEngine.getInstance().getBookmarkItems();
                navItem = fallbackIconsByUrl.get(item.url);
                if (navItem != null && navItem.icon != null) {
                    showIconView(1, holder);
                    holder.iconView.setImageBitmap(navItem.icon);
                } else if (item.bitmap != null) {
                    showIconView(1, holder);
                    holder.iconView.setImageBitmap(item.bitmap);
                } else {
                    bindSummary(item, holder);
                    // The favicon is fetched from the network only when the recommend-preloading
                    // setting is off. On success the bitmap is passed to the provider under the
                    // item's URL, and the image view is shown in place of the badge.
                    if (!PrefSettingsModel.getInstance().isRecommendPreloadingIcon()) {
                        holder.iconView.setImageURL(item.favicon, new NetWorkImageView.OnImageLoaderListener() {
                            @Override
                            public void onLoadFail(Bitmap cachedBitmap, String cachedURL) {
                            }

                            @Override
                            public void onLoadSuccess(Bitmap source) {
                                cacheIcon(item.url, source);
                                UIUtil.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showIconView(1, holder);
                                    }
                                });
                            }
                        });
                    }
                }
            }
        }

        /**
         * Type 1 shows the image view and type 2 shows the text view. The other view is set
         * INVISIBLE rather than GONE, so the row keeps its space; any other type hides both.
         */
        private void showIconView(int type, ViewHolder holder) {
            View visible = null;
            switch (type) {
                case 1:
                    visible = holder.iconView;
                    break;
                case 2:
                    visible = holder.fontView;
                    break;
            }

            View[] views = new View[]{holder.iconView, holder.fontView};
            for (View v : views) {
                if (v == visible) {
                    v.setVisibility(View.VISIBLE);
                } else {
                    v.setVisibility(View.INVISIBLE);
                }
            }
        }

        private void bindSummary(RecommandUtil.RecommendItem item, ViewHolder holder) {
            String text = textCache.get(item.url);
            holder.fontView.setText(text);
            // The colour index is derived from the URL and the badge text and is used directly as
            // an index into SiteColorHelper.COLORS.
            int colorIndex = colorHelper.getColorIndex(item.url, text);
            holder.fontView.setTextColor(ContextCompat.getColor(context,
                    SiteColorHelper.COLORS[colorIndex]));
            showIconView(2, holder);
        }

        private void cacheIcon(String url, Bitmap icon) {
            DataManager.getInstance().getRecommendProvider()
                    .updateBitmapByUrl(url, icon);
        }

        private boolean isBookmarked(String url) {
            // When the engine singleton is absent, the item is never marked as already added.
            if (BrowserEngine.getInstance() != null) {
                return BrowserEngine.getInstance().containsHomeItem(url);
            }
            return false;
        }

        void setItems(List<RecommandUtil.RecommendItem> data) {
            // Null or empty input is ignored, and the current list stays on screen. Otherwise the
            // steps run in this order: build a new list, recompute each item's isFlagged from the
            // engine's home items, rebuild the text cache, reset the colour helper, then notify
            // the list.
            if (data != null && data.size() != 0) {
                items = new ArrayList<RecommandUtil.RecommendItem>();
                for (RecommandUtil.RecommendItem item : data) {
                    if (isBookmarked(item.url)) {
                        item.isFlagged = true;
                    } else {
                        item.isFlagged = false;
                    }
                    items.add(item);
                }
                buildTextCache();
                colorHelper.reset();
                notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns null before any data arrives; getView and onItemClick index into items
            // directly.
            return items == null ? null : items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // Rows are recycled. A new row is inflated and its views are cached in a ViewHolder
            // stored as the tag, while a recycled row reuses that holder; bindItem then rewrites
            // every view that depends on the item.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext())
                        .inflate(R.layout.quick_site_add_list_item, null);
                holder = new ViewHolder();
                holder.titleView = (TextView) convertView.findViewById(R.id.text_title);
                holder.urlView = (TextView) convertView.findViewById(R.id.text_url);
                holder.titleOnlyView = (TextView) convertView.findViewById(R.id.text_title_only);
                holder.iconView = (NetWorkImageView) convertView.findViewById(R.id.quick_site_icon);
                holder.addBgView = (ImageView) convertView.findViewById(R.id.add_bg);
                holder.addStatusView = (IconFontTextView) convertView.findViewById(R.id.add_status);
                holder.fontView = (TextView) convertView.findViewById(R.id.quick_site_font);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            RecommandUtil.RecommendItem item = items.get(position);
            bindItem(position, item, holder);
            return convertView;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (items == null) {
                return;
            }
            RecommandUtil.RecommendItem item = items.get(position);
            // Tapping a row that is already among the home items shows a toast and changes
            // nothing.
            if (item.isFlagged) {
                Toast.makeText(getContext(), R.string.quicksite_navigator_exist_url,
                        Toast.LENGTH_SHORT).show();
            } else {
                String url = item.url;
                // Add type 1 is used for ordinary URLs and type 4 for the two internal bookmarks
                // and history pages. The item is flagged, and the list refreshed to show the
                // success glyph, only if the add succeeds.
                int addType = 1;
                if (url.equals("armorfly://bookmarks") || url.equals("armorfly://history")) {
                    addType = 4;
                }
                if (addQuickSite(addType, url, item.title)) {
                    item.isFlagged = true;
                    notifyDataSetChanged();
                }
            }
        }
    }
}
