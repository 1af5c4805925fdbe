/*
 * ListView adapter for one category of files that shows each entry's name, date or time, size and
 * an icon, and runs a multi-select mode. Checkbox changes go through toggleSelection, which keeps
 * selectedPaths in step and tells the owning FilesListView when to enable its menu and which
 * select-all text to show. Deletion is handed to the view as an array of selected paths, and
 * removeFiles or renameFile update the list once that work is done elsewhere. Leaving select mode
 * clears the selection, so selection state exists only while the mode is on.
 */
package com.drarivik.toolkit.filesmanager.sub;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.armorfly.premium.R;
import com.drarivik.browser.utils.FileUtils;
import com.drarivik.browser.view.IconFontTextView;
import com.drarivik.toolkit.filesmanager.data.FileEntry;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * 过滤Adapter，给FilesManageListView用的
 */

public class FilesListAdapter extends BaseAdapter {

    private FilesListView listView;
    private Context context;
    private List<FileEntry> files;//文件管理实体类列表
    //多选模式
    private boolean selectMode = false;
    /**
     * Selection is kept by path, not by position, and is cleared whenever select mode is turned
     * off.
     */
    private List<String> selectedPaths = new ArrayList<>();
    private DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
    private DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
    /**
     * Chooses the icon in getView; "apk" switches the row to an image view with a per-file
     * drawable.
     */
    private String category = "other";

    //列表项视图缓存
    class ViewHolder {
        CheckBox checkBox;
        TextView fileName;
        TextView fileTimeSize;
        FrameLayout fileImage;
    }

    public FilesListAdapter(FilesListView view, List<FileEntry> files, String category) {
        listView = view;
        context = view.getContext();
        this.files = files;
        this.category = category;
    }


    /**
     * A negative size shows the localized "unknown" string instead of a formatted size.
     */
    private String formatSize(long size) {
        return size >= 0 ? Formatter.formatFileSize(context,size) :context.getResources().getString(R.string.s_download_text_unknown);
    }

    /**
     * Times before today's midnight show only the date and anything later only the time; yesterday
     * at 23:00 shows a date, today at 08:00 shows a time.
     */
    private String formatDate(Date date) {
        return date.before(getToday()) ? dateFormat.format(date) : timeFormat.format(date);
    }

    //切换选中状态
    private void toggleSelection(String path) {
        //只有在select mode下才运行切换,selectedPaths不能为null
        if (selectMode && selectedPaths != null) {
            // Checked before the list changes: the first selection enables the root menu and
            // removing the last one disables it. With an empty list, toggling "a" enables it; with
            // ["a"], toggling "a" disables it.
            if (selectedPaths.size() == 0 && !selectedPaths.contains(path)) {
                listView.setRootMenuEnabled(true);
            } else if (selectedPaths.size() == 1 && selectedPaths.contains(path)) {
                listView.setRootMenuEnabled(false);
            }
            //取消选中的item
            if (selectedPaths.contains(path)) {
                // Removes only the first equal path and stops.
                for (Iterator<String> iterator = selectedPaths.iterator(); iterator.hasNext(); ) {
                    if (TextUtils.equals(iterator.next(), path)) {
                        iterator.remove();
                        break;
                    }
                }
            } else {
                selectedPaths.add(path);
            }
            // Compares sizes only: with 3 files and 3 selected paths it passes false, with 2
            // selected it passes true.
            if (files.size() == selectedPaths.size()) {//文件全部选中
                listView.setSelectItemText(false);
            } else {//至少有一个item 未被选中
                listView.setSelectItemText(true);
            }
        }
    }

