/*
 * Screen for ad-block settings and statistics that swaps between two layouts within one activity.
 * The main view (mode 0) has the on/off and bubble switches and the total, today and page counters
 * read from PrefSettingsModel. The list view (mode 1) shows the custom rules stored in
 * CustomAdBlockDatabase, where rows can be ticked and removed. showMainView and showListView each
 * call setContentView and then look up every widget again, so the fields point at the current
 * layout only after the matching init method has run. Switch changes are written back to
 * preferences, clearing and removing go through SmartDialog confirmations, and many actions report
 * an AdBlockStats event.
 */
package com.drarivik.browser;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.armorfly.premium.R;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.browser.stats.AdBlockStats;
import com.drarivik.browser.ui.smart.widget.SmartDialog;
import com.drarivik.browser.view.impl.KActivitySpinner;
import com.drarivik.browser.view.impl.KCheckBox;
import com.drarivik.browser.view.impl.KSwitchButton;
import com.drarivik.toolkit.BaseActivity;
import ks.cm.antivirus.privatebrowsing.adblockdb.BlockRule;
import ks.cm.antivirus.privatebrowsing.adblockdb.CustomAdBlockDatabase;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class ADBlockActivity extends BaseActivity implements View.OnClickListener, KSwitchButton.OnKCheckBoxOnCheckListener{
    private RelativeLayout titleLayout;
    private RelativeLayout detailLayout;
    private LinearLayout backButton;
    private LinearLayout clearButton;
    private KCheckBox adblockSwitch;
    private KCheckBox widgetSwitch;
    private TextView totalCountView;
    private TextView todayCountView;
    private TextView pageCountView;
    private KActivitySpinner listSpinner;
    
    // mode: main view / list view
    private int mode;
    
    // List
    private RelativeLayout markedTitleLayout;
    /**
     * Shown in place of the list when there are no rules; ListAdapter2 toggles it, so it must be
     * found before the adapter is built.
     */
    private RelativeLayout markedIntroLayout;
    private ListAdapter2 adapter;
    private ListView listView;
    private TextView removeButton;

    /**
     * Binds the rule list to rows and keeps the ticked rules in selectedItems, which outlives row
     * recycling because getView syncs each check box from it. It uses the activity's
     * markedIntroLayout and removeButton, so it only works while the list layout is the content
     * view.
     */
    class ListAdapter2 extends BaseAdapter implements View.OnClickListener{
        private Context context;
        // the selected items
        private ArrayList<BlockRule> selectedItems = new ArrayList<BlockRule>();
        /**
         * May be null; getCount and getTotalCount treat null as an empty list.
         */
        private ArrayList<BlockRule> items;
        
        public ListAdapter2(Context context, ArrayList<BlockRule> itemList) {
            this.context = context;
            this.items = itemList;
            updateEmptyState();
        }

        /**
         * Shows the intro and hides the remove button when the list is empty, and uses the
         * disabled colour for the remove button while nothing is ticked; for example, 3 rules with
         * 0 ticked give a visible button in the disabled colour.
         */
        private void updateEmptyState() {
            markedIntroLayout.setVisibility(getCount() == 0 ? View.VISIBLE : View.GONE);
            removeButton.setVisibility(getCount() == 0 ? View.GONE : View.VISIBLE);
            int colorId = selectedItems.size() == 0 ? R.color.adblock_remove_btn_disable : R.color.adblock_remove_btn_enable;
            removeButton.setTextColor(context.getResources().getColor(colorId));
        }
        
        /**
         * Re-reads every rule from the database and replaces the list instead of editing it, so
         * deleted rules disappear from the rows.
         */
        public void reload() {
            items = CustomAdBlockDatabase.getInstance().getAllRules();
            notifyDataSetChanged();
            updateEmptyState();
        }

        /**
         * Deletes each ticked rule by its URL, then clears the selection before reload so that no
         * rule objects from the old list stay selected. Does nothing when nothing is ticked.
         */
        public void deleteSelected() {
            if (selectedItems != null && selectedItems.size() > 0) {
                for (BlockRule r : selectedItems) {
                    CustomAdBlockDatabase.getInstance().deleteRule(r.getUrl());
                }
                selectedItems.clear();
                reload();
            }
        }
        
        /**
         * Sums getBlockedCount over all rules; rules with 4, 10 and 0 blocks give 14. The result
         * is sent as a stats value when the list opens.
         */
        public int getTotalCount() {
        	if (items == null) return 0;
        	int count = 0;
        	for(BlockRule item : items) {
        		count += item.getBlockedCount();
        	}
        	return count;
        }
        
        @Override
        public int getCount() {
            return (null == items) ? 0 : items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids change whenever the list is reloaded.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            BlockRule item = items.get(position);
            ViewHolder holder;
            // First let's verify the convertView is not null
            if (convertView == null || convertView.getTag() == null) {
                // This a new view we inflate the new layout
                holder = new ViewHolder();
                // Now we can fill the layout with the right values
                convertView = LayoutInflater.from(context).inflate(R.layout.adblock_list_view_item, null);
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.ad_check_box);
                // set the default value
                holder.checkBox.setChecked(false);
                
                convertView.setTag(holder);
            } else {
                // We recycle a View that already exists
                holder = (ViewHolder) convertView.getTag();
            }

            // The listener is attached on every bind, for new and recycled rows alike; onClick
            // reads the ViewHolder back from the row's tag.
            convertView.setOnClickListener(this);
            
            TextView titleTextView = (TextView)convertView.findViewById(R.id.text_title);
            TextView summaryTextView = (TextView)convertView.findViewById(R.id.text_summary);
            
            // The check box tag carries the rule this row currently shows, so a click on a
            // recycled row acts on the right item.
            BlockRule setItem = (BlockRule)holder.checkBox.getTag();
            if (setItem == null || !setItem.equals(item)) {
                // bind the item to the check box
                holder.checkBox.setTag(item);
            }
            // The check state comes from selectedItems and not from the recycled view, so a reused
            // row never keeps the previous item's tick.
            holder.checkBox.setChecked(selectedItems.contains(item));
            
            // The summary resource takes the blocked count and the page count as its two format
            // arguments, in that order.
            String summary = String.format(context.getString(R.string.adblock_list_item_summary), item.getBlockedCount(), item.getPageCount());
            
            titleTextView.setText(item.getUrl());
            summaryTextView.setText(summary);

            // Rows are only drawn when getCount is above zero, so this keeps the intro hidden.
            markedIntroLayout.setVisibility(getCount() == 0 ? View.VISIBLE : View.GONE);
            
            return convertView;
        }

        @Override
        public void onClick(View v) {
            // Only clicks from a view whose id is item_detail are acted on; the row listener set
            // in getView depends on the row carrying that id.
            switch(v.getId()) {
            case R.id.item_detail:{
                ViewHolder holder = (ViewHolder) v.getTag();
                BlockRule item = (BlockRule)holder.checkBox.getTag();
                // Toggles the row: a ticked rule is unticked and dropped from the selection, an
                // unticked one is ticked and added. Membership is tested with BlockRule.equals.
                if (item != null) {
                    if (selectedItems.contains(item)) {
                        holder.checkBox.setChecked(false);
                        selectedItems.remove(item);
                    } else {
                        holder.checkBox.setChecked(true);
                        selectedItems.add(item);
                    }
                }
                // Refreshes the remove button colour after every toggle, so it switches to the
                // enabled colour at the first tick and back to the disabled colour when the last
                // tick is cleared.
                updateEmptyState();
            } break;
            } // end switch
        }
    }

    /**
     * Class to hold the view in each item of the listView
     */
    private class ViewHolder {
        CheckBox checkBox;
    }
    
    /**
     * Inserts thousands separators by reversing the digits, putting a comma after each run of
     * three digits that has another digit after it, and reversing back. For example, 1234567
     * becomes 7654321, then 765,432,1, then 1,234,567. 999 has no digit after its third one, so it
     * stays 999.
     */
    private String formatCount(int count) {
        String ret;
        String temp1 = Integer.toString(count);
        StringBuffer buffer = new StringBuffer();
        
        String temp2 = buffer.append(temp1).reverse().toString();
        String temp3 = Pattern.compile("(\\d{3}(?=\\d))").matcher(temp2).replaceAll("$1,");
        ret = new StringBuffer().append(temp3).reverse().toString();
        return ret;
    }
    
    /**
     * Binds the main layout's widgets. The three counters and the detail panel come from portrait
     * or landscape ids, chosen by the current orientation. This must run after setContentView and
     * before refreshStats, which uses these fields.
     */
    private void initMainView(){
        mode = 0;
        detailLayout = (RelativeLayout) findViewById(R.id.adblock_detail);
         int mOrientation = getResources().getConfiguration().orientation;
        if (mOrientation == Configuration.ORIENTATION_PORTRAIT){
            totalCountView = (TextView) findViewById(R.id.adblock_total);
            todayCountView = (TextView) findViewById(R.id.adblock_today_count);
            pageCountView = (TextView) findViewById(R.id.view_page_count);
            detailLayout = (RelativeLayout) findViewById(R.id.adblock_detail);
        } else if (mOrientation == Configuration.ORIENTATION_LANDSCAPE){
            totalCountView = (TextView) findViewById(R.id.adblock_total_landscape);
            todayCountView = (TextView) findViewById(R.id.adblock_today_count_landscape);
            pageCountView = (TextView) findViewById(R.id.view_page_count_landscape);
            detailLayout = (RelativeLayout) findViewById(R.id.adblock_detail_landscape);
        }
        detailLayout.setVisibility(View.VISIBLE);
        titleLayout = (RelativeLayout)findViewById(R.id.adblock_title);
        
        backButton = (LinearLayout)findViewById(R.id.back);
        backButton.setOnClickListener(this);
        
        clearButton = (LinearLayout)findViewById(R.id.adblock_clear);
        clearButton.setOnClickListener(this);
        
        adblockSwitch = (KCheckBox)findViewById(R.id.adblock_switch);
        adblockSwitch.setOnCheckListener(this);
        // The main switch mirrors isAdBlockOpen and the widget switch mirrors
        // isAdBlockWidgetBubble. ADBlockViewController checks the same two flags before showing its
        // banner.
        adblockSwitch.setChecked(PrefSettingsModel.getInstance().isAdBlockOpen());
        widgetSwitch = (KCheckBox)findViewById(R.id.adblock_widget_switch);
        widgetSwitch.setOnCheckListener(this);
        widgetSwitch.setIsSummaryVisible(true);
        widgetSwitch.setSummary(getResources().getString(R.string.adblock_widget_detail_text));
        widgetSwitch.setChecked(PrefSettingsModel.getInstance().isAdBlockWidgetBubble());
        
        // Entry point to the rule list; refreshStats makes it unclickable while ad blocking is
        // off.
        listSpinner = (KActivitySpinner)findViewById(R.id.adblock_list);
        listSpinner.setOnClickListener(this);
    }

    /**
     * Binds the list layout and builds a new adapter, which drops any earlier selection. The intro
     * layout and remove button are found before the adapter is built because its constructor calls
     * updateEmptyState on them.
     */
    private void initListView(){
        mode = 1;
        markedTitleLayout = (RelativeLayout)findViewById(R.id.adblock_marked_title);
        markedTitleLayout.setOnClickListener(this);
        markedIntroLayout = (RelativeLayout)findViewById(R.id.adblock_marked_intro);
        removeButton = (TextView)findViewById(R.id.ad_remove_button);
        removeButton.setOnClickListener(this);
        listView = (ListView)findViewById(R.id.adblock_list_view);
        ArrayList<BlockRule> rules = CustomAdBlockDatabase.getInstance()
                .getAllRules();
        
        adapter = new ListAdapter2(this, rules);
        // With no rules the list gets no adapter, and the constructor has already shown the intro.
        // The adapter object still exists, so the button handlers can read its selection.
        if(rules != null && rules.size() > 0){
            listView.setAdapter(adapter);
        }
    }

    /**
     * Fills the counters from preferences while blocking is on; while it is off, shows dashes and
     * makes the dependent controls unclickable.
     */
    private void refreshStats() {
        PrefSettingsModel pref = PrefSettingsModel.getInstance();
        
        if (adblockSwitch.isChecked()) {
            // total counter
            if (pref.isAdblockCountExpired()) {
                // Once the counting period has expired, restart it now and zero today's counters
                // before they are displayed; the all-time total is kept.
                pref.removePref("start_count_adblock_time");
                pref.saveStartCountAdblockTime();
                pref.removePref("today_adblock_count");
                pref.removePref("today_filtered_pages");
            }
            // Totals at or above 99999 show a fixed capped label instead of the formatted number.
            if (pref.getAdblockTotal() >= 99999) {
                totalCountView.setText("99,999+");
            } else {
                totalCountView.setText(formatCount(pref.getAdblockTotal()));
            }
            todayCountView.setText(formatCount(pref.getTodayAdblockCount()));
            pageCountView.setText(formatCount(pref.getTodayFilteredPages()));
            clearButton.setClickable(true);
            detailLayout.setBackgroundResource(R.color.adblock_detail_background_select);
            titleLayout.setBackgroundResource(R.color.adblock_detail_background_select);
        } else {
            widgetSwitch.setChecked(false);
            widgetSwitch.setClickable(false);
            listSpinner.setClickable(false);
            totalCountView.setText("--");
            todayCountView.setText("--");
            pageCountView.setText("--");
            clearButton.setClickable(false);
            detailLayout.setBackgroundResource(R.color.adblock_detail_background_normal);
            titleLayout.setBackgroundResource(R.color.adblock_detail_background_normal);
        }
    }
    
    /**
     * Confirms removal of the ticked rules. Action 0 deletes them through the adapter and action 1
     * dismisses the dialog; each outcome reports its own stats event.
     */
    private void showRemoveDialog(){

        String title = getResources().getString(R.string.adblock_list_remove_dialog_title);
        String ok = getResources().getString(R.string.records_clear);
        String cancel = getResources().getString(R.string.s_general_cancel);

        final SmartDialog dlg = new SmartDialog(this);
        
        dlg.showDialogByType(1, title, null, new String[] { ok, cancel });
        dlg.setCloseListener(new SmartDialog.KSmartDialogListener() {
            @Override
            public void onDialogClosed(int action, boolean[] checked) {
                if (0 == action) {
                	adapter.deleteSelected();
                	AdBlockStats.reportAdBlock(AdBlockStats.ACTION_17,
                			AdBlockStats.ACTION_0, AdBlockStats.ACTION_0, "");
                } else if (1 == action) {
                    dlg.dismissSafely();
                	AdBlockStats.reportAdBlock(AdBlockStats.ACTION_16,
                			AdBlockStats.ACTION_0, AdBlockStats.ACTION_0, "");
                }
            }
        });
        dlg.showWithDelay();
    }

    /**
     * Rebuilds the main layout from scratch and sets mode back to 0. This is also the path back
     * from the list and after a rotation, so each of those reports a view event too.
     */
    private void showMainView() {
        setContentView(R.layout.activity_adblock);
        initMainView();
        refreshStats();
        AdBlockStats.reportAdBlock(AdBlockStats.ACTION_4,
        		AdBlockStats.ACTION_0, AdBlockStats.ACTION_0, "");
    }
    
    /**
     * Switches the content to the rule list; ticks do not carry over because initListView creates
     * a new adapter.
     */
    private void showListView() {
        setContentView(R.layout.adblock_list_view);
        initListView();
    }
    
    /**
     * Asks before wiping the counters. On confirm, the total is read and reported before the
     * preference keys are removed, because the value is gone afterwards. The labels are then set
     * to 0 directly rather than re-read from preferences.
     */
    private void showClearDialog(){
        String[] button = new String[2];
        button[0] = getResources().getString(R.string.setting_ok);
        button[1] = getResources().getString(R.string.setting_cancle);
        SmartDialog dlg = new SmartDialog(this);
        dlg.setPresetTitle(getResources().getString(R.string.adblock_dialog_title));
        dlg.showDialogByType(9, 
                getResources().getString(R.string.adblock_dialog_content), null, button);
        dlg.setCloseListener(new SmartDialog.KSmartDialogListener() {
            @Override
            public void onDialogClosed(int action, boolean[] checked) {
                if(action == 0){
                    PrefSettingsModel pref = PrefSettingsModel.getInstance();
                    AdBlockStats.reportAdBlock(AdBlockStats.ACTION_10,
                    		pref.getAdblockTotal(), AdBlockStats.ACTION_0, "");
                    pref.removePref("adblock_total");
                    pref.removePref("today_adblock_count");
                    pref.removePref("today_filtered_pages");
                    
                    totalCountView.setText("0");
                    todayCountView.setText("0");
                    pageCountView.setText("0");
                } else {
                	AdBlockStats.reportAdBlock(AdBlockStats.ACTION_11,
                			AdBlockStats.ACTION_0, AdBlockStats.ACTION_0, "");
                }
            }
        });
        
        dlg.showWithDelay();
    }
    
    @Override
    public void onCheckChanged(View view, boolean checked) {
        PrefSettingsModel pref = PrefSettingsModel.getInstance();
        switch(view.getId()){
        case R.id.adblock_switch:
            pref.saveAdBlockOpen(checked);
            if(!checked){
                detailLayout.setBackgroundResource(R.color.adblock_detail_background_normal);
                titleLayout.setBackgroundResource(R.color.adblock_detail_background_normal);
                totalCountView.setText("--");
                todayCountView.setText("--");
                pageCountView.setText("--");
                
                pref.removePref("adblock_total");
                pref.removePref("today_adblock_count");
                pref.removePref("today_filtered_pages");
                
                widgetSwitch.setChecked(false);
                pref.saveAdBlockWidgetBubble(false);
                widgetSwitch.setClickable(false);
                listSpinner.setClickable(false);
                clearButton.setClickable(false);
                AdBlockStats.reportAdBlock(AdBlockStats.ACTION_5,
                		AdBlockStats.ACTION_0, AdBlockStats.ACTION_0, "");
            } else {
                totalCountView.setText(String.valueOf(pref.getAdblockTotal()));
                todayCountView.setText(String.valueOf(pref.getTodayAdblockCount()));
                pageCountView.setText(String.valueOf(pref.getTodayFilteredPages()));
                detailLayout.setBackgroundResource(R.color.adblock_detail_background_select);
                titleLayout.setBackgroundResource(R.color.adblock_detail_background_select);
                widgetSwitch.setClickable(true);
                widgetSwitch.setChecked(true);
                listSpinner.setClickable(true);
                pref.saveAdBlockWidgetBubble(true);
                clearButton.setClickable(true);
                AdBlockStats.reportAdBlock(AdBlockStats.ACTION_6,
                		AdBlockStats.ACTION_0, AdBlockStats.ACTION_0, "");
            }
            break;
        case R.id.adblock_widget_switch:
            // The bubble switch only saves its flag and reports which way it was set.
            pref.saveAdBlockWidgetBubble(checked);
            if(checked){
                AdBlockStats.reportAdBlock(AdBlockStats.ACTION_8,
                		AdBlockStats.ACTION_0, AdBlockStats.ACTION_0, "");
            } else {
                AdBlockStats.reportAdBlock(AdBlockStats.ACTION_7,
                		AdBlockStats.ACTION_0, AdBlockStats.ACTION_0, "");
            }
            break;
        }
    }

    @Override
    public void onBackPressed() {
        // In list mode, Back returns to the main view instead of closing the activity.
        if(mode == 1){
            showMainView();
            return;
        }
        super.onBackPressed();
        // The exit animation mirrors the enter transition set in onCreate.
        overridePendingTransition(R.anim.kui_activity_left_in, R.anim.kui_activity_right_out);
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
        case R.id.adblock_marked_title:
            showMainView();
            break;
        // showListView runs first, so the adapter whose totals are reported is the one just
        // loaded.
        case R.id.adblock_list:
            showListView();
            AdBlockStats.reportAdBlock(AdBlockStats.ACTION_14,
            		(adapter == null) ? AdBlockStats.ACTION_0 : adapter.getTotalCount(),
            				(adapter == null) ? AdBlockStats.ACTION_0 : adapter.getCount(), "");
            break;
        case R.id.back:
            AdBlockStats.reportAdBlock(AdBlockStats.ACTION_12,
            		AdBlockStats.ACTION_0, AdBlockStats.ACTION_0, "");
            finish();
            overridePendingTransition(R.anim.kui_activity_left_in, R.anim.kui_activity_right_out);
            break;
        case R.id.adblock_clear:
            AdBlockStats.reportAdBlock(AdBlockStats.ACTION_9,
            		AdBlockStats.ACTION_0, AdBlockStats.ACTION_0, "");
            showClearDialog();
            break;
        case R.id.ad_remove_button:
            // The remove button stays clickable with no selection, so the empty case is filtered
            // out here.
            if (!adapter.selectedItems.isEmpty()) {
                showRemoveDialog();
                AdBlockStats.reportAdBlock(AdBlockStats.ACTION_15,
                		AdBlockStats.ACTION_0, AdBlockStats.ACTION_0, "");
            }
            break;
        }
    }
    
	@Override
	public void onConfigurationChanged(Configuration newConfig) {	
		super.onConfigurationChanged(newConfig);
        // According to the current view / list view to refresh UI
        // Because it may change the style of items
	    if (mode == 1) {
	        // Rebuilding the list after a configuration change loses the current ticks.
	        showListView();
	    } else {
	        showMainView();
	    }
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.kui_activity_right_in, R.anim.kui_activity_left_out);
        // The main view is always the first view shown.
        showMainView();
        requireLockCheck(37);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
}
