/*
 * Backs a two-group expandable download list: group 0 holds unfinished tasks and group 1 holds
 * tasks with status 8, while itemsById indexes both lists for lookups by id. A DownloadController
 * observer feeds the lists. Load and add events append items, removal events drop them, and
 * status, progress and scan events patch the one row registered for that id in itemViews. refresh
 * sorts and reindexes, expands non-empty groups and notifies the list. The inner
 * DownloadItemBinder turns each item into row widgets and routes clicks to pause, resume, open or
 * menu actions. Selection mode keeps checked ids in selectedIds and drives the manager view's root
 * menu.
 */
package com.drarivik.toolkit.download;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.armorfly.premium.R;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.browser.model.impl.manager.UserBehaviorLogManager;
import com.drarivik.browser.screen.DownloadActions;
import com.drarivik.browser.stats.FileManagerStats;
import com.drarivik.browser.ui.smart.widget.SmartPopupWindow;
import com.drarivik.browser.utils.FileUtils;
import com.drarivik.browser.utils.EmptyPlaceholder;
import com.drarivik.browser.utils.NetworkUtils;
import com.drarivik.browser.utils.RandomUtils;
import com.drarivik.browser.utils.ScreenMetrics;
import com.drarivik.browser.utils.UIUtil;
import com.drarivik.browser.view.IconFontTextView;
import com.drarivik.download_refactor.DownloadActivityLauncher;
import com.drarivik.download_refactor.DownloadCallback;
import com.drarivik.download_refactor.DownloadController;
import com.drarivik.download_refactor.DownloadException;
import com.drarivik.download_refactor.DownloadItemInfo;
import com.drarivik.download_refactor.DownloadTitleUtils;
import com.drarivik.download_refactor.dinterface.IDownloadObserver;
import com.drarivik.download_refactor.netstatus_manager.NetworkStatusChecker;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 下载Listview适配器
 */
public class DownloadListAdapter extends BaseExpandableListAdapter implements DownloadListView.HeaderAdapter {

    private final Context context;
    /**
     * Renders items into row views and holds the state the observer callbacks below rely on:
     * resources, date formats and the recent-speed window.
     */
    private final DownloadItemBinder itemBinder;
    /**
     * Owner view of the list. It supplies the ExpandableListView, the edit-mode and root-menu
     * controls, and the rename and delete dialogs.
     */
    private final DownloadManagerView managerView;

    // 保存数据
    private ArrayList<DownloadItemInfo> downloadedItems = new ArrayList<DownloadItemInfo>();
    /**
     * Unfinished tasks for group 0; downloadedItems above holds status 8 tasks for group 1. Each
     * insert first checks both lists with containsItemId, so an id sits in at most one list.
     */
    private ArrayList<DownloadItemInfo> downloadingItems = new ArrayList<DownloadItemInfo>();
    /**
     * Id lookup over both lists. Only sortAndIndex fills it, and only clearAll and clearData empty
     * it. Callbacks that find no entry here ignore the event, so a new id stays unreachable until
     * the next refresh indexes it.
     */
    private Map<Long, DownloadItemInfo> itemsById = new HashMap<Long, DownloadItemInfo>();
    /**
     * Maps a download id to the row view currently showing it, so callbacks can patch one row
     * without rebinding the whole list. bindItemView moves a recycled view over to its new id.
     */
    private Map<Long, DownloadListItemView> itemViews = new HashMap<Long, DownloadListItemView>();
    // 是否进入选择模式
    private boolean selectionMode = false;
    // 被选中的ID
    private List<Long> selectedIds = new ArrayList<Long>();
    /**
     * Receives controller events. Every handler except onTasksLoaded, onTaskAdded and getCallback
     * first resolves the item through itemsById, so events for ids not yet indexed are dropped.
     */
    IDownloadObserver downloadObserver = new IDownloadObserver() {

        @Override
        public DownloadCallback getCallback(long downloadId) {
            // No per-task callback is supplied to the controller.
            return null;
        }

        @Override
        public void onStatusChanged(long downloadId, int status, int totalRedirectCount) {

            // The lookup goes through itemsById; a task the adapter has not indexed yet is ignored
            // entirely.
            DownloadItemInfo item = itemBinder.getItemById(downloadId);
            if (item == null) {
                return;
            }
            // 如果完成状态发生改变，清空数据然后重新加载
            // 以保证刷新的时候，任务出现在正确的位置
            itemBinder.recentSpeeds.clear();
            // recentSpeeds was cleared above on every status change, so remaining-time smoothing
            // restarts at the next progress report. A status 8 task missing from the finished
            // list, or any other status missing from the unfinished list, has changed group. In
            // that case the lists and index are emptied and the handler returns without touching
            // any view.
            if (status == 8) {
                // step 1: is task successful?
                if (!containsItemId(downloadedItems, downloadId)) {
                    // reload data.
                    clearData();
                    return;
                }
            } else {
                // step 1: is task downloading?
                if (!containsItemId(downloadingItems, downloadId)) {
                    // reload data.
                    clearData();
                    return;
                }
            }
            // The task stayed in its group, so only its visible row, if any, is rebound and its
            // checkbox restored from selectedIds.
            DownloadListItemView view = itemViews.get(downloadId);
            if (null != view) {
                itemBinder.bindData(view, item);
                itemBinder.setCheckState(view, selectedIds.contains(item.id));
            }
        }

        @Override
        public void onTaskDetailChanged(long downloadId, int type, String scannerResult, long scanVirusRate) {
            // 更新安全扫描状态
            DownloadItemInfo item = itemBinder.getItemById(downloadId);
            if (item == null) {
                return;
            }

            // The scan result is stored on the item even when no row is visible, so a later
            // bindData shows it.
            item.safeStatus = type;
            DownloadListItemView view = itemViews.get(downloadId);
            if (view != null) {
                // The visibility argument is passed through; bindSafetyState sets text, color and
                // icon level from the stored status.
                itemBinder.bindSafetyState(view, View.VISIBLE, item.safeStatus);
            }
        }

        @Override
        public void onTaskProgress(long downloadId, long sofarSize, long totalSize, long speed) {
            // Progress reports for unindexed ids are ignored, and so are reports for items already
            // at status 8.
            DownloadItemInfo item = itemBinder.getItemById(downloadId);
            if (item == null) {
                return;
            }

            // 如果已经下载完成了，进度回调就不能再处理更新进度条了
            if (8 == item.status || 8 == item.status) {
                return;
            }

            // Byte counts and status 2 are written before the view checks, so the item stays
            // current even when its row is offscreen or its task is pausing.
            item.currentBytes = sofarSize;
            item.status = 2;
            item.totalBytes = totalSize;
            assert item.totalBytes == totalSize;
            DownloadListItemView view = itemViews.get(downloadId);
            if (view != null) {
                // Error code 3 marks a task that is being paused, per the note below; its row
                // keeps the last progress it drew.
                int errorCode = item.errorCode;
                // 正在暂停的任务不再刷新进度
                if (errorCode == 3) {
                    return;
                }

                // The bar goes indeterminate when the total size is unknown, and the
                // remaining-time hint then turns invisible. Remaining time is computed from bytes
                // left and smoothSpeed's running average, while the right hint shows the raw speed
                // of this single report.
                itemBinder.setProgressState(view, 2, (int) item.getProgress(),
                        !item.isTotalSizeKnown());
                itemBinder.setBottomLeftHint(view, item.isTotalSizeKnown() ? View.VISIBLE : View.INVISIBLE,
                        DownloadActivityLauncher.formatRemainingTime(item.totalBytes - item.currentBytes,
                                (itemBinder.smoothSpeed(speed))),
                        itemBinder.resources.getColorStateList(R.color.notification_text_color), true);
                itemBinder.setBottomRightHint(view, View.VISIBLE, itemBinder.formatSpeed(speed), true);
            }
        }

        @Override
        public void onTasksLoaded(ArrayList<DownloadItemInfo> itemInfos) {
            // reload all data, expensive~
            if (itemInfos == null || itemInfos.size() == 0) {
                // A null or empty load has nothing to insert, but the edit state and the list are
                // still refreshed.
                managerView.refreshEditState();
                refresh();
                return;
            }
            // Only ids absent from both lists are added, each at the front, so a reload keeps
            // existing objects. If new items A then B arrive, B ends up ahead of A in the
            // unfinished list. The finished list is re-sorted by start time in refresh anyway.
            for (DownloadItemInfo info : itemInfos) {
                if (!containsItemId(downloadedItems, info.id)
                        && !containsItemId(downloadingItems, info.id)) {
                    if (8 == info.status) {
                        downloadedItems.add(0, info);
                    } else {
                        downloadingItems.add(0, info);
                    }
                }
            }

            // refresh sorts and indexes before the edit state is recomputed, then runs again
            // afterwards.
            refresh();
            managerView.refreshEditState();
            refresh();
        }

        @Override
        public void onTaskAdded(boolean success, long id, DownloadItemInfo itemInfo) {
            // add downloaded item
            if (!containsItemId(downloadedItems, id) && !containsItemId(downloadingItems, id)) {
                // The new item is filed by status like a loaded one; clearAll then empties both
                // lists, the index and the selection.
                if (itemInfo.status == 8) {
                    downloadedItems.add(itemInfo);
                } else {
                    downloadingItems.add(itemInfo);
                }
            }

            clearAll();
        }

        @Override
        public void onTasksRemoved(boolean success, long[] downloadIds) {

            // Edit mode is left first, so no selection survives a removal.
            managerView.exitEditMode();
            // remove items from data sets
            for (long id : downloadIds) {
                // Ids missing from itemsById are skipped. Each found item is removed from
                // whichever list holds it, and the finished list is checked first.
                DownloadItemInfo item = itemBinder.getItemById(id);
                if (null == item) {
                    continue;
                }
                int index = downloadedItems.indexOf(item);
                if (index >= 0) {
                    downloadedItems.remove(index);
                } else {
                    index = downloadingItems.indexOf(item);
                    if (index >= 0) {
                        downloadingItems.remove(item);
                    }
                }
            }

            // clearAll then empties the remaining lists, the index and the selection as well.
            clearAll();
        }
    };

