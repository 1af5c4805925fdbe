/*
 * Adapter that lays out home cards three to a row for a grid or list. Each adapter item is one
 * row, and getView binds three cells from the flat card list using row * 3 + column. Cell views
 * are found by resource name (website_nav1..3, website_divider1..3) and cached in a per-row holder
 * stored in the row's tag. A tapped cell carries its flat index as a tag. An external click
 * listener takes priority; otherwise the card's subtitle is posted to BrowserEngine and logged.
 * getCount also refreshes mCount, which bindView and processClick read.
 */
package com.drarivik.browser.home.view;

import android.content.Context;
import android.content.res.Resources;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.armorfly.premium.R;
import com.drarivik.browser.BrowserEngine;
import com.drarivik.browser.style.PopupAddressBarStyle;
import com.drarivik.browser.home.data.HomeCard;
import com.drarivik.browser.model.impl.manager.UserBehaviorLogManager;

import java.util.List;

public class HotSearchAdapter extends BaseAdapter implements View.OnClickListener {

    private static final String RESOURCE_TYPE = "id";
    private static final String BASEID = "website_nav";
    private static final String BASEDIVIDERID = "website_divider";

    private static final int PORTRAIT_COLUMN_COUNT = 3;

    /**
     * References to one cell of a row: the clickable root, its logo, its title and its divider.
     */
    private static class ViewHolderItem {
        View mClickView;
        ImageView mImage;
        TextView mTitle;
        View mDividerView;
    }

    /**
     * Per-row cache with one ViewHolderItem per column, created up front so setViewHolder can fill
     * any column found in the layout.
     */
    private static class ViewHolder {
        public ViewHolder() {
            mItem = new ViewHolderItem[PORTRAIT_COLUMN_COUNT];
            for (int i = 0; i < PORTRAIT_COLUMN_COUNT; ++i) {
                mItem[i] = new ViewHolderItem();
            }
        }

        ViewHolderItem[] mItem;
    }

    /**
     * Refreshed by getCount: mCount holds the card count and mRows holds the rows reported to the
     * view.
     */
    private List<HomeCard> mData;
    private int mRows = 0;
    private int mCount = 0;
    private Context mContext;
    private View.OnClickListener mOnClickListener = null;
    private boolean mIsNightMode;

    public HotSearchAdapter(Context context, List<HomeCard> list) {
        mContext = context;
        initData(list);
    }

    private View createView(int position, View convertView, ViewGroup parent) {
        return LayoutInflater.from(mContext).inflate(R.layout.address_hot_search_item, parent, false);
    }

