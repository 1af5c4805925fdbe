/*
 * Shows the list of downloads in an expandable list whose groups and rows come from
 * DownloadListAdapter. setUp builds the list, a hidden edit title bar, a bottom delete bar and a
 * storage footer, and subscribes to RxBus events that delete tasks by file path or clear the
 * adapter. In normal mode a tap goes to the adapter and a long press opens a per-item popup menu.
 * In edit mode, entered from the activity's edit button, a tap toggles the row's check box
 * instead. The editMode, longClickPending and titleAnimating flags are shared across listeners and
 * gate these changes. setUp must run before onResume, onPause or refreshEditState, which use the
 * adapter without checking it.
 */
package com.drarivik.toolkit.download;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.armorfly.premium.R;
import com.drarivik.browser.utils.BackgroundExecutor;
import com.drarivik.browser.model.impl.manager.UserBehaviorLogManager;
import com.drarivik.browser.privatealbum.provider.PrivateAlbumContract;
import com.drarivik.browser.privatealbum.utils.ImageUtils;
import com.drarivik.browser.screen.DownloadActions;
import com.drarivik.browser.stats.FileManagerStats;
import com.drarivik.browser.ui.TypefacedTextView;
import com.drarivik.browser.ui.smart.widget.SmartDialog;
import com.drarivik.browser.ui.smart.widget.SmartPopRootMenu;
import com.drarivik.browser.ui.smart.widget.SmartPopupWindow;
import com.drarivik.browser.utils.BrowserModeUtil;
import com.drarivik.browser.utils.FileUtils;
import com.drarivik.browser.utils.ResUtils;
import com.drarivik.browser.utils.ScreenMetrics;
import com.drarivik.browser.view.IconFontTextView;
import com.drarivik.browser.view.LockProtectionController;
import com.drarivik.download_refactor.db.DownloadProvider;
import com.drarivik.download_refactor.DownloadActivityLauncher;
import com.drarivik.download_refactor.DownloadController;
import com.drarivik.download_refactor.dialog.BaseDownloadDialog;
import com.drarivik.toolkit.ToolkitContentView;
import com.drarivik.toolkit.filesmanager.rxbus.RxBus;
import com.drarivik.toolkit.filesmanager.rxbus.event.Event;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

import rx.functions.Action1;

public class DownloadManagerView extends ToolkitContentView {

    /**
     * Controller singleton fetched in the constructor; it deletes tasks for the delete dialog and
     * for bus events.
     */
    private DownloadController downloadManager;
    /**
     * Created lazily in initListView; several lifecycle methods dereference it directly, so they
     * depend on setUp having run.
     */
    private DownloadListAdapter adapter;
    private DownloadListView listView;
    private LockProtectionController lockProtectionController;
    /**
     * Edit-mode title bar added to the activity's top frame; it starts GONE and is moved in and
     * out by vertical translation.
     */
    private View popupTitle;
    private IconFontTextView settingButton;
    private IconFontTextView editButton;
    private RelativeLayout spaceInfoView;

    /**
     * Bottom bar inflated into the activity's bottom frame; it stays null if that inflation
     * throws, and every use checks for null.
     */
    private SmartPopRootMenu rootMenu;
    /**
     * True while a title bar slide runs; enterEditMode and exitEditMode ignore requests while it
     * is set, so a second tap mid-slide cannot flip the mode halfway.
     */
    private boolean titleAnimating;
    /**
     * Set by the long-click listener and cleared by the next child click or by dismissing the item
     * popup, so the click that ends a long press does not also act on the row.
     */
    private boolean longClickPending;
    private boolean editMode;

    private final Map<Long, Object> itemCache = new HashMap<Long, Object>();
    private Long lastId = null;

    /**
     * Lets refreshEditState refresh the lock tip only on its first call; compareAndSet turns true
     * into false exactly once.
     */
    private AtomicBoolean firstLoad = new AtomicBoolean(true);

    public DownloadManagerView(Context context) {
        this(context, null);
    }

