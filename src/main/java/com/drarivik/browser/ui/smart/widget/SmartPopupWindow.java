/*
 * Popup window, 200dp wide, that lists string-resource items using the bookmark_more_dialog
 * layout. The constructor inflates and sizes the content and makes the popup focusable and
 * dismissible by outside taps. setItems then binds the list and its click listener through the
 * inner adapter.
 */
package com.drarivik.browser.ui.smart.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.armorfly.premium.R;
import com.drarivik.browser.utils.ScreenMetrics;

public class SmartPopupWindow extends PopupWindow {
    private View contentView;
    private ListView listView;
    private LayoutInflater inflater;
    private Context context;

    public SmartPopupWindow(Context context) {
        super(context);
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentView = inflater.inflate(R.layout.bookmark_more_dialog, null);
        setContentView(contentView);
        setWidth(ScreenMetrics.dpToPx(200.0F));
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Allows tapping outside of the window to cancel the popup
        setBackgroundDrawable(new ColorDrawable(0x00000000));
        setOutsideTouchable(true);
        // Focusable, so the popup receives key events and the back key dismisses it.
        setFocusable(true);
    }

    /**
     * No rows appear until this is called. Items are string resource ids, and the listener
     * receives taps on their rows.
     */
    public SmartPopupWindow setItems(Integer[] items, AdapterView.OnItemClickListener onItemClickListener) {
        listView = (ListView) contentView.findViewById(R.id.content_list);
        listView.setOnItemClickListener(onItemClickListener);
        ItemAdapter adapter = new ItemAdapter(items);
        listView.setAdapter(adapter);
        return this;
    }

    /**
     * Same row logic as the adapter in SmartListDialog, with a fixed row layout. Each row stores
     * its resource id as the R.id.tag_id tag for click handlers.
     */
    class ItemAdapter extends BaseAdapter {

        private Integer[] items;

        public ItemAdapter(Integer[] items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            // A null array gives zero rows, so getView is never asked to index into it.
            return items == null ? 0 : items.length;
        }

        @Override
        public Object getItem(int position) {
            return items == null ? null : items[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when one is given and inflates a new one otherwise.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.bookmark_more_list_item, null);
            }
            TextView text = (TextView) convertView
                    .findViewById(R.id.content);
            int itemTextId = items[position];
            String itemText = context.getResources().getString(itemTextId);
            text.setText(itemText);

            convertView.setTag(R.id.tag_id, itemTextId);
            return convertView;
        }

    }
}
