/*
 * Adds and removes bookmarks through the browser engine's shared IBookmark manager and keeps the
 * inherited favorited flag in step with what the manager reports. Each mutating method returns
 * early on an empty url or title. Otherwise it registers an anonymous BookmarkActionListener,
 * builds a transient BookmarkNode holding only url and title, and calls addNode or removeNode. The
 * flag changes and a toast appears only when the matching callback arrives. The class is a
 * singleton whose getInstance also sets the context those toasts use.
 */
package com.drarivik.browser.screen;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.Toast;

import com.armorfly.premium.R;
import com.drarivik.browser.BrowserEngine;
import com.drarivik.browser.model.IBookmark;
import com.drarivik.browser.model.IBookmark.BookmarkActionListener;
import com.drarivik.browser.model.IBookmark.BookmarkNode;
import com.drarivik.browser.view.impl.BookMarkAnimationView;

/**
 * <h1>The book mark</h1>
 */
public class BookmarkFavorites extends Favorites {
    /**
     * Single shared instance, created on the first getInstance call.
     */
    private static BookmarkFavorites instance = null;

    private BookmarkFavorites() {
    }

    /**
     * Returns the shared instance and, on every call, replaces the inherited static appContext
     * with the given context, so later toasts from any callback use whichever context was passed
     * most recently.
     */
    public static BookmarkFavorites getInstance(Context context) {
        if (instance == null) {
            instance = new BookmarkFavorites();
        }

        appContext = context;
        return instance;
    }


    @Override
    public void addFavorite(final String url, final String title) {
        // An empty or null url or title returns before any listener is registered, so nothing
        // changes and no toast appears.
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(title)) {
            return;
        }

        final IBookmark bookmark = BrowserEngine.getInstance().getManagers().getBookmark();
        // One-shot listener. It detaches itself on the first onNodeInserted callback. It is
        // registered before addNode so that a callback raised during the add is still received.
        BookmarkActionListener manager = new BookmarkActionListener() {
            @Override
            public void onNodeInserted(BookmarkNode folder, BookmarkNode added,
                   int position) {
                bookmark.removeListener(this);
                BookmarkFavorites.this.setFavorited(true);
                Toast.makeText(appContext,
                        R.string.address_bar_add_bookmark, Toast.LENGTH_SHORT).show();
            }
        };

        bookmark.addListener(manager);

        // The node is built locally with only url and title set, and the folder argument is a
        // freshly created folder object rather than one fetched from the manager.
        BookmarkNode bn = new BookmarkNode(false);
        bn.url = url;
        bn.title = title;
        bookmark.addNode(BookmarkNode.createFolder("abc"), bn);
    }

    @Override
    public void removeFavorite(final String url, final String title) {
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(title)) {
            return;
        }

        final IBookmark bookmark = BrowserEngine.getInstance().getManagers().getBookmark();
        // Same pattern as addFavorite, but completion is detected through onNodeRemoved and clears
        // the favorited flag instead of setting it.
        BookmarkActionListener bookManager = new BookmarkActionListener() {
            @Override
            public void onNodeRemoved(BookmarkNode node) {
                bookmark.removeListener(this);
                BookmarkFavorites.this.setFavorited(false);
                Toast.makeText(appContext,
                        R.string.address_bar_cancel_bookmark,
                        Toast.LENGTH_SHORT).show();
            }
        };

        bookmark.addListener(bookManager);
        BookmarkNode bn = new BookmarkNode(false);
        bn.url = url;
        bn.title = title;
        // The manager receives a new node carrying only url and title, so matching it to the
        // stored bookmark is left to removeNode.
        bookmark.removeNode(bn);
    }

    @Override
    public void updateFavorite(final String url, final String title) {
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(title)) {
            return;
        }

        final IBookmark bookmark = BrowserEngine.getInstance().getManagers().getBookmark();
        BookmarkActionListener mangaer = new BookmarkActionListener() {
            @Override
            public void onNodeInserted(BookmarkNode folder, BookmarkNode added, int position) {
                // The listener is detached before the position check, so a rejected insert still
                // ends the subscription.
                bookmark.removeListener(this);

                // A negative position leaves the favorited flag untouched and shows no toast; for
                // example position -1 returns here, while position 0 marks the page favorited.
                if (position < 0) {
                    return;
                }

                BookmarkFavorites.this.setFavorited(true);
                Toast.makeText(appContext, R.string.address_bar_add_bookmark, Toast.LENGTH_SHORT).show();
            }
        };

        bookmark.addListener(mangaer);
        BookmarkNode bn = new BookmarkNode(false);
        bn.url = url;
        bn.title = title;
        bookmark.addNode(BookmarkNode.createFolder("abc"), bn);
    }

    /**
     * Not part of Favorites; it uses the same guard and node building as removeFavorite and clears
     * the flag only once the manager reports the deletion together with its index.
     */
    public void cancelBookmark(final String url, final String title) {
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(title)) {
            return;
        }

        final IBookmark bookmark = BrowserEngine.getInstance().getManagers().getBookmark();
        // Listens on onNodeDeleted, unlike removeFavorite, which overrides onNodeRemoved.
        BookmarkActionListener bookManager = new BookmarkActionListener() {
            @Override
            public void onNodeDeleted(BookmarkNode node, int index) {
                bookmark.removeListener(this);
                BookmarkFavorites.this.setFavorited(false);
                Toast.makeText(appContext, R.string.address_bar_cancel_bookmark, Toast.LENGTH_SHORT).show();
            }
        };

        bookmark.addListener(bookManager);
        BookmarkNode bn = new BookmarkNode(false);
        bn.url = url;
        bn.title = title;
        bookmark.removeNode(bn);
    }

    @Override
    public Bitmap captureThumbnail(String currentUrl, String url) {
        // Both URL arguments are ignored. The bitmap is the current tab's screenshot, and a new
        // animation view is created as a side effect of every capture.
        Bitmap bitmap = tabController.getCurrentScreenshot();
        animationView = new BookMarkAnimationView(appContext, 5);
        return bitmap;
    }
}
