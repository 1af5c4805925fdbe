/*
 * Builds the menu as a vertical panel of rows, four equal-width KMenuItem entries to a row, from a
 * table of action id, label and style key. It rebuilds on each show or refresh, so labels, icons
 * and colours follow the current state. Each entry's tag carries its action id; a tap closes the
 * menu and then passes that id to the KMenuDialogListener. Bubbles on the downloads, photos and
 * videos entries come from preferences, from handler messages or from setDownloadBubble.
 */
package com.drarivik.browser.view.impl;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.armorfly.premium.R;
import com.drarivik.browser.MainController;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.browser.screen.BookmarkFavorites;
import com.drarivik.browser.style.KMenuStyle;
import com.drarivik.browser.tabswitch.MultiWindowController;
import com.drarivik.browser.view.KMenuItem;

/**
 * The browser's main menu, a panel above the toolbar: a grid of KMenuItem entries, each carrying
 * the action id that MainController handles (3 downloads, 8 incognito, 9 bookmarks and history,
 * 10 photos, 11 videos, 12 security settings, 13/18 add/remove favourite, 14 night mode, 15
 * refresh, 16 full screen, 17 share, 19 tools). A tap closes the menu and reports the action.
 * Entries with no icon of their own in KMenuStyle show only their label.
 */
public class KMenuPopWindow extends FrameLayout implements View.OnClickListener {

    public interface OnDismissListener {
        void onDismiss();
    }

    public interface KMenuDialogListener {
        void onMenuAction(int action);
    }

    /**
     * Twelve entries at four to a row make three rows.
     */
    private static final int COLUMNS = 4;

    private final LinearLayout panel;
    /**
     * The item references are replaced on every rebuild; downloadBubble keeps the download state
     * across rebuilds, since buildItems reads no preference for it.
     */
    private OnDismissListener dismissListener;
    private KMenuDialogListener dialogListener;
    private KMenuItem downloadItem;
    private boolean downloadBubble;
    private KMenuItem photoItem;
    private KMenuItem videoItem;

