package com.drarivik.browser.view.impl;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.armorfly.premium.R;
import com.drarivik.browser.BrowserEngine;
import com.drarivik.browser.MainController;
import com.drarivik.browser.content.widget.url.UrlFormatter;
import com.drarivik.browser.core.glue.KWebView;

/**
 * The sliding menu's panel: the entries of MainController.handleToolbarAction that the main menu
 * does not offer, in the order SlidingMenuPrimaryChecker lists them, each labelled with its string
 * and sent as command 21 with that string id; then saving the page for offline reading. The
 * desktop/mobile site and add/remove quick site entries show the one that fits the page. A tap
 * closes the panel first.
 */
public class SlidingMenuPanel extends Dialog implements View.OnClickListener {

    private final MainController controller;

    public SlidingMenuPanel(Context context, MainController controller) {
        super(context);
        this.controller = controller;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        KWebView page = controller.getCurrentWebView();
        boolean desktop = page != null && !page.isMobileUserAgent();
        boolean quickSite = page != null
                && BrowserEngine.getInstance().containsHomeItem(UrlFormatter.normalizeUrl(page.getUrl()));
        int[] entries = {
                R.string.sliding_menu_feedback,
                R.string.setting_about_our_facebook,
                R.string.adblock_title_text,
                R.string.adjust_text_size_auto,
                R.string.adjust_text_size_plus,
                R.string.adjust_text_size_minus,
                R.string.translate_page,
                R.string.translate_menu_cancel,
                quickSite ? R.string.sliding_menu_remove_navigator : R.string.sliding_menu_add_navigator,
                R.string.send_to_desk,
                R.string.find_in_page,
                desktop ? R.string.switch_mobile_site : R.string.switch_desktop_site,
                R.string.save_offline_page,
        };
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        int height = context.getResources().getDimensionPixelSize(R.dimen.kmenu_item_height);
        for (int id : entries) {
            TextView entry = new TextView(context);
            entry.setText(id);
            entry.setTag(id);
            entry.setGravity(Gravity.CENTER_VERTICAL);
            entry.setPadding(height / 3, 0, height / 3, 0);
            entry.setOnClickListener(this);
            list.addView(entry, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
        }
        ScrollView scroll = new ScrollView(context);
        scroll.addView(list);
        setContentView(scroll);
    }

    @Override
    public void onClick(View v) {
        int id = (Integer) v.getTag();
        dismiss();
        if (id == R.string.save_offline_page) {
            controller.saveOfflinePage();
        } else {
            controller.dispatchCommand(21, id);
        }
    }
}