    /**
     * Tracks whether downloadObserver is registered with the controller; setObserving uses it to
     * make repeated calls harmless.
     */
    boolean observing = false;
    /**
     * Title and count views of the pinned header. They are looked up on the first configureHeader
     * call and reused after that.
     */
    TextView titleView = null;
    TextView totalView = null;
    /**
     * configureHeader rewrites header text only when the requested group differs from this value.
     */
    int lastGroupPosition = -1;

    /**
     * The binder is built last, after context is set, and reads its resources from the same
     * manager view.
     */
    public DownloadListAdapter(DownloadManagerView caller) {
        managerView = caller;
        context = caller.getContext();
        itemBinder = new DownloadItemBinder(caller);
    }

    /**
     * 检查挂载状态，并且检测机身状态
     */
    private boolean checkStoragePath(DownloadItemInfo downloadItem) {
        // A task with no file path returns false at once, without showing the directory dialog.
        if (RandomUtils.isEmpty(downloadItem.filePath)) {
            return false;
        }
        // Tries the file's own parent directory first, then the configured download directory. A
        // DownloadException from either attempt is logged and counts as failure, which shows the
        // unavailable-directory dialog and returns false.
        String downloadPath = new File(downloadItem.filePath).getParent();
        try {
            if (DownloadTitleUtils.ensureDirectory(downloadPath, null, true)) {
                return true;
            }
            downloadPath = PrefSettingsModel.getInstance().getDownloadFilePath();
            if (downloadPath != null &&
                    DownloadTitleUtils.ensureDirectory(downloadPath, null, true)) {
                return true;
            }
        } catch (DownloadException e) {
            e.printStackTrace();
        }
        DownloadManagerHelper.getInstance().showSaveDirUnavailableDialog(context);
        return false;
    }

    /**
     * 判断是否有指定id的条目
     */
    private Boolean containsItemId(ArrayList<DownloadItemInfo> itemInfos, long id) {
        // Linear scan by id. The boxed result is unboxed at each call site.
        for (DownloadItemInfo item : itemInfos) {
            if (item.id == id) {
                return true;
            }
        }
        return false;
    }

    private void refresh() {
        // Sorting and indexing must come before the notify, so getChildView and the callbacks see
        // the new order and the new ids.
        itemBinder.sortAndIndex();
        expandAllGroups();
        notifyDataSetChanged();
    }

    private void expandAllGroups() {
        // Empty groups are left as they are; getGroupView shows the empty placeholder only for an
        // expanded empty group.
        for (int i = 0; i < getGroupCount(); i++) {
            if (!isGroupEmpty(i)) {
                managerView.getListView().expandGroup(i);
            }
        }
    }

    // region HeaderAdapter
    @Override
    public int getHeaderState(int groupPosition, int childPosition) {
        // With no tasks at all the state is 0. Otherwise the state is 2 on a group's last child
        // (child 4 of 5, for example), 0 on the header row (-1) of a collapsed group, and 1
        // everywhere else.
        if (downloadingItems.size() == 0 && downloadedItems.size() == 0) {
            return 0;
        }
        final int childCount = getChildrenCount(groupPosition);
        if (childPosition == childCount - 1) {
            return 2;
        } else if (childPosition == -1 && !managerView.getListView().isGroupExpanded(groupPosition)) {
            return 0;
        }

        return 1;
    }

    @Override
    public void configureHeader(View header, int groupPosition, int childPosition, int alpha) {

        // Header texts are rewritten only when the group changes; the expand indicator below is
        // updated on every call.
        if (groupPosition != lastGroupPosition) {

            if (titleView == null) {
                titleView = (TextView) header.findViewById(R.id.item_title_name);
            }
            if (totalView == null) {
                totalView = (TextView) header.findViewById(R.id.item_title_total);
            }

            switch (groupPosition) {
                case 0:
                    titleView.setText(R.string.akbm_video_downloading_imp1);
                    // The count is formatted into s_download_total and parsed as HTML, so the
                    // string resource may carry markup.
                    totalView.setText(android.text.Html.fromHtml(String.format(context.getResources().
                            getString(R.string.s_download_total), String.valueOf(downloadingItems.size()))));
                    break;
                case 1:
                    titleView.setText(R.string.akbm_video_downloaded_imp1);
                    totalView.setText(android.text.Html.fromHtml(String.format(context.getResources().
                            getString(R.string.s_download_total), String.valueOf(downloadedItems.size()))));
                    break;
                default:
                    throw new IllegalStateException("Unknown groupPosition");
            }
        }

        // Arrow up for an expanded group, arrow down for a collapsed one.
        IconFontTextView indicator = (IconFontTextView) header.findViewById(R.id.download_listview_group_indicator);
        indicator.setText(managerView.getListView().isGroupExpanded(groupPosition) ? R.string.iconfont_password_popwindow_arrowup : R.string.iconfont_password_popwindow_arrowdown);
    }
    // endregion

    public String getFilePath(long id) {
        // Returns null when the id is not indexed.
        DownloadItemInfo itemInfo = itemBinder.getItemById(id);
        return itemInfo == null ? null : itemInfo.filePath;
    }

    // region other

    public void clearAll() {
        // Empties the selection, both lists and the id index, then disables the root menu. Nothing
        // here notifies the list, so rows update on the next notifyDataSetChanged.
        selectedIds.clear();
        downloadedItems.clear();
        downloadingItems.clear();
        itemsById.clear();
        managerView.setRootMenuEnabled(false);
        DownloadController.getInstance().hasRunningTasks();
    }

    public void onChildClick(View v, int groupPosition, int childPosition, long id) {

        // Only finished rows open on a child click; other rows act through the status layout's
        // ItemClickListener.
        DownloadItemInfo item = itemBinder.getItemAt(groupPosition, childPosition);
        if (item == null) {
            return;
        }

        if (item.status == 8) {
            DownloadActions.handleDownloadOpen(context, item);
        }
    }

