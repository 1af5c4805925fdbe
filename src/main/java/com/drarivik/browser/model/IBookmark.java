package com.drarivik.browser.model;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.drarivik.browser.android.provider.BookmarksContract;

import java.util.ArrayList;
import java.util.List;

/**
 * The bookmark tree. Every change and query is carried out in the background; listeners are told
 * the result afterwards.
 */
public interface IBookmark {

    /** Where importBookmarks reads from: the system browser or Chrome. */
    enum BookmarkSource {
        SYSTEM, CHROME
    }

    /** A bookmark or a folder. id is the row id once stored (0 before). */
    class BookmarkNode {
        public static final int TYPE_BOOKMARK = BookmarksContract.BookmarkConstants.TYPE_BOOKMARK;
        public static final int TYPE_FOLDER = BookmarksContract.BookmarkConstants.TYPE_FOLDER;

        public int id;
        public int type;
        public String title;
        public String url;
        public Bitmap favicon;
        public BookmarkNode parent;
        public List<BookmarkNode> children = new ArrayList<BookmarkNode>();

        public BookmarkNode(boolean folder) {
            type = folder ? TYPE_FOLDER : TYPE_BOOKMARK;
        }

        public boolean isFolder() {
            return type == TYPE_FOLDER;
        }

        /**
         * Nodes are equal when they are the same row: same type and id. Unstored nodes (id 0, the
         * root folder among them) are equal when their titles and urls are.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof BookmarkNode)) {
                return false;
            }
            BookmarkNode other = (BookmarkNode) o;
            if (type != other.type || id != other.id) {
                return false;
            }
            return id != 0 || (TextUtils.equals(title, other.title) && TextUtils.equals(url, other.url));
        }

        @Override
        public int hashCode() {
            return id != 0 ? id * 31 + type : (title == null ? 0 : title.hashCode()) * 31 + type;
        }

        /** A folder node with this title; its id 0 is the root folder's. */
        public static BookmarkNode createFolder(String title) {
            BookmarkNode node = new BookmarkNode(true);
            node.title = title;
            return node;
        }
    }

    interface IBookmarkActionListener {
        void onBookmarkChecked(BookmarkNode node, boolean exists);

        /** folderCount: the number of folders in parent after the insert, 0 on failure. */
        void onNodeInserted(BookmarkNode parent, BookmarkNode node, int folderCount);

        void onNodeMoved(BookmarkNode node, boolean ok);

        void onNodesAdded(BookmarkNode parent, List<BookmarkNode> nodes, int count);

        void onNodesDeleted(List<BookmarkNode> nodes, int count);

        void onBookmarksImported(BookmarkNode parent, BookmarkNode folder, BookmarkSource source, int code);

        void onNodeDeleted(BookmarkNode node, int count);

        /** existed: the url was already bookmarked; newId: the new row id, or -1. */
        void onNodeMerged(BookmarkNode parent, BookmarkNode node, boolean existed, int newId);

        void onNodeRemoved(BookmarkNode node);

        void onNodeRelocated(BookmarkNode folder, BookmarkNode node, int rows);

        void onChildrenQueried(BookmarkNode folder, List<BookmarkNode> children);

        void onFolderReloaded(BookmarkNode folder);
    }

    /** A listener that ignores every event; subclasses override the ones they want. */
    abstract class BookmarkActionListener implements IBookmarkActionListener {
        @Override
        public void onBookmarkChecked(BookmarkNode node, boolean exists) {
        }

        @Override
        public void onNodeInserted(BookmarkNode parent, BookmarkNode node, int folderCount) {
        }

        @Override
        public void onNodeMoved(BookmarkNode node, boolean ok) {
        }

        @Override
        public void onNodesAdded(BookmarkNode parent, List<BookmarkNode> nodes, int count) {
        }

        @Override
        public void onNodesDeleted(List<BookmarkNode> nodes, int count) {
        }

        @Override
        public void onBookmarksImported(BookmarkNode parent, BookmarkNode folder, BookmarkSource source, int code) {
        }

        @Override
        public void onNodeDeleted(BookmarkNode node, int count) {
        }

        @Override
        public void onNodeMerged(BookmarkNode parent, BookmarkNode node, boolean existed, int newId) {
        }

        @Override
        public void onNodeRemoved(BookmarkNode node) {
        }

        @Override
        public void onNodeRelocated(BookmarkNode folder, BookmarkNode node, int rows) {
        }

        @Override
        public void onChildrenQueried(BookmarkNode folder, List<BookmarkNode> children) {
        }

        @Override
        public void onFolderReloaded(BookmarkNode folder) {
        }
    }

    void addListener(IBookmarkActionListener listener);

    void removeListener(IBookmarkActionListener listener);

    /** Keeps a value for the next takeExtra of this name. */
    void putExtra(String name, Object value);

    /** Returns and forgets the value put under this name, or null. */
    Object takeExtra(String name);

    void checkBookmarked(BookmarkNode node);

    void addNode(BookmarkNode parent, BookmarkNode node);

    void addNodes(BookmarkNode parent, List<BookmarkNode> nodes);

    /** Puts node between previous and next (either may be null) in its folder. */
    void moveNode(BookmarkNode node, BookmarkNode previous, BookmarkNode next);

    void relocateNode(BookmarkNode folder, BookmarkNode node);

    /** Adds node to parent unless its url is bookmarked already. */
    void mergeNode(BookmarkNode parent, BookmarkNode node);

    void deleteNode(BookmarkNode node);

    void deleteNodes(List<BookmarkNode> nodes);

    void removeNode(BookmarkNode node);

    void queryChildren(BookmarkNode folder);

    void reloadFolder(BookmarkNode folder);

    boolean importBookmarks(BookmarkNode parent, BookmarkNode folder, BookmarkSource source);
}
