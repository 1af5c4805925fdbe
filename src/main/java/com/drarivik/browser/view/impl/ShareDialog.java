/*
 * Shows a share picker with two grids: a preferred list passed in by the caller and the full list
 * of targets built for the share intent. Construction merges the two, drops preferred entries that
 * are neither highlighted nor resolved, and orders both lists. It then sizes each grid to its
 * content and fits the window to the total height, capped below screen height. A tap on either
 * grid launches that target, by starting its resolved activity with the share intent or by opening
 * a share URL pattern followed by the source string, and then dismisses the dialog.
 */
package com.drarivik.browser.view.impl;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.armorfly.premium.R;
import com.drarivik.browser.utils.DeviceUtils;

import java.util.ArrayList;
import java.util.List;

public class ShareDialog extends Dialog {

    private List<ShareTarget> shareItems;
    private List<ShareTarget> otherItems;

    private GridView mainGrid;
    private GridView otherGrid;


    private Intent shareIntent = null;

    private int orientation;

    private String source;

    /**
     * Shared by both grids; reading the item through the clicked grid's adapter works for either
     * list.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            launchShareItem((ShareTarget) parent.getAdapter().getItem(position));
            dismiss();
        }
    };

    public ShareDialog(Context context, Intent shareIntent, List<ShareTarget> sourceTargets, String source) {
        super(context, R.style.share_popup_dialog);
        setContentView(R.layout.share_popup_dialog);

        // Must be set before setShareItems, which builds the second list from this intent.
        this.shareIntent = shareIntent;

        this.source = source;

        // Captured now so the listener view below can tell an orientation change from other
        // configuration changes; the window size is computed only once, from the current screen
        // metrics.
        this.orientation = context.getResources().getConfiguration().orientation;
        ViewGroup topBox = (ViewGroup) findViewById(R.id.share_dialog);

        // Closes the dialog when the screen orientation changes
        topBox.addView(new View(getContext()) {
            @Override
            protected void onConfigurationChanged(Configuration newConfig) {
                super.onConfigurationChanged(newConfig);
                if(newConfig.orientation != ShareDialog.this.orientation) {
                    ShareDialog.this.dismiss();
                }
            }
        });

        // The lists must be ready before setupLayout hands them to the grid adapters.
        setShareItems(sourceTargets);
        setupLayout();
    }

    /**
     * Inflates every cell once without a recycled view, measures it unconstrained, and sums the
     * tallest cell of each row of numColumns cells. Example: 7 cells in 4 columns form rows 0-3
     * and 4-6; row heights of 90 and 80 give 170. Returns 0 when the grid has no adapter.
     */
    private int measureGridHeight(GridView grid) {
        ListAdapter adapter = grid.getAdapter();
        int totalHeight = 0;
        int numColumns = grid.getNumColumns();
        int i = 0;
        int biggestRowHeight = 0;
        if (null != adapter) {
            totalHeight = 0;
            while (i < adapter.getCount()) {
                biggestRowHeight = 0;
                for (int j = i; (j < adapter.getCount() && j < i + numColumns); j++) {
                    View rowItem = adapter.getView(j, null, grid);
                    rowItem.measure(0, 0);
                    if (biggestRowHeight < rowItem.getMeasuredHeight()) {
                        biggestRowHeight = rowItem.getMeasuredHeight();
                    }
                }
                totalHeight += biggestRowHeight;
                i += numColumns;
            }
        }
        return totalHeight;
    }

    // Sets the grid's height to the sum of its tallest cell per row
    private int sizeGridToContent(GridView grid, int maximumWidth, int maximumHeight) {
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(maximumWidth, View.MeasureSpec.EXACTLY);
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(maximumHeight, View.MeasureSpec.EXACTLY);
        // Measuring first lets the grid resolve its column count, which measureGridHeight reads.
        grid.measure(widthMeasureSpec, heightMeasureSpec);
        ViewGroup.LayoutParams layoutParams = grid.getLayoutParams();
        layoutParams.height = measureGridHeight(grid);
        grid.setLayoutParams(layoutParams);
        return layoutParams.height;
    }

