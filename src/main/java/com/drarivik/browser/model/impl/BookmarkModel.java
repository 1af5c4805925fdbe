package com.drarivik.browser.model.impl;

import com.drarivik.browser.BrowserEngine;
import com.drarivik.browser.model.IBookmark;
import com.drarivik.browser.model.IBookmark.BookmarkNode;

import java.util.ArrayList;
import java.util.List;

/**
 * What the bookmark screens show: the open folder and its rows, or the node being edited and its
 * parent. Changes go to the IBookmark of the database manager, whose listeners report the
 * results.
 */
public class BookmarkModel {

    private final IBookmark bookmark = BrowserEngine.getInstance().getManagers().getBookmark();

    private BookmarkNode currentFolder;
    private List<BookmarkNode> bookmarks = new ArrayList<BookmarkNode>();
    private BookmarkNode node;
    private BookmarkNode parent;
    private BookmarkNode rootNode;
    private BookmarkNode currentNode;

    public IBookmark getBookmark() {
        return bookmark;
    }

    public void addListener(IBookmark.IBookmarkActionListener listener) {
        bookmark.addListener(listener);
    }

    public void removeListener(IBookmark.IBookmarkActionListener listener) {
        bookmark.removeListener(listener);
    }

    public void registerListener(IBookmark.IBookmarkActionListener listener) {
        addListener(listener);
    }

    public void unregisterListener(IBookmark.IBookmarkActionListener listener) {
        removeListener(listener);
    }

    public BookmarkNode getCurrentFolder() {
        return currentFolder;
    }

    public void setCurrentFolder(BookmarkNode folder) {
        currentFolder = folder;
    }

    public List<BookmarkNode> getBookmarks() {
        return bookmarks;
    }

    /**
     * A null list is kept as an empty one.
     */
    public void setBookmarks(List<BookmarkNode> list) {
        bookmarks = list != null ? new ArrayList<BookmarkNode>(list) : new ArrayList<BookmarkNode>();
    }

    /**
     * Asks for the folder's rows; the listeners get them through onChildrenQueried.
     */
    public void loadFolder(BookmarkNode folder) {
        currentFolder = folder;
        bookmark.queryChildren(folder);
    }

    public void open(BookmarkNode folder) {
        loadFolder(folder);
    }

    /**
     * The next four change only the rows shown, after the database has reported a change.
     */
    public void addBookmark(BookmarkNode added) {
        bookmarks.add(0, added);
    }

    public void removeBookmark(BookmarkNode removed) {
        bookmarks.remove(removed);
    }

    public void removeBookmarks(List<BookmarkNode> removed) {
        bookmarks.removeAll(removed);
    }

    public void deleteBookmark(BookmarkNode deleted) {
        bookmark.deleteNode(deleted);
    }

    public void deleteBookmarks(List<BookmarkNode> deleted) {
        bookmark.deleteNodes(new ArrayList<BookmarkNode>(deleted));
    }

    public void importBookmarks(BookmarkNode root, BookmarkNode folder, IBookmark.BookmarkSource source) {
        bookmark.importBookmarks(root, folder, source);
    }

    public void moveBookmarks(BookmarkNode folder, List<BookmarkNode> moved) {
        bookmark.addNodes(folder, new ArrayList<BookmarkNode>(moved));
    }

    /**
     * Places moving between previous and next, either of which may be null.
     */
    public void reorderBookmark(BookmarkNode moving, BookmarkNode previous, BookmarkNode next) {
        bookmark.moveNode(moving, previous, next);
    }

    public BookmarkNode getNode() {
        return node;
    }

    public void setNode(BookmarkNode node) {
        this.node = node;
    }

    public BookmarkNode getParent() {
        return parent;
    }

    public void setParent(BookmarkNode parent) {
        this.parent = parent;
    }

    public void addNode(BookmarkNode folder, BookmarkNode added) {
        bookmark.addNode(folder, added);
    }

    /**
     * Writes the edited title and url, and moves the node when folder is not its parent.
     */
    public void updateNode(BookmarkNode folder, BookmarkNode edited) {
        bookmark.relocateNode(folder, edited);
    }

    public BookmarkNode getRootNode() {
        return rootNode;
    }

    /**
     * Also loads the folder tree under root; the listeners get it through onFolderReloaded.
     */
    public void setRootNode(BookmarkNode root) {
        rootNode = root;
        bookmark.reloadFolder(root);
    }

    public void setCurrentNode(BookmarkNode node) {
        currentNode = node;
    }
}
