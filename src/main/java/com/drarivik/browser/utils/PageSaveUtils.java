package com.drarivik.browser.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.pm.ShortcutInfoCompat;
import android.support.v4.content.pm.ShortcutManagerCompat;
import android.support.v4.graphics.drawable.IconCompat;
import android.text.TextUtils;

import com.drarivik.browser.core.glue.KWebView;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.browser.screen.BookmarkFavorites;
import com.drarivik.browser.screen.BrowserActivity;
import com.drarivik.browser.screen.Favorites;

/**
 * Keeping pages: bookmarking the current page (through the favorites flow, with its animation)
 * and placing a page on the home screen.
 */
public class PageSaveUtils {
    /** Intent action: open a page the user kept (handled like ACTION_VIEW). */
    public static final String ACTION_VIEW_SAVED_PAGE = "com.drarivik.browser.action.VIEW_SAVED_PAGE";
    /** Intent action: keep the page given as data (handled like ACTION_VIEW). */
    public static final String ACTION_SAVE = "com.drarivik.browser.action.SAVE_PAGE";

    private static Favorites pending;

    /** Bookmarks the page shown in webView, or removes its bookmark when it has one. */
    public static void saveAsBookmark(KWebView webView, Activity activity, String title, String url) {
        Favorites favorites = BookmarkFavorites.getInstance(activity);
        favorites.setUrlAndTitle(title, url);
        pending = favorites;
        favorites.toggleFavorite();
    }

    /** Drops a bookmarking still on screen (its animation popup). */
    public static void reset() {
        if (pending != null) {
            pending.dismissPopup();
            pending = null;
        }
    }

    /** The browser's own pages are never suggested for keeping. */
    public static boolean isBlacklisted(Context context, String url) {
        return UrlUtils.isBlockedUrl(url);
    }

    /**
     * Asks the launcher to pin a shortcut that opens url in the browser, and records url among
     * the pages that have a shortcut.
     */
    public static void sendToDesktop(Context context, String title, String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.setClass(context, BrowserActivity.class);
        intent.putExtra("drarivik", "drarivik");
        String label = TextUtils.isEmpty(title) ? url : title;
        int icon = context.getApplicationInfo().icon;
        IconCompat iconCompat = icon != 0 ? IconCompat.createWithResource(context, icon)
                : IconCompat.createWithResource(context, android.R.drawable.sym_def_app_icon);
        ShortcutInfoCompat shortcut = new ShortcutInfoCompat.Builder(context, url)
                .setShortLabel(label)
                .setIcon(iconCompat)
                .setIntent(intent)
                .build();
        if (ShortcutManagerCompat.requestPinShortcut(context, shortcut, null)) {
            PrefSettingsModel.getInstance().addShortcutFlag(url);
        }
    }
}
