/*
 * Backs an expandable history list. Each group is a Pair of a HistoryDateGroup.Group and its
 * items, and setGroups replaces them all at once. Each child row carries its HistoryItem as a tag,
 * so shared click, long-click and touch handlers serve every row. Tapping a row finishes the
 * HistoryView with its url, while the menu icon or a long press opens the context menu.
 * removeHistory deletes through the view's model and prunes groups that become empty. The
 * SectionIndexer methods convert between a group index and a running total of child rows.
 */
package com.drarivik.toolkit;

import android.content.Context;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.armorfly.premium.R;
import com.drarivik.browser.model.IHistory.HistoryItem;
import com.drarivik.browser.ui.widget.VibrateHelper;
import com.drarivik.browser.utils.HistoryDateGroup;
import com.drarivik.browser.utils.HistoryDateGroup.Group;
import com.drarivik.browser.view.IconFontTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 浏览历史页面的listview适配器,绑定浏览历史页面历史记录中的每个item.
 */
class HistoryAdapter extends BaseExpandableListAdapter implements
        OnClickListener, OnLongClickListener,
        OnTouchListener, SectionIndexer {

    private Context context;

    /**
     * Null until setGroups is called. Every accessor with a null check treats that as no groups.
     */
    private List<Pair<HistoryDateGroup.Group, List<HistoryItem>>> groups;

    private HistoryView historyView;

    HistoryAdapter(Context context, HistoryView historyPage) {
        this.historyView = historyPage;
        this.context = context;
        this.groups = null;
    }

    /**
     * Listeners and tags are set again on every bind because rows are recycled. The item layout
     * also keeps the menu icon under history_tag_key, so a long press can anchor the menu to it.
     */
    private void bindHistoryItem(View convertView, HistoryItem item) {
        View view = convertView.findViewById(R.id.item_layout);
        TextView title = (TextView) convertView.findViewById(R.id.text_title);
        TextView summary = (TextView) convertView
                .findViewById(R.id.text_summary);
        ImageView image = (ImageView) convertView
                .findViewById(R.id.history_icon);
        ImageView imageMenu = (ImageView) convertView
                .findViewById(R.id.history_menu);

        view.setOnTouchListener(this);
        view.setOnClickListener(this);
        view.setOnLongClickListener(this);
        view.setTag(item);
        view.setTag(R.id.history_tag_key, imageMenu);
        imageMenu.setOnClickListener(this);
        imageMenu.setTag(item);
        title.setText(item.title);
        summary.setText(item.url);
        if (item.icon != null) {
            image.setImageBitmap(item.icon);
        } else {
            image.setImageResource(R.drawable.bookmark_default_icon);
        }

    }

    /**
     * 删除浏览记录
     */
    public void removeHistory(HistoryItem item) {
        // Each group is scanned for an item equal to the given one. On a match the record is
        // deleted through the model, the item is removed, and the group is queued if it is now
        // empty. The scan then moves on to the next group.
        List<Pair<Group, List<HistoryItem>>> removeGroup = new ArrayList<Pair<Group, List<HistoryItem>>>();

        if (groups != null) {
            for (Pair<Group, List<HistoryItem>> p : groups) {
                List<HistoryItem> historys = p.second;

                for (HistoryItem h : historys) {
                    if (item.equals(h)) {
                        historyView.historyModel.removeRecord(item.title,
                                item.url, item.time, "yyyy-MM-dd");
                        // Removing the item and breaking at once stops the for-each iterator from
                        // touching the changed list, which would throw
                        // ConcurrentModificationException.
                        historys.remove(item);
                        if (historys.isEmpty()) {
                            removeGroup.add(p);
                        }
                        notifyDataSetChanged();
                        break;
                    }
                }
            }
            // Empty groups are dropped only after the outer loop, for the same reason. The adapter
            // is refreshed even when nothing matched.
            groups.removeAll(removeGroup);
            notifyDataSetChanged();
        }
    }

    public void setGroups(List<Pair<HistoryDateGroup.Group, List<HistoryItem>>> data) {
        this.groups = data;
        this.notifyDataSetChanged();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.ExpandableListAdapter#getChild(int, int)
     */
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return groups == null ? null : groups.get(groupPosition).second
                .get(childPosition);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.ExpandableListAdapter#getChildId(int, int)
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.ExpandableListAdapter#getChildView(int, int, boolean,
     * android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getChildView(int groupPosition, int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        // Inflates only when no recycled row is offered. bindHistoryItem rebinds everything either
        // way.
        if (null == convertView) {
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.history_listview_item, null);
        }
        bindHistoryItem(convertView,
                groups.get(groupPosition).second.get(childPosition));
        return convertView;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.ExpandableListAdapter#getChildrenCount(int)
     */
    @Override
    public int getChildrenCount(int groupPosition) {
        return groups == null ? 0 : groups.get(groupPosition).second.size();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.ExpandableListAdapter#getGroup(int)
     */
    @Override
    public Object getGroup(int groupPosition) {
        return groups == null ? null : groups.get(groupPosition).first;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.ExpandableListAdapter#getGroupCount()
     */
    @Override
    public int getGroupCount() {
        return groups != null ? groups.size() : 0;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.ExpandableListAdapter#getGroupId(int)
     */
    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.ExpandableListAdapter#getGroupView(int, boolean,
     * android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        TextView title = null;
        IconFontTextView indicator = null;
        // On first inflation, the title and indicator views are stored in a GroupHolder tag.
        // Recycled group views then skip findViewById, which relies on them having come from this
        // method.
        if (null == convertView) {
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.history_listview_group, null);
            title = (TextView) convertView
                    .findViewById(R.id.history_listview_group_title);
            indicator = (IconFontTextView) convertView
                    .findViewById(R.id.history_listview_group_indicator);
            GroupHolder holder = new GroupHolder();
            holder.titleView = title;
            holder.indicatorView = indicator;
            convertView.setTag(holder);

        } else {
            GroupHolder holder = (GroupHolder) convertView.getTag();
            title = holder.titleView;
            indicator = holder.indicatorView;
        }
        title.setText(HistoryDateGroup.getTitle(context,
                groups.get(groupPosition).first));
        // The arrow points up when the group is expanded and down when it is collapsed.
        indicator
                .setText(isExpanded ? R.string.iconfont_password_popwindow_arrowup
                        : R.string.iconfont_password_popwindow_arrowdown);
        return convertView;
    }

    class GroupHolder {
        IconFontTextView indicatorView;

        TextView titleView;

    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.ExpandableListAdapter#hasStableIds()
     */
    @Override
    public boolean hasStableIds() {
        return true;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * android.widget.ExpandableListAdapter#isChildSelectable(int, int)
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * 列表项及菜单按钮的点击事件
     */
    @Override
    public void onClick(View v) {
        // A row tap finishes the view with result code 0 and the row's url. The menu icon opens
        // the context menu anchored to itself.
        switch (v.getId()) {
            case R.id.item_layout:
                HistoryItem item = (HistoryItem) v.getTag();
                if (item != null) {
                    historyView.finishWithResult(0, item.url);
                }
                break;
            case R.id.history_menu:
                item = (HistoryItem) v.getTag();
                historyView.showContextMenu(item, v);
                break;
            default:
                break;
        }

    }

    /**
     * 长按事件处理
     */
    @Override
    public boolean onLongClick(View v) {
        switch (v.getId()) {
            case R.id.item_layout:
                HistoryItem item = (HistoryItem) v.getTag();
                // The menu icon saved by bindHistoryItem is used as the anchor, so a long press
                // places the menu where the icon tap would.
                View imageMenu = (View) v.getTag(R.id.history_tag_key);
                VibrateHelper.vibrate(v.getContext(), 50L);
                historyView.showContextMenu(item, imageMenu);
                break;
            default:
                break;
        }

        // True is returned for every view, so a long press is never followed by a click.
        return true;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false lets the touch go on to the click and long-click handling.
        return false;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.SectionIndexer#getPositionForSection(int)
     */
    @Override
    public int getPositionForSection(int section) {
        // The section is clamped to [0, size-1], then the sizes of the groups before it are added
        // up. With group sizes 3, 5 and 2, section 2 gives 8, section 7 is clamped to 2 and also
        // gives 8, and -1 gives 0.
        if (section < 0) {
            section = 0;
        }

        if (groups != null) {
            if (section >= groups.size()) {
                section = groups.size() - 1;
            }

            int position = 0;
            for (Pair<Group, List<HistoryItem>> p : groups) {
                if (section != 0) {
                    position += p.second.size();
                    section--;
                } else {
                    break;
                }
            }

            return position;
        }

        return 0;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.SectionIndexer#getSectionForPosition(int)
     */
    @Override
    public int getSectionForPosition(int position) {
        // Group sizes are subtracted until the position falls inside one group. With sizes 3, 5
        // and 2, position 4 leaves 1 after the first group, giving section 1. Position 10 or more
        // runs past every group and returns -1, as does a null groups list.
        if (groups != null) {
            int section = 0;

            for (Pair<Group, List<HistoryItem>> p : groups) {
                if (position >= p.second.size()) {
                    position -= p.second.size();
                    section++;
                } else {
                    break;
                }
            }

            return section != groups.size() ? section : -1;
        }

        return -1;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.SectionIndexer#getSections()
     */
    @Override
    public Object[] getSections() {
        // No section objects are offered, so callers get null.
        return null;
    }

}