    /**
     * Dispatches a click on a task's status area by its status and error code. Unindexed ids do
     * nothing.
     */
    public void onItemAction(View droppedView, long id) {
        DownloadItemInfo itemInfo = itemBinder.getItemById(id);
        if (itemInfo == null) {
            return;
        }

        // rSupport is the controller's isPartialSupported answer. When it is false, status 1 and 2
        // rows show the resume-tips dialog instead of pausing.
        boolean rSupport = DownloadController.getInstance().isPartialSupported(id);
        switch (itemInfo.status) {
            case 1:
                if (rSupport) {
                    DownloadController.getInstance().pauseDownload(itemInfo.id);
                } else {
                    DownloadManagerHelper.getInstance().showResumeTipsDialog(context, itemInfo);
                }
                break;
            case 2:
                // A task with error code 3 is already pausing, so a second click does nothing.
                if (itemInfo.errorCode != 3) {
                    if (rSupport) {
                        DownloadController.getInstance().pauseDownload(itemInfo.id);
                    } else {
                        DownloadManagerHelper.getInstance().showResumeTipsDialog(context, itemInfo);
                    }
                }
                break;
            case 8:
                DownloadActions.handleDownloadOpen(context, itemInfo);
                break;
            case 4:
                // Error codes 11, 12 and 13, which bindStatusByState shows with network hints,
                // keep the task paused. Any other paused task resumes once the storage check
                // passes: resumeDownload is called directly when isNetworkAvailable is false, and
                // restartDownload with its Wi-Fi checks otherwise.
                if (itemInfo.errorCode != 12 && itemInfo.errorCode != 11 && itemInfo.errorCode != 13) {
                    // 如果是暂停态，那么就是恢复点击
                    // 存储路径可用时才继续
                    if (checkStoragePath(itemInfo)) {
                        if (!NetworkUtils.isNetworkAvailable(context)) {
                            DownloadController.getInstance().resumeDownload(itemInfo.id);
                        } else {
                            restartDownload(itemInfo);
                        }
                    }
                } else {
                    // wait for network coming back
                    DownloadController.getInstance().pauseDownload(itemInfo.id);
                }
                break;
            case 16:
                // 根据失败类型来进行适当的处理
                if (checkStoragePath(itemInfo)) {
                    // For failed tasks the checks run in this order. Error 1008 goes to the
                    // redownload dialog when offline and to startDownload otherwise. Any other
                    // offline failure calls resumeDownload. Error 1003 with a URL shows the
                    // invalid-URL dialog. Error 1001 calls startDownload, and every other code,
                    // including 1003 with an empty URL, calls restartDownload.
                    if (itemInfo.errorCode == 1008) {
                        if (!NetworkUtils.isNetworkAvailable(context)) {
                            DownloadManagerHelper.getInstance().showRedownloadDialog(context,
                                    itemInfo);
                            return;
                        }
                        startDownload(itemInfo);
                        return;
                    }
                    if (!NetworkUtils.isNetworkAvailable(context)) {
                        DownloadController.getInstance().resumeDownload(itemInfo.id);
                        return;
                    }

                    if (itemInfo.errorCode == 1003) {
                        final String url = itemInfo.url;
                        if (!RandomUtils.isEmpty(url)) {
                            DownloadManagerHelper.getInstance().showInvalidUrlDialog(itemInfo.id, url);
                            return;
                        }
                    }

                    if (itemInfo.errorCode == 1001) {
                        startDownload(itemInfo);
                    } else {
                        restartDownload(itemInfo);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * On Wi-Fi the redownload dialog opens directly. Otherwise, if the Wi-Fi-only preference is on
     * and the checker rejects the task's allowedNetworkTypes, the mobile-data retry dialog opens
     * instead. In every other case the redownload dialog opens.
     */
    public void startDownload(DownloadItemInfo itemInfo) {
        // 下载状态判断
        if (NetworkUtils.isWifi(context)) {
            DownloadManagerHelper.getInstance().showRedownloadDialog(context, itemInfo);
        } else {
            // wifi 下载设置
            boolean checkWifi = PrefSettingsModel.getInstance().isWifiDownloadOnly()
                    && !NetworkStatusChecker.getInstance().isNetworkAllowed(itemInfo.allowedNetworkTypes);
            if (checkWifi) {
                DownloadManagerHelper.getInstance().showMobileDataRetryDialog(context, itemInfo);
            } else {
                DownloadManagerHelper.getInstance().showRedownloadDialog(context, itemInfo);
            }
        }
    }

    /**
     * Calling with the current value does nothing. Enabling registers the observer and calls
     * clearAll, dropping held lists before events arrive. Disabling only unregisters and keeps the
     * data.
     */
    public void setObserving(boolean enable) {
        if (observing != enable) {
            observing = enable;
            if (observing) {
                DownloadController.getInstance().addObserver(downloadObserver);
                clearAll();
            } else {
                DownloadController.getInstance().removeObserver(downloadObserver);
            }
        }
    }

    /**
     * Group positions other than 0 and 1 count as not empty.
     */
    public boolean isGroupEmpty(int groupPosition) {
        switch (groupPosition) {
            case 0:
                return downloadingItems.size() == 0;
            case 1:
                return downloadedItems.size() == 0;
        }
        return false;
    }

    public long[] getIdsByPath(String... paths) {
        // The result has one slot per path. A slot stays 0 when its path is empty or no finished
        // item has that path; only downloadedItems is searched. When two finished items share a
        // path, the later one in list order wins. For example, paths {"", p} where p matches item
        // 7 give {0, 7}.
        long[] ids = new long[paths.length];
        for (int i = 0; i < paths.length; i++) {
            if (TextUtils.isEmpty(paths[i])) {
                continue;
            }
            for (DownloadItemInfo item : downloadedItems) {
                if (null == item) {
                    continue;
                }
                if (TextUtils.equals(paths[i], item.filePath)) {
                    ids[i] = item.id;
                }
            }
        }
        return ids;
    }

    //endregion
    // region BaseExpandableListAdapter
    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    /**
     * Puts the newest start time first by comparing the second item's time against the first's;
     * sortAndIndex applies it to the finished list.
     */
    class StartTimeComparator implements Comparator<Object> {
        @Override
        public int compare(Object o1, Object o2) {
            DownloadItemInfo dt1 = (DownloadItemInfo) o1;
            DownloadItemInfo dt2 = (DownloadItemInfo) o2;
            return dt2.startTime.compareTo(dt1.startTime);
        }
    }

    /**
     * Unlike clearAll, this keeps selectedIds and the root menu state.
     */
    public void clearData() {
        downloadedItems.clear();
        downloadingItems.clear();
        itemsById.clear();
        DownloadController.getInstance().hasRunningTasks();
    }

    /**
     * Binds DownloadItemInfo fields to the widgets of a DownloadListItemView and wires the row's
     * click and check listeners. It reads the outer adapter's lists, index, itemViews, selectedIds
     * and selectionMode directly.
     */
    public class DownloadItemBinder {

        private final DownloadManagerView parentView;
        /**
         * Taken from the manager view at construction and used for every string, color and
         * dimension lookup below.
         */
        private Resources resources;
        /**
         * Short date for items started before today and short time otherwise; see formatDate.
         */
        private DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
        private DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
        /**
         * Sliding window of the last five progress speeds. It is shared by all tasks and emptied
         * on any status change.
         */
        private LinkedList<Long> recentSpeeds = new LinkedList<Long>();
        private EmptyPlaceholder pendingHelper = null;

        public DownloadItemBinder(DownloadManagerView view) {
            parentView = view;
            resources = parentView.getResources();
        }

        /**
         * Group 0 maps to the unfinished list and group 1 to the finished list; any other group
         * throws. A child past the end yields null, which callers treat as no row.
         */
        private DownloadItemInfo getItemAt(int groupPosition, int childPosition) {
            ArrayList<DownloadItemInfo> items = null;
            switch (groupPosition) {
                case 0:
                    items = downloadingItems;
                    break;
                case 1:
                    items = downloadedItems;
                    break;
                default:
                    throw new IllegalStateException("Unknown groupPosition");
            }

            if (childPosition >= items.size()) {
                return null;
            }

            return items.get(childPosition);
        }

        /**
         * Joins the so-far and total sizes with a slash. A negative size on either side prints
         * formatSize's unknown label.
         */
        private String formatProgress(long total, long sofar) {
            return String.format(Locale.getDefault(),
                    "%s/%s",
                    formatSize(sofar),
                    formatSize(total));
        }

        /**
         * getToday is local midnight, so a start of yesterday 23:59 shows as a date and a start of
         * today 00:01 shows as a time.
         */
        private String formatDate(Date date) {
            if (date.before(getToday())) {
                return dateFormat.format(date);
            } else {
                return timeFormat.format(date);
            }
        }

        private void hideStatusLayout(View view, int visibility) {
            RelativeLayout relativeLayout = (RelativeLayout) view.findViewById(R.id.download_status_layout);
        }

        private void bindItemView(View view, final int groupPosition, final int childPosition) {
            if (view instanceof DownloadListItemView) {

                // A recycled view may still be registered under the id it showed before. That
                // entry is removed first so progress for the old task cannot repaint this row.
                for (Map.Entry<Long, DownloadListItemView> entry : itemViews.entrySet()) {
                    if (view == entry.getValue()) {
                        itemViews.remove(entry.getKey());
                        break;
                    }
                }

                // If the position has no item, the view stays unregistered and nothing is bound to
                // it.
                DownloadItemInfo item = getItemAt(groupPosition, childPosition);
                if (item != null) {
                    itemViews.put(item.id, (DownloadListItemView) view);
                    ((DownloadListItemView) view).setData(item.id, item.getTitle(), item.mimeType,
                            selectedIds.contains(item.id));
                    bindData(view, item);
                }
            }
        }

        /**
         * Sets the safety label's visibility, text and plain color in one step.
         */
        private void setSafeText(View view, int visibility, String text, int color) {
            TextView safe_text = (TextView) view.findViewById(R.id.safe_text);
            safe_text.setVisibility(visibility);
            safe_text.setText(text);
            safe_text.setTextColor(color);
        }

        /**
         * With strairLine true the hint's margins are reset to zero; setMargins skips dp
         * conversion for zero values.
         */
        private void setBottomLeftHint(View view, int visibility, String text, ColorStateList clrState, boolean strairLine) {
            TextView hint_bottom_left = (TextView) view.findViewById(R.id.hint_bottom_left);
            hint_bottom_left.setVisibility(visibility);
            hint_bottom_left.setText(text);
            hint_bottom_left.setTextColor(clrState);
            if (strairLine) {
                setMargins(hint_bottom_left, 0, 0, 0, 0, true);
            }
        }

        /**
         * Same as the left hint without a color change; strairLine again resets margins to zero.
         */
        private void setBottomRightHint(View view, int visibility, String text, boolean strairLine) {
            TextView hint_bottom_right = (TextView) view.findViewById(R.id.hint_bottom_right);
            hint_bottom_right.setVisibility(visibility);
            hint_bottom_right.setText(text);
            if (strairLine) {
                setMargins(hint_bottom_right, 0, 0, 0, 0, true);
            }
        }

        /**
         * With strairLine true the layout params are replaced by wrap-content width and the
         * dialog_choice_item_height dimension, with all margins zero.
         */
        private void setSafeIconVisibility(View view, int visibility, boolean strairLine) {
            LinearLayout safe_icon_linearlayout = (LinearLayout) view.findViewById(R.id.safe_icon_layout);
            safe_icon_linearlayout.setVisibility(visibility);
            if (strairLine) {
                android.widget.LinearLayout.LayoutParams param = new android.widget.LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, resources.getDimensionPixelSize(R.dimen.dialog_choice_item_height));
                param.setMargins(0, 0, 0, 0);
                safe_icon_linearlayout.setLayoutParams(param);
            }
        }

        /**
         * Click handler for a row's status layout. It keeps the download id fixed at bind time.
         */
        private class ItemClickListener implements View.OnClickListener {

            private long id;

            public ItemClickListener(long downloadId) {
                id = downloadId;
            }

            @Override
            public void onClick(View v) {

                // Finished rows (group 1) open the item menu. Others run onItemAction, but only
                // while the id still has a registered view.
                int groupIndex = getGroupIndex(id);

                if (groupIndex == 1) {
                    showItemMenu(v, id);
                } else {
                    View view = itemViews.get(id);
                    if (null != view) {
                        onItemAction(view, id);
                    }
                }
            }
        }

        /**
         * Any id not in the unfinished list counts as group 1, including ids that are in neither
         * list.
         */
        private int getGroupIndex(long id) {
            for (DownloadItemInfo item : downloadingItems) {
                if (item.id == id) {
                    return 0;
                }
            }
            return 1;
        }

        private void showItemMenu(View resView, final long id) {

            // in edit mode, clicking items won't execute any actions.
            if (selectionMode) {
                return;
            }
            // The three string ids double as action keys: the click handler matches the clicked
            // row's tag_id tag against them.
            Integer[] items = new Integer[]{R.string.item_download_dialog_delete_file, R.string.share, R.string.menu_text_rename};

            // The path comes from the id index and may be null for an unindexed id. The file type
            // for stats is derived from it once and reused by each report below.
            String filePath = getFilePath(id);
            // 举报文件类型
            final byte fileType = FileManagerStats.getFileType(filePath);
            // 举报点击下载文件集菜单
            DownloadManagerView.reportAction(fileType, (byte) 14);

            final SmartPopupWindow popupWindow = new SmartPopupWindow(context);
            popupWindow.setItems(items, new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id1) {
                    // The popup closes before the chosen action runs.
                    popupWindow.dismiss();
                    switch ((Integer) view.getTag(R.id.tag_id)) {
                        case R.string.share:
                            // Sharing needs a non-empty file path; the share report is sent either
                            // way.
                            DownloadItemInfo item = getItemById(id);
                            if (item != null) {
                                if (!TextUtils.isEmpty(item.filePath)) {
                                    DownloadActions.openFileWithPermission(item.filePath, 2);
                                }
                            }
                            // 举报点击分享
                            DownloadManagerView.reportAction(fileType, (byte) 17);
                            break;
                        case R.string.menu_text_rename:
                            // The path is looked up again and passed to the manager view's rename
                            // dialog, possibly as null.
                            String filePath = getFilePath(id);
                            managerView.showRenameDialog(filePath);
                            // 举报点击重命名
                            DownloadManagerView.reportAction(fileType, (byte) 16);
                            break;
                        case R.string.item_download_dialog_delete_file:
                            // remove action: remove item, refresh view.
                            managerView.showDeleteDialog(new long[]{id});
                            //62，统计删除文件
                            UserBehaviorLogManager.report("62", "4");
                            // 举报点击删除
                            DownloadManagerView.reportAction(fileType, (byte) 15);
                            break;
                        default:
                            break;
                    }
                }
            });
            int[] location = new int[2];
            resView.getLocationOnScreen(location);
            // The x offset is the row width minus 217 dp, and the y offset moves the popup up by
            // the row height less 10 dp. For a 300 px by 80 px row at density 2 that is about 300
            // - 434 = -134 px and -80 + 20 = -60 px.
            popupWindow.showAsDropDown(resView, -ScreenMetrics.dpToPx(217.0F) + resView.getMeasuredWidth(),
                    -resView.getMeasuredHeight() + ScreenMetrics.dpToPx(10.0F));
        }

        /**
         * Sets text and color on the TextView found by the given id inside the row.
         */
        private void setTitle(View view, ColorStateList clrState, int downloadTitleResId, CharSequence text) {
            TextView download_title = (TextView) view.findViewById(downloadTitleResId);
            download_title.setText(text);
            download_title.setTextColor(clrState);
        }

        /**
         * In selection mode the status layout is removed (GONE) and the checkbox is shown;
         * otherwise the reverse. The checked state is set last, and it reaches toggleSelection
         * only if a check listener is installed at that moment.
         */
        private void setCheckState(View view, boolean checked) {
            CheckBox check = (CheckBox) view.findViewById(R.id.check_box);
            setVisibleState(view.findViewById(R.id.download_status_layout), !selectionMode);
            setVisibleState(check, selectionMode);
            check.setChecked(checked);
        }

        /**
         * Hidden views use GONE, so they take no layout space.
         */
        private void setVisibleState(View downloadStatusLayout, boolean visible) {
            if (visible) {
                downloadStatusLayout.setVisibility(View.VISIBLE);
            } else {
                downloadStatusLayout.setVisibility(View.GONE);
            }
        }

        /**
         * Expects {text resource, color resource} as getIconInfo builds it; an array of any other
         * length leaves the icon untouched.
         */
        private void setIconFont(View view, int[] icon) {
            if (null == context || icon == null || icon.length != 2) {
                return;
            }

            IconFontTextView downloadIcon = (IconFontTextView) view.findViewById(R.id.download_icon);
            downloadIcon.setText(icon[0]);
            downloadIcon.setTextColor(context.getResources().getColor(icon[1]));
        }

        /**
         * Set customize margins of TextView
         */
        private void setMargins(TextView view, int left, int right, int top, int bottom,
                                boolean convertToDp) {
            // A missing view or missing layout params means no change. The cast assumes the
            // TextView sits in a LinearLayout.
            if (null == view) {
                return;
            }

            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view
                    .getLayoutParams();
            if (null == layoutParams) {
                return;
            }

            // Each non-zero value is treated as dp and converted to pixels; zero stays zero.
            if (convertToDp) {
                if (left != 0) {
                    left = UIUtil.dpToPx(context, left);
                }

                if (right != 0) {
                    right = UIUtil.dpToPx(context, right);
                }

                if (top != 0) {
                    top = UIUtil.dpToPx(context, top);
                }

                if (bottom != 0) {
                    bottom = UIUtil.dpToPx(context, bottom);
                }
            }

            layoutParams.leftMargin = left;
            layoutParams.rightMargin = right;
            layoutParams.topMargin = top;
            layoutParams.bottomMargin = bottom;

            view.setLayoutParams(layoutParams);
        }

        /**
         * The type from the file path wins; an empty or "other" result falls back to the MIME
         * type. An unmatched or empty type gets the generic file icon. For example, a path typed
         * "other" whose MIME type maps to "video" gets the video icon. A null item returns the
         * zero-filled array.
         */
        private int[] getIconInfo(DownloadItemInfo item) {
            int[] icon = new int[2];

            if (item == null) {
                return icon;
            }

            String filePath = item.filePath;
            String mimetype = item.mimeType;

            String fileType = FileUtils.getFileTypeByPath(filePath);
            if (TextUtils.isEmpty(fileType) || fileType.equals("other")) {
                fileType = FileUtils.getFileTypeByMimeType(mimetype);
            }

            if (TextUtils.isEmpty(fileType)) {
                icon[0] = R.string.iconfont_download_file_icon;
                icon[1] = R.color.download_file_icon_color;
            } else if (fileType.equals("apk")) {
                icon[0] = R.string.iconfont_download_apk_icon;
                icon[1] = R.color.download_apk_icon_color;
            } else if (fileType.equals("audio")) {
                icon[0] = R.string.iconfont_download_audio_icon;
                icon[1] = R.color.download_audio_icon_color;
            } else if (fileType.equals("video")) {
                icon[0] = R.string.iconfont_download_video_icon;
                icon[1] = R.color.download_video_icon_color;
            } else if (fileType.equals("pic")) {
                icon[0] = R.string.iconfont_download_picture_icon;
                icon[1] = R.color.download_picture_icon_color;
            } else if (fileType.equals("doc")) {
                icon[0] = R.string.iconfont_download_doc_icon;
                icon[1] = R.color.download_doc_icon_color;
            } else if (fileType.equals("zip")) {
                icon[0] = R.string.iconfont_download_zip_icon;
                icon[1] = R.color.download_zip_icon_color;
            } else if (fileType.equals("offline_pages")) {
                icon[0] = R.string.iconfont_download_offline_pages;
                icon[1] = R.color.ffb1b1b1;
            } else {
                icon[0] = R.string.iconfont_download_file_icon;
                icon[1] = R.color.download_file_icon_color;
            }

            return icon;
        }

        /**
         * Used for status 4 rows. Error 11 shows a zero speed. Errors 12 and 13 show connectivity
         * hints and hide the right hint. Any other code shows the pause hint and switches to the
         * paused progress bar, replacing the error bar that bindData drew first.
         */
        private void bindStatusByState(View view, int progress, int errorCode) {
            switch (errorCode) {
                case 11:
                    setBottomLeftHint(view, View.VISIBLE, "0 KB/s",
                            resources.getColorStateList(R.color.list_item_text_selector), true);
                    setStatusIcon(view, View.VISIBLE, 2);
                    break;
                case 12:
                    setBottomLeftHint(view, View.VISIBLE,
                            resources.getString(R.string.download_detail_stop_no_connectivity),
                            resources.getColorStateList(R.color.list_item_url_error_text_selector), true);

                    setStatusIcon(view, View.VISIBLE, 7);
                    setBottomRightHint(view, View.GONE, "", false);
                    break;
                case 13:
                    setBottomLeftHint(view, View.VISIBLE,
                            resources.getString(R.string.download_detail_stop_no_wifi_connectivity),
                            resources.getColorStateList(R.color.list_item_text_selector), true);

                    setStatusIcon(view, View.VISIBLE, 7);
                    setBottomRightHint(view, View.GONE, "", false);
                    break;
                default:
                    setBottomLeftHint(view, View.VISIBLE,
                            resources.getString(R.string.download_detail_pause),
                            resources.getColorStateList(R.color.list_item_text_selector), true);
                    setProgressState(view, 8, progress, false);
                    break;
            }
        }

        // status 2: 下载中进度条, 8: 暂停进度条, 4: 错误进度条, 其他值全部隐藏
        private void setProgressState(View view, int status, int progress, boolean indeterminate) {
            // All three bars receive the same progress. Exactly one is visible for status 2, 8 or
            // 4, and none for any other value; bindData passes 1 for finished tasks so that all
            // three are hidden.
            ProgressBar bar = (ProgressBar) view.findViewById(R.id.download_progress);
            bar.setProgress(progress);
            bar.setIndeterminate(indeterminate);
            bar.setVisibility(status == 2 ? View.VISIBLE : View.GONE);

            bar = (ProgressBar) view.findViewById(R.id.download_progress_paused);
            bar.setProgress(progress);
            bar.setIndeterminate(indeterminate);
            bar.setVisibility(status == 8 ? View.VISIBLE : View.GONE);

            bar = (ProgressBar) view.findViewById(R.id.download_progress_error);
            bar.setProgress(progress);
            bar.setIndeterminate(indeterminate);
            bar.setVisibility(status == 4 ? View.VISIBLE : View.GONE);
        }

        /**
         * Picks the left hint by error code for status 16 rows. Codes 1006 and 1007 also reset the
         * title color. Codes 1006, 1007 and 1008 hide the right hint that bindData showed.
         */
        private void bindErrorState(View view, DownloadItemInfo itemInfo) {
            switch (itemInfo.errorCode) {
                case 1001:
                case 1003:
                    setBottomLeftHint(view, View.VISIBLE,
                            resources.getString(R.string.fail),
                            resources.getColorStateList(R.color.list_item_url_error_text_selector), true);
                    setStatusIcon(view, View.VISIBLE, 7);
                    hideStatusLayout(view, View.VISIBLE);
                    break;
                case 1006:
                    setBottomLeftHint(view, View.VISIBLE,
                            resources.getString(R.string.download_detail_space_invalid),
                            resources.getColorStateList(R.color.list_item_url_error_text_selector), true);
                    setTitle(view, resources.getColorStateList(R.color.list_item_title_text_selector),
                            R.id.download_title, itemInfo.getTitle());
                    setBottomRightHint(view, View.GONE, "", false);
                    break;
                case 1007:
                    setBottomLeftHint(view, View.VISIBLE,
                            resources.getString(R.string.download_detail_sdcard_invalid),
                            resources.getColorStateList(R.color.list_item_url_error_text_selector), true);
                    setTitle(view, resources.getColorStateList(R.color.list_item_title_text_selector),
                            R.id.download_title, itemInfo.getTitle());
                    setBottomRightHint(view, View.GONE, "", false);
                    break;
                case 1008:
                    setBottomLeftHint(view, View.VISIBLE,
                            resources.getString(R.string.download_detail_stop_cant_continue),
                            resources.getColorStateList(R.color.list_item_url_error_text_selector), true);
                    setStatusIcon(view, View.VISIBLE, 7);
                    hideStatusLayout(view, View.VISIBLE);
                    setBottomRightHint(view, View.GONE, "", false);
                    break;
                default:
                    setBottomLeftHint(view, View.VISIBLE,
                            resources.getString(R.string.fail),
                            resources.getColorStateList(R.color.list_item_url_error_text_selector), true);
                    break;
            }
        }

        /**
         * Returns null for ids not yet indexed by sortAndIndex or already dropped by clearAll or
         * clearData.
         */
        private DownloadItemInfo getItemById(long id) {
            return itemsById.get(id);
        }

        /**
         * Maps a scan status to text, color and safe-icon level; statuses 0, 2 and 4 share the
         * safe label. Unlisted values leave the row as it was.
         */
        private void bindSafetyState(View view, int visibility, int status) {
            switch (status) {
                case 3:
                    setSafeText(view, View.VISIBLE,
                            resources.getString(R.string.s_download_apk_malware),
                            resources.getColor(R.color.download_apk_malware));
                    setSafeIcon(view, View.VISIBLE, 7);
                    break;
                case 1:
                    setSafeText(view, View.VISIBLE,
                            resources.getString(R.string.s_download_apk_unsolicited_ad),
                            resources.getColor(R.color.download_apk_unsolicited_ad));
                    setSafeIcon(view, View.VISIBLE, 6);
                    break;
                case 5:
                    setSafeText(view, View.VISIBLE,
                            resources.getString(R.string.s_download_apk_scanning),
                            resources.getColor(R.color.download_apk_scanning));
                    setSafeIcon(view, View.VISIBLE, 5);
                    break;
                case 0:
                case 2:
                case 4:
                    setSafeText(view, View.VISIBLE,
                            resources.getString(R.string.s_download_apk_safe),
                            resources.getColor(R.color.download_apk_safe));
                    setSafeIcon(view, View.VISIBLE, 8);
                    break;
                case -1:
                    setSafeText(
                            view,
                            View.VISIBLE,
                            resources.getString(R.string.s_download_apk_unknown),
                            resources.getColor(R.color.s_download_apk_unknown));
                    setSafeIcon(view, View.VISIBLE, 9);
                    break;
                default:
                    break;
            }
        }

        /**
         * The image level selects the drawable state for the given level.
         */
        private void setSafeIcon(View view, int visibility, int level) {
            ImageView safe_icon = (ImageView) view.findViewById(R.id.safe_icon);
            safe_icon.setVisibility(visibility);
            safe_icon.setImageLevel(level);
        }

        /**
         * Replaces the separator's params with full width, the split-line height and bottom
         * alignment.
         */
        private void setSeparatorLine(View view, boolean isShow) {
            RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    resources.getDimensionPixelSize(R.dimen.download_item_split_line_height));

            param.setMargins(0, 0, 0, 0);
            param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);

            view.findViewById(R.id.date_sep_line).setLayoutParams(param);
        }