    public DownloadManagerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Only the controller is obtained here; the list, menus and title bar are built later by
     * setUp.
     */
    public DownloadManagerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initDownloadManager();
    }

    /**
     * Passes a file type index and an action code to the stats helper with fixed third and fourth
     * arguments; the item menu passes codes 4, 5, 6 and 8.
     */
    public static void reportAction(byte fileIndex, byte actionType) {
        FileManagerStats.reportFileManagerDetail(fileIndex, actionType,
                (byte) 3,
                0);
    }

    /**
     * Returning true consumes the click. For example, a long press sets longClickPending, and the
     * click on release only clears it and returns true. A later tap in edit mode toggles the check
     * box and returns false.
     */
    public class DownloadListOnChildClickListener implements
            ExpandableListView.OnChildClickListener {
        @Override
        public boolean onChildClick(ExpandableListView parent, View v,
                                    int groupPosition, int childPosition, long id) {
            // A click right after a long click is swallowed
            boolean checkRet = true;
            if (longClickPending) {
                longClickPending = false;
            } else {
                if (editMode) {
                    // The row layout must contain a check_box view, or this lookup yields null and
                    // the toggle fails.
                    CheckBox checkBox = (CheckBox) v.findViewById(R.id.check_box);
                    checkBox.setChecked(!checkBox.isChecked());
                } else {
                    adapter.onChildClick(v, groupPosition,
                            childPosition, id);
                }
                checkRet = false;
            }
            return checkRet;
        }
    }

    public class DownloadListOnGroupClickListener implements
            ExpandableListView.OnGroupClickListener {

        @Override
        public boolean onGroupClick(ExpandableListView parent, View v,
                                    int groupPosition, long id) {
            // Expansion is toggled here with animation. Returning true stops the list's default
            // toggle from also running and undoing it.
            if (parent.isGroupExpanded(groupPosition)) {
                parent.collapseGroup(groupPosition);
            } else {
                parent.expandGroup(groupPosition, true);
            }
            return true;
        }
    }

    public class DownloadListOnLongChildClickListener implements
            AdapterView.OnItemLongClickListener {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View v,
                                       int position, long id) {
            // Only DownloadListItemView rows react; header and group rows fall through. The flag
            // is set even in edit mode, so the following click is still swallowed there.
            if (DownloadListItemView.class.isInstance(v)) {
                longClickPending = true;
                if (!editMode) {
                    // Group and child indices are read from tags stored on the row under the icon
                    // and title ids; the adapter must set both when binding, or these casts fail.
                    int groupIndex = (Integer) v.getTag(R.id.download_icon);
                    int childIndex = (Integer) v.getTag(R.id.download_title);
                    showItemMenu(v.findViewById(R.id.download_title), groupIndex,
                            childIndex);
                }
            }
            return false;
        }
    }

    /**
     * Resolves the child's download id, reports the menu being opened, picks the items by group
     * and places a popup next to the anchor. Group 1 offers delete, share and rename; other groups
     * offer only delete.
     */
    private void showItemMenu(final View anchor, final int groupPosition,
                              final int childPosition) {

        final long id = adapter.getChildId(groupPosition, childPosition);
        // Repeats the edit-mode check, so a direct caller also gets no menu in edit mode.
        if (editMode) {
            return;
        }
        final byte action = FileManagerStats.getFileType(adapter
                .getFilePath(id));
        DownloadManagerView.reportAction(action,
                (byte) 4);
        final Integer[] items;
        if (groupPosition == 1) {
            items = new Integer[]{R.string.item_download_dialog_delete_file,
                    R.string.share, R.string.menu_text_rename
            };
        } else {
            items = new Integer[]{R.string.item_download_dialog_delete_file
            };
        }
        final SmartPopupWindow popupMenu = new SmartPopupWindow(getContext());
        // Clearing the flag on dismiss means that after the menu closes without a choice, the next
        // tap on the list is handled normally.
        popupMenu.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                longClickPending = false;
            }
        });
        popupMenu.setItems(items, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long rowId) {
                popupMenu.dismiss();
                // Each row's tag holds the string resource id it was built from, so the switch
                // dispatches on that id rather than on position.
                switch ((Integer) (view.getTag(R.id.tag_id))) {
                    case R.string.item_download_dialog_delete_file:
                        showDeleteDialog(id);
                        UserBehaviorLogManager.report("62", "4");
                        DownloadManagerView.reportAction(action,
                                (byte) 5);
                        break;
                    case R.string.share:
                        final String path = adapter.getFilePath(id);
                        // An empty or null path skips opening the file, but the share action is
                        // still reported.
                        if (!TextUtils.isEmpty(path)) {
                            DownloadActions.openFileWithPermission(path, 2);
                        }
                        DownloadManagerView.reportAction(action,
                                (byte) 8);
                        break;
                    case R.string.menu_text_rename:
                        String filePath = adapter.getFilePath(id);
                        showRenameDialog(filePath);
                        DownloadManagerView.reportAction(action,
                                (byte) 6);
                        break;
                }
            }
        });
        int[] locations = new int[2];
        anchor.getLocationOnScreen(locations);
        // Open the menu above the anchor when there is no room below it
        int dropDownVerticalOffset = -anchor.getMeasuredHeight() / 2;
        // Each item reserves 50 dp. Example: display height 1920, anchor top at y 1700, anchor
        // height 60, three items at density 3 gives 450 px. The 220 px below is at most 30 + 450,
        // so the offset becomes -30 - 450 = -480.
        if (ScreenMetrics.getDisplayHeight() - locations[1] <= anchor.getMeasuredHeight() / 2 + ScreenMetrics.dpToPx(50 * items.length)) {
            dropDownVerticalOffset -= ScreenMetrics.dpToPx(50 * items.length);
        }
        // The horizontal offset shifts the menu so its 217 dp width sits against the right edge of
        // the display, measured from the anchor's left x.
        popupMenu.showAsDropDown(anchor, ScreenMetrics.getDisplayWidth() - locations[0] - ScreenMetrics.dpToPx(217.0F),
                dropDownVerticalOffset
        );
    }


    /**
     * Type 2 with a non-empty file list resolves download ids by path on background queue 2 and
     * deletes those tasks while keeping the files (false). Type 3 empties the adapter. Other types
     * are ignored.
     */
    private void handleEvent(Event event) {
        switch (event.type) {
            case 2:
                if (event.files != null && event.files.length > 0 && adapter != null) {
                    BackgroundExecutor.post(2, new Runnable() {
                        @Override
                        public void run() {
                            long[] ids = adapter.getIdsByPath(event.files);
                            downloadManager.deleteTasks(ids, false);
                        }
                    });
                }
                break;
            case 3:
                if (adapter != null)
                    adapter.clearAll();
                break;
        }
    }

    /**
     * The whole body runs only while adapter is null, so repeated setUp calls add no second title
     * bar or bus subscription. The subscription is keyed by this view so onDestroy can remove it.
     * Errors from the stream are dropped by the empty handler.
     */
    private void initListView() {
        if (adapter == null) {
            adapter = new DownloadListAdapter(this);
            listView = (DownloadListView) findViewById(android.R.id.list);
            // The view's context must be an Activity. The header is inflated against the list for
            // layout params but not attached, and setHeaderView places it.
            listView.setHeaderView(((Activity) getContext())
                    .getLayoutInflater().inflate(
                            R.layout.browser_downloads_item_type_title, listView, false));
            listView.setDivider(null);
            listView.setGroupIndicator(null);
            listView.setHapticFeedbackEnabled(false);
            listView.setAdapter(adapter);
            listView
                    .setOnChildClickListener(new DownloadListOnChildClickListener());
            listView
                    .setOnItemLongClickListener(new DownloadListOnLongChildClickListener());
            listView
                    .setOnGroupClickListener(new DownloadListOnGroupClickListener());
            initRootMenu();
            initSpaceInfo();
            initTitleBar();
            RxBus.getInstance().addSubscription(this, RxBus.getInstance().subscribe(Event.class, new Action1<Event>() {
                @Override
                public void call(Event event) {
                    handleEvent(event);
                }
            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {

                }
            }));
        }
    }

    /**
     * Tapping the footer opens the storage settings screen through StorageSettingClickListener.
     */
    private void initSpaceInfo() {
        spaceInfoView = (RelativeLayout) findViewById(R.id.download_space_info_view);
        spaceInfoView.setOnClickListener(new StorageSettingClickListener());
        TextView tvSpaceHint = (TextView) findViewById(R.id.text_space_hint);
        tvSpaceHint.setText(mContext.getString(R.string.btn_change_download_path));
    }

    private void initDownloadManager() {
        downloadManager = DownloadController.getInstance();
    }

    private void initRootMenu() {
        try {
            if (rootMenu == null) {
                // Inflating with a parent attaches the layout to the bottom frame, so the menu bar
                // is found inside what was added. Any exception leaves rootMenu null, and callers
                // tolerate that.
                FrameLayout mBottomFrame = (FrameLayout) ((Activity) getContext()).findViewById(R.id.bottom_frame);
                View rootMenuLayout = LayoutInflater.from(mContext).inflate(R.layout.kui_rootmenu_layout, mBottomFrame);
                rootMenu = (SmartPopRootMenu) rootMenuLayout.findViewById(R.id.rootmenu_bar);
                rootMenu.setRootLayoutBackgroundColor(R.color.D9000000);
            }
        } catch (Exception e) {

        }
    }

    /**
     * The left button starts as select all and the right button leaves edit mode. The bar stays
     * hidden until showTitleBar runs.
     */
    private void initTitleBar() {
        FrameLayout titleFrame = (FrameLayout) ((Activity) getContext()).findViewById(R.id.top_frame);
        popupTitle = LayoutInflater.from(mContext).inflate(R.layout.k_popup_title, null);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                mContext.getResources().getDimensionPixelSize(R.dimen.activity_title_height));
        titleFrame.addView(popupTitle, layoutParams);
        Button leftButton = (Button) popupTitle.findViewById(R.id.left_button);
        leftButton.setText(R.string.s_general_select_all);
        leftButton.setOnClickListener(new SelectAllClickListener());
        TextView doneButton = (TextView) popupTitle.findViewById(R.id.right_button);
        doneButton.setText(R.string.s_general_done);
        doneButton.setOnClickListener(new ExitEditClickListener());
        popupTitle.setVisibility(GONE);
    }

    private void showTitleBar() {
        if (popupTitle != null) {
            popupTitle.setVisibility(VISIBLE);
            // A translation of 0 means the bar has not been slid yet, so it is moved up one title
            // height first and the slide starts off-screen. After hideTitleBar it is already
            // offset, so this is skipped.
            if (popupTitle.getTranslationY() == 0) {
                popupTitle.setTranslationY(-mContext.getResources().getDimensionPixelSize(R.dimen.activity_title_height));
            }
            // With a title height of 144 px, the bar moves from -144 to 0 over 200 ms; the
            // listener keeps titleAnimating true for that span.
            popupTitle.animate().translationY(0).setDuration(200).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    titleAnimating = false;
                }

                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    titleAnimating = true;
                }
            }).start();
        }
    }

    private void hideTitleBar() {
        if (popupTitle != null) {
            // The bar is only moved off-screen, not set GONE. When the slide ends, the left button
            // is set to select none; enterEditMode sets it back to select all before the next
            // show.
            popupTitle.animate().translationY(-mContext.getResources().getDimensionPixelSize(R.dimen.activity_title_height)).setDuration(200).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    titleAnimating = false;
                    setSelectItemText(false);
                }

                @Override
                public void onAnimationStart(Animator animation) {
                    titleAnimating = true;
                }
            }).start();
        }
    }

    private void showDeleteMenu() {
        if (rootMenu != null) {
            rootMenu.setRootMenuButtonText(R.string.s_general_del);
            rootMenu.setKRootMenuListener(new DeleteMenuListener());
            // The delete button starts disabled; setRootMenuEnabled turns it on.
            rootMenu.setRootMenuButtonEnable(false);
            rootMenu.setVisibility(View.VISIBLE);
            rootMenu.slideIn();
        }
    }

    private void hideDeleteMenu() {
        if (rootMenu != null) {
            rootMenu.slideOut();
        }
    }

    private void setRootMenuDeleteVisible(boolean visible) {
        if (visible) {
            showDeleteMenu();
        } else {
            hideDeleteMenu();
        }
    }

    /**
     * Gives the footer a top margin in edit mode and none otherwise. It reads editMode, so callers
     * set that flag before calling it, as enterEditMode and exitEditMode do.
     */
    private void updateFootLayout() {
        LinearLayout.LayoutParams footParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                mContext.getResources().getDimensionPixelSize(
                        R.dimen.footview_height));
        if (editMode) {
            footParams.setMargins(0, mContext.getResources().getDimensionPixelSize(
                    R.dimen.footview_margin_top), 0, 0);
        } else {
            footParams.setMargins(0, 0, 0, 0);
        }
        spaceInfoView.setLayoutParams(footParams);
    }

    /**
     * A delete tap goes to adapter.deleteSelected whatever menu type is passed.
     */
    private class DeleteMenuListener implements SmartPopRootMenu.KRootMenuListener {

        @Override
        public void onCleanClick(int rootMenuType) {
            adapter.deleteSelected();
        }
    }

    private class StorageSettingClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            ((Activity) (v.getContext())).setContentView(R.layout.setting_storage_layout);
            onPause();
            UserBehaviorLogManager.report("62", "0");
        }
    }

    private class SelectAllClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The action is chosen by comparing the button's current label with the resource
            // strings, so the label must stay in step with the selection. After select all it
            // reads select none.
            String text = ((Button) v).getText().toString();
            if (text.equals(mContext.getResources().getString(R.string.s_general_select_all))) {
                adapter.selectAll();
                setSelectItemText(false);
            } else if (text.equals(mContext.getResources().getString(R.string.s_general_select_none))) {
                adapter.deselectAll();
                setSelectItemText(true);
            }
        }
    }

    private class ExitEditClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            exitEditMode();
        }
    }


    /**
     * A missing file or a directory shows a size of 0. On confirm with index 0 and a valid title,
     * the new name is the trimmed input plus the trimmed postfix. The file is renamed only if that
     * name differs from the current one.
     */
    public void showRenameDialog(final String path) {
        String[] buttons = {ResUtils.getString(R.string.s_dialog_save), ResUtils.getString(R.string.cancel)};
        long fileSize = 0;
        File tempFile = new File(path);
        if (tempFile.exists() && tempFile.isFile()) {
            fileSize = tempFile.length();
        }
        final String title = tempFile.getName();
        final SmartDialog dialog = new SmartDialog(mContext);
        dialog.showDialogByType(
                19, title,
                new String[]{Formatter.formatFileSize(mContext, fileSize)},
                buttons);
        dialog.setConfirmOneEditDialogListener(new SmartDialog.ConfirmOneEditDialogListener() {
            @Override
            public void onConfirm(int index, EditText etTitle, TypefacedTextView tvPostfix, TextView tvTips, View v) {
                if (index == 0 && BaseDownloadDialog.validateTitleInput(mContext, etTitle,
                        tvTips, v)) {
                    dialog.dismissSafely();
                    // The directory is everything before the last slash. Example:
                    // /sdcard/Download/a.mp4 with input b and postfix .mp4 gives text b.mp4 and
                    // dir /sdcard/Download.
                    int lastIndex = path.lastIndexOf("/");
                    String dir = path.substring(0, lastIndex);
                    String text = etTitle.getText().toString().trim() + tvPostfix.getText().toString().trim();
                    if (!text.equals(title)) {
                        // The target is the directory joined with a name from getUniqueFileName
                        // for that directory, so it can differ from the typed text.
                        String renamePath = dir + "/" + DownloadActivityLauncher.getUniqueFileName(text, dir);
                        File file = new File(path);
                        boolean ret = file.renameTo(new File(renamePath));
                        // Records are updated only when renameTo returns true; a failed rename
                        // leaves the file and every record as they were.
                        if (ret) {
                            String fileType = FileUtils.getMediaType(path);
                            ContentResolver contentResolve = mContext.getContentResolver();
                            ContentValues v2 = new ContentValues();
                            // Private album rows are matched on the _data column by the old path.
                            // Only pic and video media types have a table here; other types skip
                            // this step.
                            if (fileType.equals("pic")) {
                                v2.put("_data",
                                        renamePath);
                                contentResolve
                                        .update(PrivateAlbumContract.Images.contentUri,
                                                v2,
                                                "_data=?",
                                                new String[]{path});
                            } else if (fileType.equals("video")) {
                                v2.put("_data",
                                        renamePath);
                                contentResolve
                                        .update(PrivateAlbumContract.Videos.contentUri,
                                                v2,
                                                "_data=?",
                                                new String[]{path});
                            }
                            // The download record and the media path are updated for every type
                            // once the rename succeeds.
                            DownloadProvider.getInstance().updateFilePath(path, renamePath);
                            ImageUtils.updateMediaPath(path, renamePath);
                        }
                    }
                }
            }
        });
        dialog.showWithDelay();
    }

    public void setRootMenuEnabled(boolean isEnabled) {
        if (rootMenu != null) {
            rootMenu.setRootMenuButtonEnable(isEnabled);
        }
    }

    /**
     * The warning is filled in with the number of ids passed. The dialog's single check box starts
     * checked, so files are deleted along with tasks unless the user unchecks it.
     */
    public void showDeleteDialog(final long... ids) {
        final int count = ids.length;
        String warning = String.format(mContext.getResources().getString(R.string.s_download_delete_item_warning), count);
        SmartDialog dialog = new SmartDialog(mContext);
        dialog.showDialogByType(3,
                warning,
                new String[]{mContext.getResources()
                        .getString(R.string.s_download_clean_deletefile)},
                new String[]{mContext.getResources().getString(
                        R.string.delete),
                        mContext.getResources().getString(
                                R.string.s_general_cancel)});
        dialog.setCheckedStates(new boolean[]{true}, true);
        dialog.setCloseListener(new SmartDialog.KSmartDialogListener() {
            // Stays false when the dialog reports null or empty checked states.
            private boolean deleteFile = false;

            @Override
            public void onDialogClosed(int action, boolean[] checkedStates) {
                if (checkedStates != null && checkedStates.length >= 1) {
                    deleteFile = checkedStates[0];
                }
                // Only action 0 deletes. A failure while building or sending the stats JSON is
                // swallowed, so reporting cannot block the deletion after it.
                if (action == 0) {
                    try {
                        JSONObject json = new JSONObject();
                        json.put("cnt", count);
                        json.put("delete_file", deleteFile ? 1 : 0);
                        UserBehaviorLogManager.reportWithLabel("file_download_manager", "delete_items", json.toString());
                    } catch (Exception e) {

                    }

                    downloadManager.deleteTasks(ids, deleteFile);
                }
            }

        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });
        dialog.showWithDelay();
    }

    /**
     * Both branches set the same icon text; only the enabled state and color differ. editButton is
     * assigned in setTitle, which must run first.
     */
    public void setEditButtonEnabled(boolean enabled) {
        if (enabled) {
            editButton.setEnabled(true);
            editButton.setText(R.string.iconfont_ktitle_edit);
            editButton.setTextColor(getResources().getColor(
                    R.color.ktitle_icon_color));
        } else {
            editButton.setEnabled(false);
            editButton.setText(R.string.iconfont_ktitle_edit);
            editButton.setTextColor(getResources().getColor(
                    R.color.ktitle_icon_unusable_color));
        }
    }

    @Override
    public void onPause() {
        // Also called from onDestroy and from the storage settings click.
        adapter.setObserving(false);
    }

    @Override
    public void onDestroy() {
        // The bus subscription is removed before anything else, so no delete or clear events reach
        // the adapter after destruction.
        RxBus.getInstance().removeSubscription(this);
        onPause();
        editButton.setOnClickListener(null);
    }

    @Override
    public boolean handleBackPressed() {
        boolean ret = false;
        if (editMode) {
            ret = true;
            exitEditMode();
        } else {
            ret = super.handleBackPressed();
        }
        return ret;
    }

    /**
     * The edit button is enabled exactly when the adapter has items. The lock tip is refreshed
     * only on the first call; if the list is empty then, this method does not refresh it later.
     */
    public void refreshEditState() {
        if (!adapter.isEmpty()) {
            setEditButtonEnabled(true);
        } else {
            setEditButtonEnabled(false);
        }
        if (firstLoad.compareAndSet(true, false)) {
            if (!adapter.isEmpty() && null != lockProtectionController) {
                lockProtectionController.refreshTip();
            }
        }
    }

    @Override
    public void onActivated() {
        // Activating the view always leaves any edit mode still on.
        if (editMode) {
            exitEditMode();
        }
    }

    public ExpandableListView getListView() {
        return listView;
    }

    public View getPopupTitle() {
        return popupTitle;
    }

    /**
     * Nothing happens without an adapter. While the title bar is sliding, the mode switch is
     * skipped but the lock tip is still refreshed.
     */
    public void enterEditMode() {
        if (adapter != null) {
            if (!titleAnimating) {
                // The order matters: the label is reset to select all before the bar shows, and
                // editMode is set before updateFootLayout reads it.
                setSelectItemText(true);
                showTitleBar();
                setRootMenuDeleteVisible(true);
                adapter.setSelectionMode(true);
                editMode = true;
                updateFootLayout();
            }
            if (null != lockProtectionController) {
                lockProtectionController.refreshTip();
            }
        }
    }

    public void exitEditMode() {
        // Unlike enterEditMode, this works without an adapter and only skips the selection-mode
        // switch.
        if (!titleAnimating) {
            hideTitleBar();
            setRootMenuDeleteVisible(false);
            if (adapter != null) {
                adapter.setSelectionMode(false);
            }
            editMode = false;
            updateFootLayout();
        }
    }

    @Override
    public void onResume() {
        adapter.setObserving(true);
        // When the lock is disabled, every lock protection view is hidden on each resume.
        if (BrowserModeUtil.isLockDisabled() && null != lockProtectionController) {
            lockProtectionController.hideAll();
        }
    }

    @Override
    public void onNavigateBack() {
        // Rebinds the activity title and action buttons through setTitle before observing again.
        setTitle((Activity) getContext());
        onResume();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (null != lockProtectionController) {
            lockProtectionController.hideTip();
        }
    }

    public void setLockProtectionController(
            LockProtectionController lockProtectionController) {
        // Only the first controller is kept; later calls are ignored.
        if (this.lockProtectionController == null) {
            this.lockProtectionController = lockProtectionController;
        }
    }

    /**
     * true shows select all and false shows select none. popupTitle must already exist, or
     * getPopupTitle returns null here.
     */
    public void setSelectItemText(boolean isShowAll) {
        Button leftButton = (Button) getPopupTitle().findViewById(R.id.left_button);
        if (isShowAll) {
            leftButton.setText(R.string.s_general_select_all);
        } else {
            leftButton.setText(R.string.s_general_select_none);
        }
    }

    @Override
    public void setTitle(final Activity activity) {
        // The edit, lock and setting views come from the activity, so the activity layout must
        // contain action_right, action_lock and action_setting.
        activity.setTitle(R.string.s_label_download);
        editButton = (IconFontTextView) activity.findViewById(R.id.action_right);
        editButton.setVisibility(View.VISIBLE);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enterEditMode();
                FileManagerStats.reportFileManagerSource(
                        (byte) 2,
                        (byte) 3);
            }
        });
        // The lock icon is made visible only while the lock is not disabled; it is never hidden
        // here.
        if (!BrowserModeUtil.isLockDisabled()) {
            activity.findViewById(R.id.action_lock).setVisibility(View.VISIBLE);
        }
        settingButton = (IconFontTextView) activity.findViewById(R.id.action_setting);
        settingButton.setVisibility(View.VISIBLE);
        settingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The setting button replaces the whole activity content with the download
                // settings layout.
                activity.setContentView(R.layout.setting_download_activity);
                FileManagerStats.reportFileManagerSource(
                        (byte) 13,
                        (byte) 3);
            }
        });
    }

    @Override
    public void setUp() {
        // Builds the list once, then starts the adapter observing.
        initListView();
        adapter.setObserving(true);
    }
}
