/*
 * Turns a tap on a quick-access grid cell into navigation: onItemClick looks up the HomeNavItem at
 * the tapped position in the adapter and, when there is one, openItem sends its URL with device
 * parameters appended to the HomeViewDelegate. It also bumps the item's timestamp and stored click
 * count, then reports a statistics event.
 */
package com.drarivik.browser.view.controller;

import android.view.View;

import com.drarivik.browser.StatsReporter;
import com.drarivik.browser.adapter.RecycleGridAdapter;
import com.drarivik.browser.data_manage.DataManager;
import com.drarivik.browser.home.HomeViewDelegate;
import com.drarivik.browser.home.data.HomeNavItem;
import com.drarivik.browser.utils.UrlUtils;

import java.util.HashMap;

public class DragRecyclerViewController implements View.OnClickListener ,RecycleGridAdapter.OnItemClickListener {

    private RecycleGridAdapter adapter;

    private HomeViewDelegate delegate;

    public DragRecyclerViewController(RecycleGridAdapter adapter, HomeViewDelegate delegate) {
        this.adapter = adapter;
        this.delegate = delegate;
    }

    /**
     * The statistics event is sent even when delegate is null. Only the navigation and click
     * counting depend on a delegate.
     */
    private void openItem(int position, HomeNavItem item) {
        if (delegate != null) {
            final String url = UrlUtils.appendDeviceParams(item.url);
            delegate.onUrlSubmitted(url);
            // The in-memory timestamp goes up by one, while the stored click count is keyed by the
            // raw item URL, not the URL with device parameters added.
            item.timestamp += 1;
            DataManager.getInstance().getQuickAccessProvider().increaseClickCount(item.url, null);
        }
        HashMap<String, String> report = new HashMap<String, String>();
        report.put("action", "4");
        report.put("page", "1");
        // The position is reported one-based, so a tap on position 0 reports "1".
        report.put("types",(position +1) +"");
        StatsReporter.reportEvent("armorfly_browsing_page_operation", report);
    }

    @Override
    public void onClick(View view) {

    }

    @Override
    public void onItemClick(int position) {

        // With no adapter, or no item at that position, the tap does nothing and reports nothing.
        if (null != adapter) {
            HomeNavItem item = adapter.getItem(position);
            if (item != null) {
                openItem(position,item);
            }
        }

    }
}