        /**
         * Local midnight of the current day, used as the cutoff in formatDate.
         */
        private Date getToday() {
            Calendar date = new GregorianCalendar();
            date.set(Calendar.HOUR_OF_DAY, 0);
            date.set(Calendar.MINUTE, 0);
            date.set(Calendar.SECOND, 0);
            date.set(Calendar.MILLISECOND, 0);
            return date.getTime();
        }

        /**
         * Ignored outside selection mode. The root menu is enabled when the first id is added and
         * disabled when the only one is removed. For example, selecting id 5 into an empty list
         * enables it, and unselecting 5 from {5} disables it. Finally the select-all text flips
         * once the selection size equals the index size.
         */
        private void toggleSelection(long id) {
            if (!selectionMode) {
                return;
            }
            if (selectedIds == null) {
                return;
            }
            // 选中第一个时启用菜单，取消最后一个选中项时禁用菜单
            if ((selectedIds.size() == 0) && (!selectedIds.contains(id))) {
                parentView.setRootMenuEnabled(true);
            } else if ((selectedIds.size() == 1) && (selectedIds.contains(id))) {
                parentView.setRootMenuEnabled(false);
            }
            // The iterator removes the first matching entry; == compares the unboxed value with
            // id.
            if (selectedIds.contains(id)) {
                for (Iterator<Long> it = selectedIds.iterator(); it.hasNext(); ) {
                    if (it.next() == id) {
                        it.remove();
                        break;
                    }
                }
            } else {
                selectedIds.add(id);
            }

            if ((itemsById.keySet().size()) == selectedIds.size()) {
                parentView.setSelectItemText(false);// 全部选中
            } else {
                parentView.setSelectItemText(true);
            }
        }

