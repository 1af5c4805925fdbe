/*
 * Lists folder nodes for a folder picker. Each row's icon is indented by the folder's depth in the
 * tree times a step read from resources when the adapter is built. The list is held by reference,
 * and setFolders swaps it and refreshes.
 */
package com.drarivik.toolkit;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.armorfly.premium.R;
import com.drarivik.browser.model.IBookmark;
import com.drarivik.browser.utils.ScreenMetrics;
import com.drarivik.browser.view.IconFontTextView;

import java.util.List;

/**
 * adapter for folder select window
 *
 */
class FolderAdapter extends BaseAdapter {

    private Context context;

    /**
     * Pixel margin added for each level of depth.
     */
    private int indentStep;

    /**
     * May be null, in which case the adapter reports no rows.
     */
    private List<IBookmark.BookmarkNode> folders;

    public FolderAdapter(Context context, List<IBookmark.BookmarkNode> folders) {
        super();
        this.context = context;
        this.folders = folders;

        this.indentStep = context.getResources().getDimensionPixelSize(R.dimen.bookmark_select_foler_marginleft);
    }

    /**
     * Counts parent links by recursion. A folder with no parent is depth 0, its child 1, and a
     * grandchild 2.
     */
    private int depthOf(IBookmark.BookmarkNode folder) {
        IBookmark.BookmarkNode parent = folder.parent;
        int depth;
        if (parent != null) {
            depth = depthOf(parent) + 1;
        } else {
            depth = 0;
        }

        return depth;
    }

    public void setFolders(List<IBookmark.BookmarkNode> folders) {
        this.folders = folders;
        notifyDataSetChanged();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.Adapter#getCount()
     */
    @Override
    public int getCount() {
        return folders == null ? 0 : folders.size();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.Adapter#getItem(int)
     */
    @Override
    public Object getItem(int position) {
        return folders == null ? null : folders.get(position);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.Adapter#getItemId(int)
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.Adapter#getView(int, android.view.View,
     * android.view.ViewGroup)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        if (convertView != null) {
            view = convertView;
        } else {
            LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(R.layout.bookmark_select_folder_item, null);
        }

        IconFontTextView icon = (IconFontTextView) view.findViewById(R.id.bookmark_select_folder_icon);
        TextView title = (TextView) view.findViewById(R.id.bookmark_select_folder_name);
        // getView only runs for positions below getCount, so folders is non-null here.
        IBookmark.BookmarkNode child = folders.get(position);
        title.setText(child.title);

        int depth = depthOf(child);
        RelativeLayout.LayoutParams leftIndent = (RelativeLayout.LayoutParams) icon.getLayoutParams();
        // For example, depth 2 with a 20 px step gives a 40 px left margin. A root folder gets 0.
        leftIndent.leftMargin = depth * indentStep;
        icon.setLayoutParams(leftIndent);
        // Each row is full width and 60dp tall, whether inflated or recycled.
        view.setLayoutParams(new AbsListView.LayoutParams(
                AbsListView.LayoutParams.FILL_PARENT, ScreenMetrics.dpToPx(60.0F)));
        return view;
    }
}
