/*
 * Lists bookmark folders so one can be chosen as a destination. In move mode (operator extra 3) it
 * is where a bookmark is moved; otherwise it is the new parent of the bookmark being edited. The
 * input arrives as extras taken from the shared bookmark object: the node being edited and an
 * optional list of folders to leave out. The folder list is filled by the bookmark listener when a
 * folder reload arrives; the listener is attached in onResume and detached in onPause and
 * onDestroy. A click writes the choice back as extras, flags bookmark_result on the activity
 * intent and leaves through onBackPressed.
 */
package com.drarivik.toolkit;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.armorfly.premium.R;
import com.drarivik.browser.model.IBookmark;
import com.drarivik.browser.model.IBookmark.BookmarkNode;
import com.drarivik.browser.model.impl.BookmarkModel;

import java.util.ArrayList;
import java.util.List;

public class BookmarkFolderSelectView extends ToolkitContentView implements AdapterView.OnItemClickListener {

    private List<IBookmark.BookmarkNode> excludedFolders;
    private List<IBookmark.BookmarkNode> folderList;
    private FolderAdapter folderAdapter;
    private ListView folderListView;
    private boolean moveMode;
    private BookmarkModel bookmarkModel;
    private BookmarkNode currentNode;

    @Override
    public void setUp() {
        loadBookmarkData();
        int operator = ((Activity) getContext()).getIntent().getIntExtra("bookmark_operator", -1);
        moveMode = 3 == operator;

        folderAdapter = new FolderAdapter(getContext(), folderList);
        folderListView = (ListView) findViewById(R.id.bookmark_select_folder);
        folderListView.setAdapter(folderAdapter);
        folderListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        folderListView.setDivider(null);
        folderListView.setDividerHeight(0);
        folderListView.setOnItemClickListener(this);
        onResume();

        // The root folder is set only after onResume has attached the listener, so any reload this
        // triggers is received.
        bookmarkModel
                .setRootNode(BookmarkNode.createFolder(getResources().getString(
                        R.string.bookmark_root_folder_name)));
    }

    /**
     * Builds a fresh model and an empty folder list, then takes the hand-off extras from the
     * shared bookmark object.
     */
    private void loadBookmarkData() {
        bookmarkModel = new BookmarkModel();
        folderList = new ArrayList<BookmarkNode>();

        BookmarkNode node = (BookmarkNode) bookmarkModel.getBookmark().takeExtra("bookmark_node");
        currentNode = node;
        bookmarkModel.setCurrentNode(node);
        Object nodeList = bookmarkModel.getBookmark().takeExtra("bookmark_node_list");
        // A List extra is used as the exclusion list through an unchecked cast. Otherwise the
        // model's root alone is excluded, and with no root the list stays null, which
        // collectChildren treats as excluding nothing.
        if (nodeList != null && nodeList instanceof List) {
            excludedFolders = (List<BookmarkNode>) nodeList;
        } else {
            if (bookmarkModel.getRootNode() != null) {
                excludedFolders = new ArrayList<BookmarkNode>();
                excludedFolders.add(bookmarkModel.getRootNode());
            }
        }
    }

    @Override
    public void onPause() {
        bookmarkModel.removeListener(bookmarkActionListener);
    }

    @Override
    public void onDestroy() {
        bookmarkModel.removeListener(bookmarkActionListener);
    }

    @Override
    public void onResume() {
        bookmarkModel.addListener(bookmarkActionListener);
    }

    public BookmarkFolderSelectView(Context context) {
        super(context);
    }

    public BookmarkFolderSelectView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BookmarkFolderSelectView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setTitle(Activity activity) {
        activity.setTitle(R.string.bookmark_select_folder_title);
    }

    private IBookmark.IBookmarkActionListener bookmarkActionListener = new IBookmark.BookmarkActionListener() {
        @Override
        public void onFolderReloaded(IBookmark.BookmarkNode node) {
            // The reloaded node itself is added when it is a folder, without checking the
            // exclusions. Its descendants follow, and the adapter receives the same list object.
            if (node.isFolder()) {
                folderList.add(node);
            }

            collectChildren(node);
            folderAdapter.setFolders(folderList);
        }

        // Adds every non-excluded folder child depth-first. An excluded child
        // is skipped together with its whole subtree.
        private void collectChildren(IBookmark.BookmarkNode node) {
            List<IBookmark.BookmarkNode> childFolders = node.children;
            if (childFolders != null && childFolders.size() > 0) {
                for (IBookmark.BookmarkNode temp : childFolders) {
                    if (temp.isFolder() && (excludedFolders == null || !excludedFolders.contains(temp))) {
                        folderList.add(temp);

                        collectChildren(temp);
                    }
                }
            }
        }
    };

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes folderList directly. This holds because the adapter was built on,
        // and updated with, this same list.
        BookmarkNode item = folderList.get(position);
        if (moveMode) {
            bookmarkModel.getBookmark().putExtra("bookmark_move_to_node", item);
        } else {
            // Outside move mode, the node being edited goes back as "bookmark_node" and the clicked
            // folder becomes its parent.
            bookmarkModel.getBookmark().putExtra("bookmark_node", currentNode);
            bookmarkModel.getBookmark().putExtra("bookmark_parent_node", item);
        }
        ((Activity) mContext).getIntent().putExtra("bookmark_result", true);

        ((Activity) mContext).onBackPressed();
    }
}