        /**
         * Shows the status image at the given level.
         */
        private void setStatusIcon(View view, int visibility, int level) {
            ImageView downloadStatus = (ImageView) view.findViewById(R.id.icon_status);
            downloadStatus.setVisibility(visibility);
            downloadStatus.setImageLevel(level);
        }

        // 取最近五次速度的平均值，使剩余时间显示更平滑
        private synchronized long smoothSpeed(long speed) {
            // Keeps at most five entries. With 100, 200, 300, 400 and 500 stored, adding 600 drops
            // 100 and averages 200 through 600 to 400. A non-positive average, as after zero-speed
            // reports only, returns the raw speed. The method is synchronized and works on the
            // shared window.
            if (recentSpeeds.size() > 4) {
                recentSpeeds.removeFirst();
            }
            recentSpeeds.add(speed);
            long sum = 0L;
            for (Long recent : recentSpeeds) {
                sum = recent + sum;
            }
            long average = sum / recentSpeeds.size();
            return average > 0L ? average : speed;
        }

        private String formatSize(long sofar) {
            // negative bytes means unknown
            return sofar >= 0 ? Formatter.formatFileSize(context, sofar) :
                    resources.getString(R.string.s_download_text_unknown);
        }

        /**
         * Thresholds are decimal but divisors are binary. 999 gives "999B/s", 1000 gives "1KB/s"
         * (0.98 rounded), and 1,572,864 gives "1.5MB/s". From 1,048,576,000 up the unit is GB. No
         * locale is passed, so the default locale picks the decimal separator.
         */
        public String formatSpeed(long speed) {
            if (speed < 1000) {
                return speed + "B/s";
            } else if (speed < 1024000) {
                return String.format("%.0fKB/s", speed / 1024.0);
            } else if (speed < (1024 * 1024) * 1000) {
                return String.format("%.1fMB/s", speed / (1024.0 * 1024));
            } else {
                return String.format("%.2fGB/s", speed / (1024.0 * 1024.0 * 1024.0));
            }
        }

