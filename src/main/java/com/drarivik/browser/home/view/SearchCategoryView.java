/*
 * Scrolling panel that lists recent search strings two per row and, when the preference allows, a
 * trending-search section inflated from a view stub. onFinishInflate looks up the child views, so
 * it must run before setNightModeStyle or setHistory. setNightModeStyle stores the style that
 * setHistory later uses for row colors and icons, so rows built earlier keep their old look. Taps
 * on a row pass its string to the OnHistoryClickListener, and long presses open a context menu
 * whose choices go to the same listener.
 */
package com.drarivik.browser.home.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.armorfly.premium.R;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.browser.style.SearchAddressBarStyle;
import com.drarivik.browser.ui.smart.widget.SmartListDialog;
import com.drarivik.browser.ui.widget.VibrateHelper;

import java.util.ArrayList;
import java.util.List;

public class SearchCategoryView extends ScrollView implements View.OnClickListener,
        View.OnLongClickListener {

    /**
     * Number of rows shown; generateItems keeps at most twice this many entries.
     */
    public static final int HISTORYS_SIZE = 3;
    private View mHotSpotsView;

    private View mDivider, mDivider2;
    private LayoutInflater mLayoutInflater;
    private View mSearchHistoryLayout;
    private ViewGroup mSearchHistoryView;
    private OnHistoryClickListener mOnHistoryClickListener;
    private TextView mSearchHistoryTitle;
    private ImageView mClearHistory;
    private LinearLayout mSearchHistoryTitleLayout;
    /**
     * Style type last passed to setNightModeStyle, read each time setHistory builds rows; it is 0
     * until that call.
     */
    private int mSearchAddressbarStyle;

    /**
     * One row of the history list: item1 fills the left slot and item2 the right, which stays null
     * when the row holds only one entry.
     */
    public static class HistorysItem {
        String item1;
        String item2;
    }

    /**
     * Builds the long-press menu for one history slot, whose tag holds the history string set in
     * setHistory; a null view gives no dialog.
     */
    private SmartListDialog createListDialog(final View itemview) {
        if (itemview == null)
            return null;
        Integer[] items = {R.string.contextmenu_search, R.string.delete,
                R.string.contextmenu_clear_all};

        final SmartListDialog dialog = new SmartListDialog(mContext);
        dialog.setItems(items, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // The dialog closes on any choice, even when no listener is set or the chosen row
                // carries no resource id.
                dialog.dismiss();
                if (mOnHistoryClickListener == null)
                    return;
                // The chosen row's R.id.tag_id tag is read back as the string resource id of the
                // item, which selects the listener call below.
                Integer resc = (Integer) view.getTag(R.id.tag_id);
                if (resc == null)
                    return;

                String text = (String) itemview.getTag();
                switch (resc) {
                case R.string.contextmenu_search:
                    mOnHistoryClickListener.onHistoryContextMenuOpen(text);
                    break;
                case R.string.delete:
                    mOnHistoryClickListener.onHistoryContextMenuDelete(text);
                    break;
                case R.string.contextmenu_clear_all:
                    mOnHistoryClickListener.onHistoryContextMenuClear();
                    break;
                }
            }

        });
        return dialog;
    }

    private List<HistorysItem> generateItems(List<String> historys) {
        if (null == historys)
            return null;
        List<HistorysItem> items = new ArrayList<HistorysItem>();
        HistorysItem item = new HistorysItem();
        // Entries past the sixth are dropped. For example, five entries a to e give rows [a, b],
        // [c, d] and [e, null].
        int size = Math.min(historys.size(), HISTORYS_SIZE * 2);
        // Pair up the entries, two per row
        for (int i = 0; i < size; ++i) {
            // Even indexes start a new row, which is added at once so a trailing odd entry still
            // appears; odd indexes fill the right slot of that row.
            if ((i % 2) == 0) {
                item = new HistorysItem();
                item.item1 = historys.get(i);
                items.add(item);
            } else {
                if (null != item) {
                    item.item2 = historys.get(i);
                }
            }
        }
        return items;
    }

    public OnHistoryClickListener getOnHistoryClickListener() {
        return mOnHistoryClickListener;
    }

    @Override
    public void onClick(View v) {
        // The clear icon goes straight to the listener. Any other view needs a String tag, as set
        // on the filled slots in setHistory, and a listener, or the tap is ignored.
        if (v == mClearHistory) {
            mOnHistoryClickListener.onHistoryContextMenuClear();
        } else {
            if (v.getTag() == null || !(v.getTag() instanceof String))
                return;
            if (mOnHistoryClickListener == null)
                return;
            String text = (String) v.getTag();
            mOnHistoryClickListener.onHistoryClick(text);
        }
    }

    @Override
    protected void onFinishInflate() {
        mLayoutInflater = LayoutInflater.from(getContext());
        mDivider = findViewById(R.id.divider);
        mDivider2 = findViewById(R.id.divider2);

        // The trending section exists only when this preference is on at inflation time. The stub
        // is inflated once and the divider above the history is shown with it.
        if (PrefSettingsModel.getInstance().isShowSearchCategoryFlowTrendingSearch()) {
            if (mHotSpotsView == null) {
                mHotSpotsView = ((ViewStub) findViewById(R.id.info_flow_hot_search_news)).inflate();
            }
            if (mHotSpotsView != null) {
                ((SearchHotSpotsView) mHotSpotsView).HomePageShow(true);
                ((SearchHotSpotsView) mHotSpotsView).setDivider(mDivider);
                mDivider.setVisibility(View.VISIBLE);
            }
        }
        mSearchHistoryLayout = (ViewGroup) findViewById(R.id.search_history_layout);
        mSearchHistoryView = (ViewGroup) findViewById(R.id.search_history_view);
        mSearchHistoryTitleLayout = (LinearLayout) findViewById(R.id.search_history_title_layout);
        mSearchHistoryTitle = (TextView) findViewById(R.id.search_history_title);
        mClearHistory = (ImageView) findViewById(R.id.clear_history);
        mClearHistory.setOnClickListener(this);
    }

    @Override
    public boolean onLongClick(View v) {
        // Vibrates for 50 ms before the menu shows. True is returned in every case, so the long
        // press is consumed and no click follows.
        SmartListDialog dialog = createListDialog(v);
        if (null != dialog) {
            VibrateHelper.vibrate(getContext(), 50L);
            dialog.show();
        }
        return true;
    }

    public SearchCategoryView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHistory(List<String> historys) {
        List<HistorysItem> items = generateItems(historys);
        // Old rows are removed first, so each call replaces the list. A null or empty list hides
        // the whole history section and its divider.
        mSearchHistoryView.removeAllViews();
        if (items == null || 0 == items.size()) {
            mSearchHistoryLayout.setVisibility(View.GONE);
            mDivider.setVisibility(View.GONE);
            return;
        }
        // The divider separates the history from the trending section, so it shows only when that
        // section was inflated.
        if (mHotSpotsView == null) {
            mDivider.setVisibility(View.GONE);
        } else {
            mDivider.setVisibility(View.VISIBLE);
        }
        if(items.size()>0){
            mSearchHistoryLayout.setVisibility(View.VISIBLE);
        }
        HistorysItem item = null;
        for (int i = 0; i < items.size(); ++i) {
            item = items.get(i);
            if (null == item)
                continue;
            // Each row is inflated from search_history_item with two slots; text color and logo
            // come from the stored style.
            ViewGroup itemlayout = (ViewGroup) mLayoutInflater.inflate(R.layout.search_history_item,
                    null);
            ViewGroup layoutNav1 = (ViewGroup) itemlayout.findViewById(R.id.website_nav1);
            ViewGroup layoutNav2 = (ViewGroup) itemlayout.findViewById(R.id.website_nav2);
            TextView textview1 = (TextView) layoutNav1.findViewById(android.support.v4.R.id.title);
            TextView textview2 = (TextView) layoutNav2.findViewById(android.support.v4.R.id.title);
            ImageView img1 = (ImageView) layoutNav1.findViewById(R.id.logo);
            ImageView img2 = (ImageView) layoutNav2.findViewById(R.id.logo);

            textview1.setText(item.item1);
            textview1.setTextColor(getResources().getColor(
                    SearchAddressBarStyle.getResource(mSearchAddressbarStyle, 4)));
            img1.setImageResource(SearchAddressBarStyle.getResource(mSearchAddressbarStyle, 10));
            layoutNav1.setTag(item.item1);
            layoutNav1.setOnClickListener(this);
            layoutNav1.setOnLongClickListener(this);

            // A right slot without an entry keeps its inflated defaults and gets no tag or
            // listeners, so it ignores taps and long presses.
            if (null != item.item2) {
                textview2.setText(item.item2);
                textview2.setTextColor(getResources().getColor(
                        SearchAddressBarStyle.getResource(mSearchAddressbarStyle, 4)));
                layoutNav2.setOnClickListener(this);
                layoutNav2.setOnLongClickListener(this);
                layoutNav2.setTag(item.item2);
                img2.setImageResource(SearchAddressBarStyle.getResource(mSearchAddressbarStyle, 10));
            }
            mSearchHistoryView.addView(itemlayout);
        }
    }

    public void setNightModeStyle(int styleType) {
        // Only the title bar, clear icon and dividers are restyled here; rows already in the list
        // keep their colors until the next setHistory.
        mSearchAddressbarStyle = styleType;
        mSearchHistoryTitle.setTextColor(getResources().getColor(
                SearchAddressBarStyle.getResource(styleType, 4)));
        mSearchHistoryTitleLayout.setBackgroundColor(getResources().getColor(
                SearchAddressBarStyle.getResource(styleType, 16)));
        mClearHistory.setImageResource(SearchAddressBarStyle.getResource(styleType, 15));

        mDivider.setBackgroundColor(getResources().getColor(
                SearchAddressBarStyle.getResource(styleType, 17)));
        // The first divider is made visible whether or not history or the trending section is
        // shown.
        mDivider.setVisibility(View.VISIBLE);
        mDivider2.setBackgroundColor(getResources().getColor(
                SearchAddressBarStyle.getResource(styleType, 17)));
    }

    public void setOnHistoryClickListener(
            OnHistoryClickListener listener) {
        mOnHistoryClickListener = listener;
    }

    /**
     * Receives the history string for taps and for the search and delete menu choices; clearing
     * all entries passes no string.
     */
    public interface OnHistoryClickListener {
        void onHistoryClick(String title);

        void onHistoryContextMenuOpen(String title);

        void onHistoryContextMenuDelete(String title);

        void onHistoryContextMenuClear();
    }

}