    /**
     * Local midnight of the current day, the cut between date and time display in formatDate.
     */
    private Date getToday() {//当天零点
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * Copies the selection into an array for the view and asks nothing when it is empty; the list
     * itself is not changed here but later through removeFiles.
     */
    public void deleteSelected() {
        String[] paths = new String[selectedPaths.size()];
        for (int i =0; i <selectedPaths.size(); i++) {
            paths[i] = selectedPaths.get(i);
        }
        if (paths.length > 0) {
            listView.requestDelete(paths);
        }

    }

    /**
     * Updates only the first entry whose path equals oldPath; when none matches only the redraw
     * happens.
     */
    public void renameFile(String oldPath, String newPath) {
        for (FileEntry fileEntry : files) {
            if (fileEntry != null && fileEntry.path.equals(oldPath)) {
                fileEntry.path = newPath;
                // The name is the last path segment. For example, "/sdcard/a/b.txt" gives "b.txt".
                fileEntry.name = new File(newPath).getName();
                break;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Refills the existing list object in place rather than swapping references, creating a new
     * list only when there is none.
     */
    public void setFiles(List<FileEntry> files) {
        if (this.files == null) {
            this.files = new ArrayList<>();
        } else {
            this.files.clear();
        }
        this.files.addAll(files);
        notifyDataSetChanged();
    }

    public void setSelectMode(boolean enabled) {
        this.selectMode = enabled;
        if (!this.selectMode) {//退出多选模式时清空选中状态
            selectedPaths.clear();
        }
        // Every call redraws so the row checkboxes appear or hide.
        notifyDataSetChanged();
    }
    /**
     * @param paths String... 去除的条目路径地址
     */
    public void removeFiles(String... paths) {
        // Acts only in select mode: it first leaves select mode through the view, then removes
        // entries whose path is in paths. Iterating a copy lets entries be removed from files
        // without a ConcurrentModificationException.
        if (selectMode) {//列表已经进入多选模式,移除item
            listView.exitSelectMode();

            if (paths != null && paths.length != 0) {
                List<String> pathsToDelete = Arrays.asList(paths);
                List<FileEntry> filesTemp = new ArrayList<>(files);
                for (FileEntry fileEntry : filesTemp) {
                    if (fileEntry != null && pathsToDelete.contains(fileEntry.path)) {//移除对应条目文件
                        files.remove(fileEntry);
                    }
                }
                notifyDataSetChanged();
            }
        }
    }

    /**
     * 选中
     */
    public void selectAll() {
        //可能出现多次操作,还是先进行判断
        if (selectMode && selectedPaths != null) {
            // Adds each missing path once, so repeated calls leave no duplicates; the menu is
            // enabled even when the list is empty.
            for (FileEntry fileEntry : files) {
                if (!selectedPaths.contains(fileEntry.path)) {
                    selectedPaths.add(fileEntry.path);
                }
            }
            listView.setRootMenuEnabled(true);
            notifyDataSetChanged();
        }
    }
    /**
     * 取消选中
     */
    public void deselectAll() {
        if (selectMode && selectedPaths != null ) {
            // Removes only the paths of current entries; any other path already in selectedPaths
            // stays.
            for (FileEntry fileEntry : files) {
                if (selectedPaths.contains(fileEntry.path)) {
                    selectedPaths.remove(fileEntry.path);
                }
            }
            listView.setRootMenuEnabled(false);
            notifyDataSetChanged();
        }
    }
    @Override
    public int getCount() {
        return files == null ? 0 : files.size();
    }

    @Override
    public Object getItem(int position) {
        return files == null ? null : files.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids follow row order and change when entries are
        // removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        // A new row is inflated once and its child views cached in its tag; recycled rows reuse
        // those cached lookups.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.files_list_item,parent,false);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.check_box);
            holder.fileName = (TextView) convertView.findViewById(R.id.file_name);
            holder.fileTimeSize = (TextView) convertView.findViewById(R.id.file_time_size);
            holder.fileImage = (FrameLayout) convertView.findViewById(R.id.file_img);
            convertView.setTag(holder);
        } else {//直接取缓存里的
            holder = (ViewHolder)convertView.getTag();
        }
        // The old listener must be detached before setChecked below, or binding a recycled row
        // would fire the previous row's listener and toggle that row's path.
        holder.checkBox.setOnCheckedChangeListener(null);
        final FileEntry entry = files.get(position);
        if (entry != null) {
            holder.fileName.setText(entry.name);
            holder.fileTimeSize.setText(String.format(Locale.getDefault(), "%s - %s", formatDate(new Date(entry.lastModified)), formatSize(entry.size)));

            //显示item对应的图片,和图表,要不apk用ImageView资源显示
            ImageView imageView = (ImageView) holder.fileImage.findViewById(R.id.image_img);
            IconFontTextView iconFontTextView = (IconFontTextView) holder.fileImage.findViewById(R.id.image_icon);
            // Apk rows show the image view and others the icon font; the apk case below falls back
            // to the icon when no drawable is found.
            if (category.equals("apk")) {
                imageView.setVisibility(View.VISIBLE);
                iconFontTextView.setVisibility(View.GONE);
            } else {
                imageView.setVisibility(View.GONE);
                iconFontTextView.setVisibility(View.VISIBLE);
            }
            switch (category) {
                case "zip"://对应ICON图标更换
                    iconFontTextView.setText(R.string.iconfont_download_zip_icon);
                    break;
                case "doc":
                    iconFontTextView.setText(R.string.iconfont_download_doc_icon);
                    break;
                case "audio":
                    iconFontTextView.setText(R.string.iconfont_download_audio_icon);
                    break;
                case "apk":
                    Drawable drawable = FileUtils.getApkIcon(context, entry.path);
                    if (drawable != null) {//存在对应图片
                        imageView.setImageDrawable(drawable);
                    } else {
                        imageView.setVisibility(View.GONE);
                        iconFontTextView.setVisibility(View.VISIBLE);
                        iconFontTextView.setText(R.string.iconfont_download_apk_icon);
                    }
                    break;
                case "offline_pages":
                    iconFontTextView.setText(R.string.iconfont_download_offline_pages);
                    break;
                default:
                    iconFontTextView.setText(R.string.iconfont_download_file_icon);
                    break;
            }
            if (selectMode) {
                holder.checkBox.setVisibility(View.VISIBLE);
                // The checked state is rebuilt from selectedPaths on every bind because rows are
                // recycled.
                holder.checkBox.setChecked(selectedPaths.contains(entry.path));

                holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // toggleSelection flips membership instead of reading isChecked, so the
                        // checkbox and selectedPaths stay in step only because this listener is
                        // attached after setChecked.
                        if (selectMode) {
                            toggleSelection(entry.path);
                        }
                    }
                });
            } else {
                holder.checkBox.setVisibility(View.GONE);
                holder.checkBox.setOnCheckedChangeListener(null);
            }
        }
        return convertView;
    }
}
