/*
 * Dimmed, centred dialog that lists items given as string resource ids. The constructor styles the
 * window. setLayoutAndItems, or setItems with the default layouts, then sets the content and binds
 * a single-choice ListView through the inner adapter. It also narrows a non-fixed width and adds a
 * hidden watcher that cancels the dialog when the orientation changes. Item taps go to the
 * caller's listener.
 */
package com.drarivik.browser.ui.smart.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.armorfly.premium.R;
import com.drarivik.browser.utils.AppRuntimeUtils;

public class SmartListDialog extends Dialog {

    private ListView listView;
    private LayoutInflater inflater;
    private int itemLayoutId;
    /**
     * Orientation at construction, which the watcher view compares against.
     */
    private int orientation;
    private Context context;

    public SmartListDialog(Context context) {
        super(context, R.style.SmartDialogStyle);
        this.context = context;
        Configuration configuration = context.getResources().getConfiguration();
        orientation = configuration.orientation;
        inflater = getLayoutInflater();
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Dims the content behind the dialog to 60%. The FLAG_DIM_BEHIND added below turns the
        // dimming on.
        params.dimAmount = 0.6f;
        params.gravity = Gravity.CENTER;
        getWindow().setAttributes(params);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        AppRuntimeUtils.applyMeizuStatusBarFix(getWindow().getDecorView());
    }

    /**
     * Call before show. contentViewRes must contain a ListView with id dialog_choice_list,
     * otherwise the list calls throw.
     */
    public SmartListDialog setLayoutAndItems(int contentViewRes, int itemViewRes,
                                             Integer[] items, AdapterView.OnItemClickListener itemClickListener) {
        setContentView(contentViewRes);

        itemLayoutId = itemViewRes;

        ItemAdapter adapter = new ItemAdapter(items);
        listView = (ListView) findViewById(R.id.dialog_choice_list);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(itemClickListener);
        listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

        WindowManager.LayoutParams layoutParams = getWindow()
                .getAttributes();
        // A negative width means MATCH_PARENT or WRAP_CONTENT. In that case the width becomes the
        // shorter screen side minus 20dp, so it fits either orientation. Example: 1920x1080 px at
        // density 3 gives 360dp, minus 20 = 340dp, which is 1020 px.
        if (layoutParams.width < 0) {
            float density = getContext().getResources().getDisplayMetrics().density;
            int screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
            int screenHeight = getContext().getResources().getDisplayMetrics().heightPixels;

            int width = screenWidth > screenHeight ? screenHeight : screenWidth;
            layoutParams.width = (int) ((width / density - 20) * density + 0.5f);
            getWindow().setAttributes(layoutParams);
        }

        // Invisible child view used to cancel the dialog when the orientation changes
        FrameLayout.LayoutParams viewLayoutParams = new FrameLayout.LayoutParams(0, 0, Gravity.CENTER);
        // The list's parent must be a ViewGroup that accepts FrameLayout params. The watcher calls
        // cancel rather than dismiss, so any cancel listener also fires.
        ViewGroup group = (ViewGroup) listView.getParent();
        group.addView(new View(context) {
            @Override
            protected void onConfigurationChanged(Configuration newConfig) {
                super.onConfigurationChanged(newConfig);
                if (newConfig.orientation != orientation) {
                    SmartListDialog.this.cancel();
                }
            }
        }, viewLayoutParams);

        return this;
    }

    public SmartListDialog setItems(Integer[] items,
                                    AdapterView.OnItemClickListener itemClickListener) {
        return setLayoutAndItems(R.layout.dialog_choice_new, R.layout.dialog_list_item, items, itemClickListener);
    }

    /**
     * Searches the current content, so call it after setLayoutAndItems. Ids that are not found are
     * silently ignored.
     */
    public void setButtonClickListener(int viewId, View.OnClickListener listener) {
        View view = findViewById(viewId);
        if (view != null) {
            view.setOnClickListener(listener);
        }
    }

    /**
     * Each row shows the string for its resource id and stores that id as its R.id.tag_id tag, so
     * click handlers can read it back from the view.
     */
    private class ItemAdapter extends BaseAdapter {

        private Integer[] items;

        public ItemAdapter(Integer[] items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            // A null array yields zero rows, so getView never indexes into it.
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
            if (convertView == null) {
                // Reuses recycled rows. Inflating with a null parent ignores the root layout
                // params of the item layout.
                convertView = inflater.inflate(itemLayoutId, null);
            }
            TextView text = (TextView) convertView
                    .findViewById(R.id.dialog_list_item_text);
            int itemTextId = items[position];
            String itemText = context.getResources().getString(itemTextId);
            text.setText(itemText);

            convertView.setTag(R.id.tag_id, itemTextId);
            return convertView;
        }

    }
}