    /**
     * Message what 0 (photos), 1 (videos) or 2 (downloads) carries a Boolean in obj: it is saved
     * as that entry's reminder preference and shown as its bubble.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // obj must be a non-null Boolean for every what, since it is unboxed before what is
            // checked; other what values change nothing.
            boolean remind = (Boolean) msg.obj;
            if (msg.what == 0) {
                PrefSettingsModel.getInstance().saveToolbarImageHasRemind(remind);
                if (photoItem != null) photoItem.setBubbleIconShown(remind);
            } else if (msg.what == 1) {
                PrefSettingsModel.getInstance().saveToolbarVideoHasRemind(remind);
                if (videoItem != null) videoItem.setBubbleIconShown(remind);
            } else if (msg.what == 2) {
                PrefSettingsModel.getInstance().saveToolbarDownloadHasRemind(remind);
                // Goes through setDownloadBubble so the field also keeps the state for the next
                // rebuild.
                setDownloadBubble(remind);
            }
        }
    };

    public KMenuPopWindow(Activity activity, MainController controller) {
        super(activity);
        panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        // The panel hugs the bottom; the frame is clickable, so taps on the area above the panel
        // stop here instead of reaching the views below.
        addView(panel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        setClickable(true);
        // Building here gives the handler and setDownloadBubble their item references before any
        // message arrives.
        buildItems();
    }

    private void buildItems() {
        // Mode 256 when night mode is on and 0 otherwise; it selects every KMenuStyle resource
        // below.
        int mode = PrefSettingsModel.getInstance().isNightMode() ? 256 : 0;
        // Without clearing, each rebuild would add three more rows under the old ones.
        panel.removeAllViews();
        panel.setBackgroundResource(KMenuStyle.getResource(mode, KMenuStyle.KMENU_BACKGROUND));
        // A favourited page gets action 18 with the remove label, otherwise 13 with the add label.
        boolean favorited = BookmarkFavorites.getInstance(getContext()).isFavorited();
        // Each row is action id, label string and style key, with -1 for no icon; table order is
        // grid order, left to right then top to bottom.
        int[][] items = {
                {9, R.string.menu_item_fav_his, KMenuStyle.KMENU_HISTORY_AND_BOOKMARK},
                {3, R.string.s_label_download, KMenuStyle.KMENU_DOWNLOAD},
                {10, R.string.kmenu_photos, KMenuStyle.KMENU_PHOTO},
                {11, R.string.kmenu_videos, KMenuStyle.KMENU_VIDEO},
                {favorited ? 18 : 13, favorited ? R.string.remove_in_fav : R.string.add_in_fav, KMenuStyle.KMENU_BOOKMAK},
                {8, MultiWindowController.isIncognito() ? R.string.exit_incognito : R.string.switch_to_incognito,
                        KMenuStyle.KMENU_INCOGNITO},
                {14, R.string.night_mode, KMenuStyle.KMENU_NIGHT},
                {16, R.string.full_screen, -1},
                {15, R.string.kmenu_refresh, -1},
                {17, R.string.share, -1},
                {12, R.string.kmenu_security, KMenuStyle.KMENU_SECURITY_SETTING},
                {19, R.string.kmenu_more_tools, KMenuStyle.KMENU_SETTINGS},
        };
        int textColor = getResources().getColor(KMenuStyle.getResource(mode, KMenuStyle.KMENU_TEXT_COLOR));
        LinearLayout row = null;
        for (int i = 0; i < items.length; i++) {
            // A new row starts at i = 0, 4 and 8, so row is set before the first entry is added.
            if (i % COLUMNS == 0) {
                row = new LinearLayout(getContext());
                panel.addView(row, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                        getResources().getDimensionPixelSize(R.dimen.kmenu_item_height)));
            }
            KMenuItem item = new KMenuItem(getContext());
            // Stored as an Integer and unboxed again in onClick.
            item.setTag(items[i][0]);
            item.setLabelText(getResources().getString(items[i][1]));
            item.setLabelTextColor(textColor);
            // For key -1 no drawable is loaded and the image is hidden, leaving only the label.
            if (items[i][2] >= 0) {
                item.setImageDrawable(getResources().getDrawable(KMenuStyle.getResource(mode, items[i][2])));
            }
            item.setImageShown(items[i][2] >= 0);
            item.setFontIconShown(false);
            item.setBackgroundResource(KMenuStyle.getResource(mode, KMenuStyle.KMENU_ITEM_BACKGROUND));
            item.setOnClickListener(this);
            if (items[i][0] == 3) {
                downloadItem = item;
                item.setBubbleIconShown(downloadBubble);
            } else if (items[i][0] == 10) {
                photoItem = item;
                item.setBubbleIconShown(PrefSettingsModel.getInstance().isToolbarImageHasRemind());
            } else if (items[i][0] == 11) {
                videoItem = item;
                item.setBubbleIconShown(PrefSettingsModel.getInstance().isToolbarVideoHasRemind());
            } else {
                item.setBubbleIconShown(false);
            }
            // Zero width with weight 1 splits each row evenly among its four entries.
            row.addView(item, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
    }

    public void setOnDismissListener(OnDismissListener listener) {
        dismissListener = listener;
    }

    public void setKMenuDialogListener(KMenuDialogListener listener) {
        dialogListener = listener;
    }

    public void show() {
        // Rebuilding first makes the favourite and incognito labels match the page as it is now.
        buildItems();
        setVisibility(VISIBLE);
    }

    /**
     * Unlike setShown, this also tells the dismiss listener.
     */
    public void dismiss() {
        setVisibility(GONE);
        if (dismissListener != null) {
            dismissListener.onDismiss();
        }
    }

    /**
     * Rebuilds the entries from the current state (incognito, night mode, favourite), at once or
     * after the current frame.
     */
    public void refresh(boolean immediate) {
        if (immediate) {
            buildItems();
        } else {
            // Posting puts off the rebuild until the work already queued on the view's thread has
            // run.
            post(new Runnable() {
                @Override
                public void run() {
                    buildItems();
                }
            });
        }
    }

    public void setDownloadBubble(boolean show) {
        downloadBubble = show;
        if (downloadItem != null) {
            downloadItem.setBubbleIconShown(show);
        }
    }

    public void setShown(boolean shown) {
        setVisibility(shown ? VISIBLE : GONE);
    }

    @Override
    public void onClick(View v) {
        // Opening downloads clears its bubble in this view; the saved reminder preference is left
        // as it is.
        int action = (Integer) v.getTag();
        if (action == 3) {
            setDownloadBubble(false);
        }
        // The menu is closed, and its dismiss listener called, before the action is reported.
        dismiss();
        if (dialogListener != null) {
            dialogListener.onMenuAction(action);
        }
    }
}