    /**
     * Resolves a resource id by name at run time. It returns 0 for a null context or an empty name
     * or type, which is the same value getIdentifier gives when nothing matches.
     */
    private int getIdFromName(Context context, String name, String type) {
        if (null == context || TextUtils.isEmpty(name) || TextUtils.isEmpty(type)) {
            return 0;
        }
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    private void initData(List<HomeCard> list) {
        // A null list is ignored, so the previous data and notification state stay as they were.
        if (list != null) {
            mData = list;
            notifyDataSetChanged();
        }
    }

    private void setViewHolderItem(View v, ViewHolderItem item) {
        if (null == v || null == item) {
            return;
        }
        item.mClickView = v;
        item.mImage = (ImageView) v.findViewById(R.id.logo);
        item.mTitle = (TextView) v.findViewById(R.id.title);
    }

    /**
     * For column i, it looks up website_nav(i+1) and website_divider(i+1). A name that does not
     * resolve (resId 0) leaves that column's fields null.
     */
    private void setViewHolder(View convertView, ViewHolder holder, int position) {
        if (null == convertView || null == holder) {
            return;
        }
        for (int i = 0; i < PORTRAIT_COLUMN_COUNT; i++) {
            String id = BASEID + (i + 1);
            int resId = getIdFromName(mContext, id, RESOURCE_TYPE);
            if (resId > 0) {
                View v = convertView.findViewById(resId);
                ViewHolderItem item = holder.mItem[i];
                setViewHolderItem(v, item);
            }

            String dividerId = BASEDIVIDERID + (i + 1);
            resId = getIdFromName(mContext, dividerId, RESOURCE_TYPE);
            if (resId > 0) {
                View divider = convertView.findViewById(resId);
                ViewHolderItem item = holder.mItem[i];
                item.mDividerView = divider;
            }
        }
    }

    @Override
    public int getCount() {
        // This side effect keeps mCount in step with mData. bindView's bounds check and
        // processClick's range check depend on it being refreshed here.
        mCount = mData == null ? 0 : mData.size();
        mRows = mData == null ? 0 : NoScrollGridView.getRows(PORTRAIT_COLUMN_COUNT,
                mCount);
        return mRows;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // A fresh row is inflated and has its cells located once. A recycled row reuses the holder
        // from its tag, so only binding runs again.
        if (null == convertView) {
            convertView = createView(position, convertView, parent);
            holder = new ViewHolder();
            setViewHolder(convertView, holder, position);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        bindView(position, holder);

        return convertView;
    }

    /**
     * Fills the three cells of one row from the flat list. For example, with 5 cards, row 1 maps
     * cells to indices 3, 4 and 5. Indices 3 and 4 are bound. Index 5 is at or past mCount, so
     * every cell from there to the end of the row gets a transparent background and the loop
     * stops.
     */
    private void bindView(int position, ViewHolder holder) {
        for (int i = 0; i < PORTRAIT_COLUMN_COUNT; i++) {
            int index = position * PORTRAIT_COLUMN_COUNT + i;
            ViewHolderItem item = holder.mItem[i];
            if (null == item) {
                continue;
            }

            if (index >= mCount) {
                for (int j = i; j < PORTRAIT_COLUMN_COUNT; j++) {
                    item = holder.mItem[j];
                    if (null != item) {
                        item.mClickView.setBackgroundResource(R.drawable.transparent_drawable);
                    }
                }
                break;
            }

            item.mClickView.setBackgroundResource(R.drawable.kui_quick_access_list_child_item_bg);
            // The flat index stored here is what processClick reads back to find the card.
            item.mClickView.setTag(index);
            item.mClickView.setOnClickListener(this);
            HomeCard card = mData.get(index);
            if (card != null) {
                // A card without an icon shows the default speed-dial image, so a recycled cell
                // never keeps another card's icon.
                if (card.getIcon() != null) {
                    item.mImage.setImageBitmap(card.getIcon());
                } else {
                    item.mImage.setImageResource(R.drawable.min_speeddial_default_img);
                }
                // 256 selects the night style set, 0 the day style set
                int mode = mIsNightMode ? 256 : 0;
                Resources res = mContext.getResources();
                item.mTitle.setTextColor(res.getColor(PopupAddressBarStyle.getResource(mode,
                        0)));
                item.mDividerView.setBackgroundResource(PopupAddressBarStyle.getResource(mode,
                        20));
                item.mTitle.setText(card.getLink());
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Only the three cell ids lead to processClick; clicks on any other view are ignored.
        switch (v.getId()) {
        case R.id.website_nav1:
        case R.id.website_nav2:
        case R.id.website_nav3:
            processClick(v);
            break;
        default:
            break;
        }
    }

    public void setData(List<HomeCard> data) {
        initData(data);
    }

    public void setIsNightMode(boolean isNightMode) {
        mIsNightMode = isNightMode;
    }

    /**
     * Rejects a tag outside 0..mCount-1 or a null list. Then an external listener, if set, takes
     * the click instead of the built-in handling.
     */
    private void processClick(View v) {
        Integer index = (Integer) v.getTag();
        if (index < 0 || index >= mCount || mData == null) {
            return;
        }
        if (mOnClickListener != null) {
            mOnClickListener.onClick(v);
        } else {
            HomeCard card = mData.get(index);
            // Only a card with a non-empty subtitle is opened; the subtitle is sent as the message
            // object, and the URL and index are logged as two separate events.
            if (!TextUtils.isEmpty(card.getSubtitle())) {
                Message m = Message.obtain();
                m.what = 2309;
                m.obj = card.getSubtitle();
                BrowserEngine.getInstance().sendMessage(m);
                UserBehaviorLogManager.reportWithLabel(
                        "homepage",
                        "minispeeddial_url", card.getSubtitle());
                UserBehaviorLogManager.reportWithLabel(
                        "homepage",
                        "minispeeddial", String.valueOf(index));
            }
        }
    }

    public void setOnClickListener(View.OnClickListener listener) {
        mOnClickListener = listener;
    }
}
