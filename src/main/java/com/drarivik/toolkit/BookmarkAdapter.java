/*
 * Backs a drag-sortable bookmark list. Each BookmarkNode is wrapped in a BookmarkItem that carries
 * a checked flag. Folders, bookmarks and null nodes each get their own row type, and a null node
 * is drawn as a thin divider line. Clicks, long clicks, menu taps and drops are sent back to the
 * owning BookmarkView. setBookmarks rebuilds every item as unchecked, and the checked and
 * unchecked lists are built lazily, then dropped on every notifyDataSetChanged. A drag is refused
 * when it would carry a row past a divider.
 */
package com.drarivik.toolkit;

import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.armorfly.premium.R;
import com.drarivik.browser.model.IBookmark;
import com.drarivik.browser.model.IBookmark.BookmarkNode;
import com.drarivik.browser.model.impl.manager.UserBehaviorLogManager;
import com.drarivik.browser.ui.widget.VibrateHelper;
import com.drarivik.browser.ui.widget.drag.DragSortListView.DropListener;
import com.drarivik.browser.utils.ScreenMetrics;
import com.drarivik.browser.view.IconFontTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * adapter for bookmark view list
 *
 */
class BookmarkAdapter extends BaseAdapter implements OnClickListener,
        OnItemClickListener, OnItemLongClickListener, DropListener {

    /**
     * Pairs a node, which is null for a divider row, with its selection flag. The flag lives only
     * here, so setBookmarks resets it.
     */
    class BookmarkItem {

        private IBookmark.BookmarkNode bookmark;

        private boolean checked;

        public BookmarkItem(IBookmark.BookmarkNode bm, boolean chk) {
            bookmark = bm;
            checked = chk;
        }

    }

    private BookmarkView bookmarkView;

    /**
     * Cached split of the items by flag. Null means not yet built: notifyDataSetChanged sets it to
     * null and getCheckedBookmarks rebuilds it.
     */
    List<BookmarkNode> checkedBookmarks = null;

    List<BookmarkNode> uncheckedBookmarks = null;

    /**
     * Rows in display order. Positions handed in by the list view index straight into this vector.
     */
    private Vector<BookmarkItem> items = new Vector<BookmarkItem>();

    public BookmarkAdapter(BookmarkView bookmarkView) {
        super();
        this.bookmarkView = bookmarkView;
    }

    /**
     * The icon's margin follows the mode: the edit margin in select mode, the normal one
     * otherwise. The icon's layout params must be RelativeLayout.LayoutParams or the cast throws.
     * They are reassigned after the change so the new margin takes effect.
     */
    private void setItemIndent(View view) {
        if (bookmarkView.isSelectMode) {
            LayoutParams leftIndent = (LayoutParams) view.getLayoutParams();
            leftIndent.leftMargin = bookmarkView.getContext().getResources()
                    .getDimensionPixelSize(R.dimen.bookmark_foler_edit_marginleft);
            view.setLayoutParams(leftIndent);
        } else {
            LayoutParams leftIndent = (LayoutParams) view.getLayoutParams();
            leftIndent.leftMargin = bookmarkView.getContext().getResources()
                    .getDimensionPixelSize(R.dimen.bookmark_normal_marginleft);
            view.setLayoutParams(leftIndent);
        }

    }

    private void bindFolder(View convertView, BookmarkItem item) {
        IconFontTextView icon = (IconFontTextView) convertView.findViewById(R.id.bookmark_view_folder_icon);
        TextView title = (TextView) convertView.findViewById(R.id.bookmark_view_folder_name);
        title.setText(item.bookmark.title);
        setItemIndent(icon);
    }

    private void bindCheckBox(CheckBox checkBox, final BookmarkItem item) {
        // Each bind replaces the listener on a possibly recycled checkbox, so changes go to the
        // item now shown. getView attaches it before calling setChecked. A recycled box whose
        // state differs therefore fires with the item's own value, which leaves the flag as it was
        // but still reports the count.
        checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                item.checked = isChecked;
                bookmarkView.onSelectionChanged(countChecked());
            }
        });

    }

    private void bindBookmark(View convertView, BookmarkItem item) {
        ImageView icon = (ImageView) convertView.findViewById(R.id.bookmark_icon);
        TextView title = (TextView) convertView.findViewById(R.id.bookmark_name);
        TextView url = (TextView) convertView.findViewById(R.id.bookmark_url);

        title.setText(item.bookmark.title);
        url.setText(item.bookmark.url);
        // The default icon is set explicitly so a recycled row never keeps the previous row's
        // bitmap.
        if (item.bookmark.favicon != null) {
            icon.setImageBitmap(item.bookmark.favicon);
        } else {
            icon.setImageResource(R.drawable.bookmark_default_icon);
        }
        setItemIndent(icon);
    }

    /**
     * A null list leaves zero rows. Null entries in the list become divider rows of type 2.
     */
    private void fillItems(List<IBookmark.BookmarkNode> bookmarks) {
        items.clear();
        if (bookmarks != null) {
            for (BookmarkNode n : bookmarks) {
                BookmarkItem item = new BookmarkItem(n, false);
                items.add(item);
            }
        }
    }

    /**
     * Full scan of the items. Divider rows are never checked here: setAllChecked and onItemClick
     * skip them, and they have no checkbox.
     */
    private int countChecked() {
        int cnt = 0;

        for (BookmarkItem item : items) {
            if (item.checked) {
                cnt++;
            }
        }

        return cnt;
    }

    /**
     * Every item goes into one of two fresh lists, in display order. Divider rows add null to the
     * unchecked list.
     */
    private void buildSelectionLists() {
        checkedBookmarks = new ArrayList<BookmarkNode>();
        uncheckedBookmarks = new ArrayList<BookmarkNode>();

        for (BookmarkItem item : items) {
            if (item.checked) {
                checkedBookmarks.add(item.bookmark);
            } else {
                uncheckedBookmarks.add(item.bookmark);
            }
        }
    }

    /**
     * Same full scan as countChecked, for callers in the package.
     */
    int getCheckedCount() {
        int cnt = 0;

        for (BookmarkItem item : items) {
            if (item.checked) {
                cnt++;
            }
        }

        return cnt;
    }

    @Override
    public void moveItem(int from, int to, int curPos, int endPos) {
        // A divider at an index in (from, to] cancels a downward drag. For example, from 2 to 5 is
        // blocked by a divider at 3, 4 or 5. An upward drag is blocked by one in [to, from): from
        // 5 to 2 checks 2, 3 and 4. When from equals to, neither check runs.
        if (from < to) {
            for (BookmarkItem tmp : items) {
                if (tmp.bookmark == null
                        && (from < items.indexOf(tmp) && to >= items
                        .indexOf(tmp))) {
                    // Cannot move
                    return;
                }
            }
        } else if (from > to) {
            for (BookmarkItem tmp : items) {
                if (tmp.bookmark == null
                        && (from > items.indexOf(tmp) && to <= items
                        .indexOf(tmp))) {
                    // Cannot move
                    return;
                }
            }
        }
        // The view is told of the move before the local vector changes. The refresh afterwards
        // also discards the cached selection lists.
        bookmarkView.moveItem(from, to, curPos, endPos);
        BookmarkItem remove = items.get(from);
        items.remove(from);
        items.add(to, remove);
        notifyDataSetChanged();
        UserBehaviorLogManager.reportWithLabel("67", "5", "0");
    }

    public void setBookmarks(List<BookmarkNode> bookmarks) {
        fillItems(bookmarks);
        notifyDataSetChanged();
    }

    /**
     * Selecting all skips divider rows, which stay unchecked. Clearing resets every row.
     */
    public void setAllChecked(boolean b) {
        for (BookmarkItem item : items) {
            if (b && item.bookmark != null) {
                item.checked = true;
            } else {
                item.checked = false;
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Builds on the first call after a change. The returned list is the cached object itself, so
     * the next notifyDataSetChanged empties it in the caller's hands too.
     */
    List<BookmarkNode> getCheckedBookmarks() {
        if (checkedBookmarks == null) {
            buildSelectionLists();
        }
        return checkedBookmarks;
    }

    /**
     * Leaving edit mode clears every check. Entering it changes nothing here.
     */
    public void setEditMode(boolean editMode) {
        if (!editMode) {
            setAllChecked(false);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getItem(int position) {
        return items == null ? null : items.get(position);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getItemViewType(int position) {
        // 0 is a folder, 1 a bookmark and 2 a divider (null node). Every value must stay below
        // getViewTypeCount.
        BookmarkNode node = items.get(position).bookmark;
        if (node == null) {
            return 2;
        } else {
            return node.isFolder() ? 0 : 1;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View getView(int position, View recycledView, ViewGroup parent) {
        // The list view recycles by view type, so recycledView, when present, came from the same
        // layout.
        View view = recycledView;
        View convertView;
        BookmarkItem item = items.get(position);

        switch (getItemViewType(position)) {
            case 0:
                if (view == null) {
                    LayoutInflater inflater = LayoutInflater.from(bookmarkView
                            .getContext());
                    view = inflater.inflate(
                            R.layout.bookmark_view_item_folder_new, null);
                }
                // A folder row directly followed by a divider row hides its own line view. A
                // folder row that is last, or followed by anything else, shows it.
                if (position + 1 < items.size() && getItemViewType(position + 1) == 2) {
                    view.findViewById(R.id.line).setVisibility(View.GONE);
                } else {
                    view.findViewById(R.id.line).setVisibility(View.VISIBLE);
                }
                convertView = view;
                bindFolder(convertView, item);
                break;
            case 1:
                if (view == null) {
                    LayoutInflater inflater = LayoutInflater.from(bookmarkView
                            .getContext());
                    view = inflater.inflate(R.layout.bookmark_view_item_new,
                            null);
                }
                convertView = view;
                bindBookmark(convertView, item);
                break;

            case 2:

                // Divider rows get a new 1dp view each time, ignoring recycledView. They return
                // before the checkbox and menu binding below, which their view lacks.
                convertView = new View(bookmarkView.getContext());
                convertView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ScreenMetrics
                        .dpToPx(1.0F)));
                convertView.setBackgroundResource(R.color.bookmark_line);
                return convertView;
            default:
                convertView = view;
                break;
        }
        // Folder and bookmark rows are forced to full width and a height of 60dp.
        convertView
                .setLayoutParams(new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.FILL_PARENT, ScreenMetrics
                        .dpToPx(60.0F)));
        RelativeLayout more = (RelativeLayout) convertView
                .findViewById(R.id.bookmark_view_more_layout);
        CheckBox check = (CheckBox) convertView.findViewById(R.id.bookmark_check_box);
        RelativeLayout mDragHandle = (RelativeLayout) convertView.findViewById(R.id.drag_handle);
        bindCheckBox(check, item);

        if (bookmarkView.isSelectMode) {
            check.setVisibility(View.VISIBLE);
            mDragHandle.setVisibility(View.VISIBLE);
            more.setVisibility(View.INVISIBLE);
        } else {
            check.setVisibility(View.GONE);
            mDragHandle.setVisibility(View.GONE);
            more.setVisibility(View.VISIBLE);
        }

        // Restores the box from the item's flag. This happens after bindCheckBox, so the listener
        // sees the item's value.
        if (item.checked) {
            check.setChecked(true);
        } else {
            check.setChecked(false);
        }
        // The position tag is reset on each bind because views are recycled. onClick reads it to
        // find the row.
        more.setTag(position);
        more.setOnClickListener(this);
        return convertView;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getViewTypeCount() {
        return 3;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void notifyDataSetChanged() {
        // After observers are told, both cached lists are emptied and set to null. The next
        // getCheckedBookmarks then rebuilds them from the current items.
        super.notifyDataSetChanged();
        if (checkedBookmarks != null) {
            checkedBookmarks.clear();
            checkedBookmarks = null;
        }
        if (uncheckedBookmarks != null) {
            uncheckedBookmarks.clear();
            uncheckedBookmarks = null;
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bookmark_view_more_layout:
                // The menu button passes "0" here, while a long press passes "1".
                int position = (Integer) v.getTag();
                bookmarkView.showItemMenu(position, "0");
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions at or past the item count are ignored.
        if (position < items.size()) {
            // In select mode, tapping a non-divider row flips its flag. The refresh then redraws
            // the checkbox from it.
            if (bookmarkView.isSelectMode) {
                BookmarkItem item = items.get(position);
                if (item.bookmark != null) {
                    item.checked = !item.checked;
                    notifyDataSetChanged();
                }
            } else {
                // Outside select mode, a folder opens in the model. A bookmark finishes the view
                // with its url, and the url is logged.
                BookmarkItem item = items.get(position);
                if (item.bookmark != null) {
                    if (item.bookmark.isFolder()) {
                        bookmarkView.model.open(item.bookmark);
                    } else {
                        bookmarkView.finishWithResult("_click_", item.bookmark.url);
                        UserBehaviorLogManager.reportWithLabel("57", "0", item.bookmark.url);
                    }
                }
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
                                   long id) {

        // Outside select mode, a long press vibrates for 50 ms and opens the row menu. True is
        // returned in both modes, so the press counts as handled and no item click follows.
        if (!bookmarkView.isSelectMode) {
            VibrateHelper.vibrate(bookmarkView.getContext(), 50L);
            bookmarkView.showItemMenu(position, "1");
        }

        return true;
    }
}