        /**
         * Only the finished list is sorted; the unfinished list keeps its insertion order. Entries
         * are added to itemsById but never removed here, so a stale id disappears only when a
         * clear runs first.
         */
        void sortAndIndex() {
            Collections.sort(downloadedItems, new StartTimeComparator());
            for (DownloadItemInfo item : downloadedItems) {
                itemsById.put(item.id, item);
            }
            for (DownloadItemInfo item : downloadingItems) {
                itemsById.put(item.id, item);
            }
        }

        /**
         * Installs the row's click and check listeners using the id the view reports after
         * bindItemView's setData. Outside selection mode the box is unchecked and the root menu
         * disabled before the listener is attached, so this reset never reaches toggleSelection.
         */
        public void bindClickListeners(View view) {
            DownloadListItemView downloadListItemView = (DownloadListItemView) view;
            View status_layout = view.findViewById(R.id.download_status_layout);

            status_layout.setOnClickListener(new ItemClickListener(downloadListItemView.getDownloadId()));

            CheckBox checkBox = (CheckBox) view.findViewById(R.id.check_box);
            if (!selectionMode) {
                checkBox.setChecked(false);
                parentView.setRootMenuEnabled(false);
            }
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (selectionMode) {
                        toggleSelection(downloadListItemView.getDownloadId());
                    }
                }
            });
        }

        /**
         * Order matters. unbindView detaches the check listener first, so restoring the checked
         * state of a recycled row does not call toggleSelection. The listeners come back only in
         * bindClickListeners at the end.
         */
        public void bindItem(View view, int groupPosition, int childPosition, boolean isLastChild) {
            if (view instanceof DownloadListItemView) {
                unbindView(view);
                setSeparatorLine(view, isLastChild);
                bindItemView(view, groupPosition, childPosition);
                DownloadItemInfo item = getItemAt(groupPosition, childPosition);
                if (item != null) {
                    setCheckState(view, selectedIds.contains(item.id));
                }
                bindClickListeners(view);
            }
        }

        /**
         * Resets the title, both hints and the icon to defaults, then overrides them by status. At
         * the end, the protection preference can hide the safe icon whatever the status.
         */
        public void bindData(View view, DownloadItemInfo item) {

            int progress = (int) item.getProgress();
            setTitle(view, resources.getColorStateList(R.color.list_item_title_text_selector),
                    R.id.download_title, item.getTitle());

            setBottomLeftHint(view, View.VISIBLE, "",
                    resources.getColorStateList(R.color.list_item_text_selector), true);
            setIconFont(view, getIconInfo(item));
            setBottomRightHint(view, View.VISIBLE, formatProgress(item.totalBytes, item.currentBytes), true);
            switch (item.status) {
                case 1:
                    // Status 1 rows show the paused-style bar at 0 and a so-far of 0 in the
                    // progress text.
                    setProgressState(view, 8, 0, false);
                    setBottomLeftHint(view, View.VISIBLE,
                            resources.getString(R.string.download_detail_waiting),
                            resources.getColorStateList(R.color.notification_text_color), true);
                    setBottomRightHint(view, View.VISIBLE, formatProgress(item.totalBytes, 0), true);
                    setStatusIcon(view, View.VISIBLE, 2);
                    hideStatusLayout(view, View.VISIBLE);
                    setSafeIconVisibility(view, View.GONE, false);
                    break;

                case 2:
                    setProgressState(view, 2, progress,
                            !item.isTotalSizeKnown());
                    hideStatusLayout(view, View.VISIBLE);
                    setSafeIconVisibility(view, View.GONE, false);

                    // Error code 3 keeps the right progress text visible with the pausing hint.
                    // Other codes hide it, and onTaskProgress later shows it again with the speed
                    // text.
                    switch (item.errorCode) {
                        case 3:
                            setStatusIcon(view, View.VISIBLE, 4);
                            setBottomLeftHint(view, View.VISIBLE,
                                    resources.getString(R.string.download_detail_pause_conducting),
                                    resources.getColorStateList(R.color.notification_text_color), true);
                            setBottomRightHint(view, View.VISIBLE, formatProgress(item.totalBytes, item.currentBytes), true);
                            break;
                        default:
                            setStatusIcon(view, View.VISIBLE, 2);
                            setBottomLeftHint(view, View.VISIBLE,
                                    resources.getString(R.string.download_detail_speeding),
                                    resources.getColorStateList(R.color.notification_text_color), true);
                            setBottomRightHint(view, View.GONE, formatProgress(item.totalBytes, item.currentBytes), true);
                            break;
                    }
                    break;
                case 4:
                    setProgressState(view, 4, progress, false);
                    setStatusIcon(view, View.VISIBLE, 1);
                    hideStatusLayout(view, View.VISIBLE);
                    setSafeIconVisibility(view, View.GONE, false);
                    bindStatusByState(view, progress, item.errorCode);
                    break;
                case 8:
                    setProgressState(view, 1, progress, false);
                    setTitle(view, resources.getColorStateList(R.color.list_item_title_success_text_selector), R.id.download_title,
                            item.getTitle());
                    // When totalBytes is negative, the size shown is the file's length if the file
                    // exists and is readable, else currentBytes. For example, totalBytes -1 with a
                    // 2048-byte file shows 2048 bytes. Exceptions from the file check are logged
                    // and the fallback is kept.
                    long totalLen = item.currentBytes;
                    try {
                        if (item.totalBytes < 0 && !TextUtils.isEmpty(item.filePath)) {
                            File file = new File(item.filePath);
                            if (file.exists() && file.canRead()) {
                                totalLen = file.length();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    setBottomLeftHint(
                            view,
                            View.VISIBLE,
                            String.format(
                                    Locale.getDefault(),
                                    "%s - %s",
                                    formatDate(item.startTime),
                                    formatSize(item.totalBytes >= 0 ? item.totalBytes : totalLen)),
                            resources.getColorStateList(R.color.list_item_success_text_selector), true);
                    setBottomRightHint(view, View.GONE, "", false);
                    setStatusIcon(view, View.VISIBLE, 10);
                    hideStatusLayout(view, View.VISIBLE);
                    // Safety state is shown only for paths ending in .apk, compared
                    // case-insensitively.
                    if (null != item.filePath && item.filePath.toLowerCase(Locale.US).endsWith(".apk")) {
                        bindSafetyState(view, View.VISIBLE, item.safeStatus);
                        setSafeIconVisibility(view, View.VISIBLE, false);
                    } else {
                        setSafeIconVisibility(view, View.GONE, false);
                    }
                    break;
                case 16:
                    setProgressState(view, 4, progress, false);
                    setTitle(view, resources.getColorStateList(R.color.list_item_title_text_selector),
                            R.id.download_title, item.getTitle());
                    setBottomRightHint(view, View.VISIBLE,
                            formatProgress(item.totalBytes, item.currentBytes), true);
                    setStatusIcon(view, View.VISIBLE, 7);
                    hideStatusLayout(view, View.VISIBLE);
                    setSafeIconVisibility(view, View.GONE, false);
                    bindErrorState(view, item);
                    break;
                default:
                    break;
            }

            // With download protection off, the safe icon is hidden for every status.
            if (!PrefSettingsModel.getInstance().isDownloadsProtection()) {
                setSafeIconVisibility(view, View.GONE, false);
            }
        }

        /**
         * Inflates without a parent; the cast requires the layout's root to be a
         * DownloadListItemView.
         */
        public View createItemView() {
            View downloadedItemLayout = (DownloadListItemView) LayoutInflater.from(parentView.getContext())
                    .inflate(R.layout.download_list_item, null);
            return downloadedItemLayout;
        }

        /**
         * Swaps in a click listener for the view's current id and removes the check listener, so
         * later setChecked calls during binding stay silent.
         */
        public void unbindView(View view) {
            DownloadListItemView downloadListItemView = (DownloadListItemView) view;
            View status_layout = downloadListItemView.findViewById(R.id.download_status_layout);
            status_layout.setOnClickListener(new ItemClickListener(downloadListItemView.getDownloadId()));
            CheckBox download_check_common =
                    (CheckBox) view.findViewById(R.id.check_box);
            download_check_common.setOnCheckedChangeListener(null);
        }

        /**
         * Copies the selected ids into an array; an empty selection opens no dialog.
         */
        public void deleteSelected() {
            long[] ids = new long[selectedIds.size()];
            for (int i = 0; i < selectedIds.size(); i++) {
                ids[i] = selectedIds.get(i);
            }
            if (ids.length > 0) {
                managerView.showDeleteDialog(ids);
            }
        }
    }

    /**
     * Leaving selection mode drops the selection. notifyDataSetChanged rebinds rows, so
     * setCheckState swaps checkboxes and status layouts.
     */
    public void setSelectionMode(boolean enabled) {
        selectionMode = enabled;
        if (!selectionMode) {
            selectedIds.clear();
        }
        notifyDataSetChanged();
    }

    public void deleteSelected() {
        itemBinder.deleteSelected();
    }

    /**
     * Follows the same network branches as startDownload. On Wi-Fi, or when mobile data is
     * allowed, it resumes through toggleItem, and the blocked case opens the mobile-data dialog.
     */
    public void restartDownload(DownloadItemInfo item) {
        // 下载状态判断
        if (NetworkUtils.isWifi(context)) {
            toggleItem(item);
        } else {
            // wifi 下载设置
            boolean checkWifi = PrefSettingsModel.getInstance().isWifiDownloadOnly()
                    && !NetworkStatusChecker.getInstance().isNetworkAllowed(item.allowedNetworkTypes);
            if (checkWifi) {
                DownloadManagerHelper.getInstance().showMobileDataDialog(context, item);
            } else {
                // 重新下载
                toggleItem(item);
            }
        }
    }

    /**
     * Resumes when the controller reports isPartialSupported, else shows the cannot-continue
     * dialog.
     */
    public void toggleItem(DownloadItemInfo item) {
        boolean rSupport = DownloadController.getInstance().isPartialSupported(item.id);
        if (rSupport) {
            DownloadController.getInstance().resumeDownload(item.id);
        } else {
            DownloadManagerHelper.getInstance().showCannotContinueDialog(context, item.id);
        }
    }

    /**
     * Offscreen ids are added directly. Visible ones are checked through their checkbox, whose
     * listener adds them via toggleSelection and updates the select-all text. The root menu is
     * enabled at the end even when every id was already selected.
     */
    public void selectAll() {
        if (!selectionMode || selectedIds == null) {
            return;
        }
        for (long id : itemsById.keySet()) {
            View view = itemViews.get(id);
            if (!selectedIds.contains(id)) {
                if (view == null) {
                    // the view is not visible and not in the selected list
                    selectedIds.add(id);
                } else {
                    // item is visible, click check box
                    CheckBox checkBox = (CheckBox) view.findViewById(R.id.check_box);
                    checkBox.setChecked(true);
                }
            }
        }
        itemBinder.parentView.setRootMenuEnabled(true);
    }

    /**
     * Mirror of selectAll: offscreen ids are removed directly and visible ones are unchecked
     * through the checkbox listener. The root menu is disabled at the end.
     */
    public void deselectAll() {
        if (!selectionMode || selectedIds == null) {
            return;
        }
        for (long id : itemsById.keySet()) {
            View view = itemViews.get(id);
            if (selectedIds.contains(id)) {
                if (view == null) {
                    // the view is not visible and in the selected list
                    selectedIds.remove(id);
                } else {
                    // item visible, click check box
                    itemViews.get(id);
                    CheckBox checkBox = (CheckBox) view.findViewById(R.id.check_box);
                    checkBox.setChecked(false);
                }
            }
        }
        itemBinder.parentView.setRootMenuEnabled(false);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // not used in interface method.
        return null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Returns 0 for a missing row. Because hasStableIds is true, the list treats download ids
        // as row identities.
        DownloadItemInfo item = itemBinder.getItemAt(groupPosition, childPosition);
        return item != null ? item.id : 0;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View converView,
                             ViewGroup parent) {
        // Only a RelativeLayout convertView is reused; anything else is replaced by a freshly
        // inflated row.
        if (converView == null || !(converView instanceof RelativeLayout)) {
            converView = itemBinder.createItemView();
        }
        // The group and child positions are stored as view tags under the icon and title ids.
        converView.setTag(R.id.download_icon, groupPosition);
        converView.setTag(R.id.download_title, childPosition);
        // Only the last child of the unfinished group gets the flag that bindItem receives as
        // isLastChild.
        boolean hideLine = groupPosition == 0 && isLastChild;
        itemBinder.bindItem(converView, groupPosition, childPosition, hideLine);
        return converView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Throws for positions other than 0 and 1, matching getGroupCount's two groups.
        int count = 0;
        switch (groupPosition) {
            case 0:
                // downloading task items.
                count = downloadingItems.size();
                break;
            case 1:
                // downloaded task items.
                count = downloadedItems.size();
                break;
            default:
                throw new IllegalStateException("Unknown groupPosition");
        }
        return count;
    }

    @Override
    public long getCombinedChildId(long groupId, long childId) {
        // not used in interface method.
        return childId;
    }

    @Override
    public long getCombinedGroupId(long groupId) {
        // not used in interface method.
        return groupId;
    }

    @Override
    public Object getGroup(int groupPosition) {
        // not used in interface method.
        return null;
    }

    @Override
    public int getGroupCount() {
        // downloading task(s) and downloaded task(s).
        return 2;
    }

    @Override
    public long getGroupId(int groupPosition) {
        // not used in interface method.
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                             ViewGroup parent) {

        // Reuse depends on the RelativeLayout check; otherwise the title layout is inflated
        // against parent without attaching it.
        LinearLayout itemTileLinearLayout = null;
        if (convertView != null && (convertView instanceof RelativeLayout)) {
            itemTileLinearLayout = (LinearLayout) convertView;
        } else {
            itemTileLinearLayout = (LinearLayout) LayoutInflater.from(context).
                    inflate(R.layout.browser_downloads_item_type_title, parent, false);
        }
        // Tags store the group position and a child position of -1.
        itemTileLinearLayout.setTag(R.id.download_icon, groupPosition);
        itemTileLinearLayout.setTag(R.id.middle_container, -1);

        TextView titleNameTextView = (TextView) itemTileLinearLayout.findViewById(R.id.item_title_name);
        TextView titleTotalTextView = (TextView) itemTileLinearLayout.findViewById(R.id.item_title_total);

        View emptyView = itemTileLinearLayout.findViewById(R.id.empty_view);
        // The empty placeholder shows only for an expanded group with no tasks.
        emptyView.setVisibility((isExpanded && isGroupEmpty(groupPosition)) ? View.VISIBLE : View.GONE);

        IconFontTextView indicator = (IconFontTextView) itemTileLinearLayout.findViewById(R.id.download_listview_group_indicator);
        indicator.setText(isExpanded ? R.string.iconfont_password_popwindow_arrowup : R.string.iconfont_password_popwindow_arrowdown);

        switch (groupPosition) {
            case 0:
                titleNameTextView.setText(R.string.akbm_video_downloading_imp1);
                titleTotalTextView.setText(android.text.Html.fromHtml(String.format(context.getResources().
                        getString(R.string.s_download_total), String.valueOf(downloadingItems.size()))));
                break;
            case 1:
                titleNameTextView.setText(R.string.akbm_video_downloaded_imp1);
                titleTotalTextView.setText(android.text.Html.fromHtml(String.format(context.getResources().
                        getString(R.string.s_download_total), String.valueOf(downloadedItems.size()))));
                break;
            default:
                throw new IllegalStateException("Unknown groupPosition");
        }
        return itemTileLinearLayout;
    }

    @Override
    public boolean hasStableIds() {
        // Stable ids depend on getChildId returning download ids.
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public boolean isEmpty() {
        // check if has any task items.
        return !(downloadingItems.size() != 0 || downloadedItems.size() != 0);
    }

    @Override
    public void onGroupCollapsed(int groupPosition) {

    }

    @Override
    public void onGroupExpanded(int groupPosition) {

    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        super.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        super.unregisterDataSetObserver(observer);
    }
    // endregion
}
