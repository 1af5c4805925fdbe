package com.drarivik.browser.tabswitch;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.drarivik.browser.KTabController;
import com.drarivik.browser.WebTab;
import com.drarivik.browser.core.glue.KWebView;

import java.util.ArrayList;

/**
 * The thumbnails and titles the tab switcher shows, one slot per tab, kept at the tab controller's
 * positions through ThumbDelegate. Only the tab on screen can be pictured: its thumbnail is taken
 * when it stops being the shown tab and when the switcher opens (refresh). While the switcher
 * shows (enabled), slots keep their pictures, since the page under it is not what the user sees.
 * Thumbnails are kept at half size, the size of the gallery's cards.
 */
public class TabSwitchManager implements KTabController.ThumbDelegate {
    private static TabSwitchManager instance;

    private static class Slot {
        String title = "";
        Bitmap thumbnail;
    }

    private final ArrayList<Slot> slots = new ArrayList<Slot>();
    private KTabController tabController;
    private boolean enabled = false;
    private int currentTab = -1;

    public static synchronized TabSwitchManager getInstance() {
        if (instance == null) {
            instance = new TabSwitchManager();
        }
        return instance;
    }

    /**
     * A new controller starts with no slots. The context is not kept.
     */
    public synchronized void bindController(KTabController tabController, Context context) {
        this.tabController = tabController;
        slots.clear();
        currentTab = -1;
    }

    /**
     * The tab at pos was added there, or stops being shown: its slot is made if needed and, for
     * the shown tab, pictured.
     */
    @Override
    public synchronized void addThumbnail(int pos) {
        if (pos < 0) {
            return;
        }
        while (slots.size() <= pos) {
            slots.add(new Slot());
        }
        if (!enabled) {
            capture(pos);
        }
    }

    @Override
    public synchronized void insertThumbnail(int pos) {
        if (pos >= 0 && pos <= slots.size()) {
            slots.add(pos, new Slot());
        }
    }

    @Override
    public void removeThumbnail(int pos) {
        removeTab(pos);
    }

    @Override
    public synchronized void clearThumbnails() {
        slots.clear();
        currentTab = -1;
    }

    /**
     * Gives the tab at pos a title and a picture made elsewhere, such as the home page's.
     */
    public synchronized void addTab(int pos, String title, Bitmap bitmap) {
        if (pos < 0) {
            return;
        }
        while (slots.size() <= pos) {
            slots.add(new Slot());
        }
        Slot slot = slots.get(pos);
        slot.title = title != null ? title : "";
        if (bitmap != null) {
            slot.thumbnail = halfSize(bitmap);
        }
    }

    public synchronized void removeTab(int index) {
        if (index >= 0 && index < slots.size()) {
            slots.remove(index);
        }
    }

    public synchronized Bitmap getThumbnail(int index) {
        return index >= 0 && index < slots.size() ? slots.get(index).thumbnail : null;
    }

    public synchronized String getTitle(int index) {
        return index >= 0 && index < slots.size() ? slots.get(index).title : null;
    }

    /**
     * On while the switcher shows.
     */
    public synchronized void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public synchronized void setCurrentTab(int index) {
        currentTab = index;
    }

    /**
     * Reads every tab's title again and pictures the tab on screen.
     */
    public synchronized void refresh() {
        if (tabController == null) {
            return;
        }
        for (int i = 0; i < tabController.getTabCount(); i++) {
            while (slots.size() <= i) {
                slots.add(new Slot());
            }
            slots.get(i).title = titleOf(tabController.getTab(i));
        }
        currentTab = tabController.getCurrentIndex();
        capture(currentTab);
    }

    /**
     * The thumbnail of the current tab.
     */
    public synchronized Bitmap getSnapshot() {
        int index = currentTab;
        if (index < 0 && tabController != null) {
            index = tabController.getCurrentIndex();
        }
        return getThumbnail(index);
    }

    private void capture(int pos) {
        if (tabController == null || pos < 0 || pos >= slots.size() || pos != tabController.getCurrentIndex()) {
            return;
        }
        WebTab tab = tabController.getTab(pos);
        if (tab == null) {
            return;
        }
        Bitmap shot = null;
        if (tab.isHomeOrLastHome()) {
            shot = tabController.getPlaceholderBitmap();
        } else {
            KWebView webView = tab.getCurrentWebView();
            if (webView != null) {
                shot = webView.captureBitmap(Bitmap.Config.RGB_565);
            }
        }
        Slot slot = slots.get(pos);
        slot.title = titleOf(tab);
        if (shot != null) {
            slot.thumbnail = halfSize(shot);
        }
    }

    private static String titleOf(WebTab tab) {
        if (tab == null) {
            return "";
        }
        String title = tab.getCurrentTitle();
        if (TextUtils.isEmpty(title)) {
            title = tab.getCurrentUrl();
        }
        return title != null ? title : "";
    }

    private static Bitmap halfSize(Bitmap bitmap) {
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, bitmap.getWidth() / 2),
                Math.max(1, bitmap.getHeight() / 2), true);
    }
}