    private void launchShareItem(ShareTarget target) {
        // Resolved targets get an explicit component so the intent goes straight to that activity.
        if(target.resolved) {
            configureIntentType(target.packageName);
            shareIntent.setComponent(new ComponentName(target.packageName, target.activityName));
            try {
                getContext().startActivity(shareIntent);
            } catch (Exception e) {
                // Ignored when the activity cannot be started.
            }
        } else if(target.sharePatternUrl != null) {
            // The source string is appended to the pattern as it is, with no encoding.
            String data = target.sharePatternUrl + source;
            DeviceUtils.openUrl(this.getContext(), data, "_load_url_from_kbrowser_");
        }
    }

    /**
     * Facebook targets get a plain-text MIME type.
     */
    private void configureIntentType(String pkg) {
        if (pkg.contains("facebook")) {
            shareIntent.setType("text/plain");
        }
    }

    @SuppressWarnings("deprecation")
    void setupLayout() {
        mainGrid = (GridView) findViewById(R.id.main_share_view);
        otherGrid = (GridView) findViewById(R.id.other_share_view);

        otherGrid.setOnItemClickListener(itemClickListener);
        mainGrid.setOnItemClickListener(itemClickListener);

        float screenDensity = this.getContext().getResources().getDisplayMetrics().density;

        int screenWidth = this.getContext().getResources().getDisplayMetrics().widthPixels;
        int screenHeigth = this.getContext().getResources().getDisplayMetrics().heightPixels;

        // The decor view is measured before the grids get adapters, so this height covers the
        // dialog's frame without any grid content.
        getWindow().getDecorView().measure(0, 0);
        int dialogHeight = 0;

        dialogHeight += getWindow().getDecorView().getMeasuredHeight();

        mainGrid.setAdapter(new ShareTargetAdapter(getContext(), this.shareItems, R.layout.share_popup_dialog_item60));
        dialogHeight += sizeGridToContent(mainGrid, screenWidth, screenHeigth);

        otherGrid.setAdapter(new ShareTargetAdapter(getContext(), this.otherItems, R.layout.share_popup_dialog_item48));
        dialogHeight += sizeGridToContent(otherGrid, screenWidth, screenHeigth);

        // Keeps 140 dp of the screen free. With density 2 and a height of 1920 px, 1920 - 280 +
        // 0.5 truncates to 1640.
        int dialog_max_height = (int)(screenHeigth - 140 * screenDensity+0.5);

        if( dialogHeight > dialog_max_height )
            dialogHeight = (int)(screenHeigth - 140 * screenDensity+0.5);


        // Copying the current attributes keeps the style's other window settings while width,
        // height and gravity are replaced.
        WindowManager.LayoutParams wl = new WindowManager.LayoutParams();

        wl.copyFrom(getWindow().getAttributes());
        wl.gravity = Gravity.CENTER;

        wl.width = screenWidth;
        wl.height = dialogHeight;

        getWindow().setAttributes(wl);
    }

    void setShareItems(List<ShareTarget> shareTargets) {
        shareItems = shareTargets;
        // Built fresh from the share intent; its entries also supply the package and activity that
        // resolve preferred items.
        otherItems = ShareTargetLoader.buildTargets(getContext(), shareIntent, 0);

        List<ShareTarget> delItems = new ArrayList<ShareTarget>();
        for(ShareTarget item : shareItems) {
            for(ShareTarget otherItem : otherItems) {
                // Substring match: a preferred entry takes the package, activity and resolved flag
                // of the first target whose package name contains its own.
                if(otherItem.packageName.contains(item.packageName)) {
                    item.packageName = otherItem.packageName;
                    item.activityName = otherItem.activityName;
                    item.resolved = otherItem.resolved;
                    break;
                }
            }
            // Unresolved entries survive only when highlighted, so launchShareItem can still use
            // their share URL pattern.
            if(!item.highlight && !item.resolved) {
                delItems.add(item);
            }
        }

        // Removal waits until after the loop, since removing during the for-each over shareItems
        // would throw ConcurrentModificationException; it changes the caller's list.
        for(ShareTarget item : delItems) {
            shareItems.remove(item);
        }

        sortItems(shareItems);

        sortItems(otherItems);
    }

    void sortItems(List<ShareTarget> items) {
        // Compares every pair i < j and calls swapWith when the earlier entry has the larger
        // order; the list's own slots are never reassigned here.
        for(int i = 0; i < items.size(); i++) {
            for(int j = i + 1; j < items.size(); j++) {
                ShareTarget cur = items.get(i);
                ShareTarget after = items.get(j);
                if(cur.order > after.order) {
                    cur.swapWith(after);
                }
            }
        }
    }
}
