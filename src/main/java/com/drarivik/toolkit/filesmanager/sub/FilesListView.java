/*
 * Shows one category's files in a list, with a long-press menu (delete, share, rename), a
 * multi-select mode and a lock-protection prompt, and leaves file work to a FilesListPresenter.
 * setTitle stores the host activity and reads the category from its intent. setUp, which relies on
 * both, builds the presenter, list, adapter, selection bar and lock controller once, starts the
 * first load and subscribes to bus events. Results return through showFiles, onFilesDeleted,
 * onFileRenamed and showError, and bus events of type 1, 2 or 4 trigger a reload. The animating
 * flag blocks entering or leaving select mode while the title-bar animation runs.
 */
package com.drarivik.toolkit.filesmanager.sub;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.armorfly.premium.R;
import com.drarivik.browser.password.AppLockChangePasswordActivity;
import com.drarivik.browser.privatealbum.utils.ImageUtils;
import com.drarivik.browser.screen.BrowserActivity;
import com.drarivik.browser.screen.DownloadActions;
import com.drarivik.browser.stats.FileManagerStats;
import com.drarivik.browser.ui.TypefacedTextView;
import com.drarivik.browser.ui.smart.widget.SmartDialog;
import com.drarivik.browser.ui.smart.widget.SmartPopRootMenu;
import com.drarivik.browser.ui.smart.widget.SmartPopupWindow;
import com.drarivik.browser.utils.BrowserModeUtil;
import com.drarivik.browser.utils.ResUtils;
import com.drarivik.browser.utils.ScreenMetrics;
import com.drarivik.browser.view.IconFontTextView;
import com.drarivik.browser.view.LockProtectionController;
import com.drarivik.browser.view.LockProtectionDialog;
import com.drarivik.browser.view.LockTitleIcon;
import com.drarivik.browser.view.impl.KTitle;
import com.drarivik.download_refactor.dialog.BaseDownloadDialog;
import com.drarivik.download_refactor.DownloadActivityLauncher;
import com.drarivik.download_refactor.db.DownloadProvider;
import com.drarivik.toolkit.ToolkitContentView;
import com.drarivik.toolkit.filesmanager.data.FileEntry;
import com.drarivik.toolkit.filesmanager.rxbus.event.Event;
import com.drarivik.toolkit.filesmanager.widget.EmptyLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import rx.functions.Action1;

public class FilesListView extends ToolkitContentView implements FilesListContract.View {
    /**
     * The view's own copy of the last loaded list; list-view positions index into it.
     */
    private List<FileEntry> files;
    private String category = "other";
    private ListView listView;
    private FilesListAdapter adapter;
    private FilesListContract.Presenter presenter;
    private EmptyLayout emptyLayout;
    /**
     * While true, a tap toggles the row's checkbox and the long-press menu does not open.
     */
    private boolean selectMode;
    /**
     * Set by a long press so that the click following it is ignored; cleared by that click or when
     * the popup closes.
     */
    private boolean suppressClick;
    private IconFontTextView rightActionIcon;
    private View selectionBar;
    private SmartPopRootMenu rootMenu;
    /**
     * True during the 200 ms selection-bar animation; enterSelectMode and exitSelectMode do
     * nothing while it is set.
     */
    private boolean animating;
    private Activity activity;
    private LockProtectionController lockController3;
    /**
     * Becomes true on the first onPause; until then onResume skips super.onResume().
     */
    private boolean wasPaused = false;
    /**
     * Lets only the first showFiles send the open statistic; once set, onResume resends it, and
     * onDestroy clears it.
     */
    private boolean statsReported = false;

    public FilesListView(Context context) {
        this(context, null);
    }

    public FilesListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FilesListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void reportAction(byte filetype, byte actionId) {
        FileManagerStats.reportFileManagerDetail(filetype, actionId, (byte) 5, 0);
    }

    /**
     * Opens a popup with delete, share and rename for the long-pressed row; does nothing in select
     * mode.
     */
    private void showItemMenu(View view, int itemPosition) {
        if (selectMode) {
            return;
        }
        final byte fileType = FileManagerStats.mapFileType(category);
        reportAction(fileType, (byte) 4);
        final Integer[] actions;
        actions = new Integer[]{R.string.menu_text_delete, R.string.share, R.string.menu_text_rename};
        final SmartPopupWindow popupWindow = new SmartPopupWindow(getContext());
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                suppressClick = false;

            }
        });
        popupWindow.setItems(actions, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
                popupWindow.dismiss();
                // Each popup row carries its string resource id as a tag, and that id picks the
                // action below.
                int action = (Integer) v.getTag(R.id.tag_id);
                FileEntry file = files.get(itemPosition);
                // A row without a path does nothing.
                if (file == null || TextUtils.isEmpty(file.path)) {
                    return;
                }

                switch (action) {
                    case R.string.menu_text_delete:
                        // Deletion goes through the presenter; the row disappears in
                        // onFilesDeleted once it completes.
                        requestDelete(new String[]{file.path});
                        reportAction(fileType, (byte) 5);
                        break;
                    case R.string.menu_text_rename: {
                        showRenameDialog(file);
                        FileManagerStats.reportFileManagerDetail(FileManagerStats.mapFileType(category),
                                (byte) 6,
                                (byte) 5, 0);
                        break;
                    }
                    case R.string.share: {
                        DownloadActions.openFileWithPermission(file.path, 2);
                        reportAction(fileType, (byte) 8);
                        break;
                    }
                }

            }
        });
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        // Space from the item's top edge to the screen bottom. If it can't hold half the item plus
        // 50 dp per action, the popup is lifted above the item. For example, with a 120 px item, 3
        // actions and 2 px per dp the threshold is 60 + 300 = 360 px, so an item whose top is 300
        // px from the bottom gets offsetY -360, and otherwise -60.
        int v = ScreenMetrics.getDisplayHeight() - location[1];
        int offsetY = 0;
        if (v <= (view.getMeasuredHeight() / 2 + ScreenMetrics.dpToPx(actions.length * 50))) {
            offsetY = -(view.getMeasuredHeight() / 2 + ScreenMetrics.dpToPx(actions.length * 50));
        } else {
            offsetY = -view.getMeasuredHeight() / 2;
        }
        // Shifts the popup left by 217 dp minus the item's width.
        popupWindow.showAsDropDown(view,
                -ScreenMetrics.dpToPx(217.0F) + view.getMeasuredWidth()
                , offsetY);

    }


    /**
     * Shows a rename dialog titled with the current file name and its formatted size, which is 0
     * when the path is not an existing regular file.
     */
    private void showRenameDialog(FileEntry file) {
        final String path = file.path;
        String[] mBtnStrings = new String[]{ResUtils.getString(R.string.s_dialog_save),
                ResUtils.getString(R.string.cancel),};
        long fileSize = 0;
        File f = new File(path);
        if (f.exists() && f.isFile()) {
            fileSize = f.length();
        }
        // The file's own name is the display name.
        String title = f.getName();
        final String oldName = title;
        final SmartDialog dialog = new SmartDialog(activity);
        dialog.showDialogByType(19,
                title, new String[]{Formatter.formatFileSize(activity, fileSize)}, mBtnStrings);
        dialog.setConfirmOneEditDialogListener(new SmartDialog.ConfirmOneEditDialogListener() {
            @Override
            public void onConfirm(int position, EditText text, TypefacedTextView suffix, TextView tv, View tvLayout) {
                // Only button 0 (save) is handled here.
                if (position == 0) {//save
                    if (BaseDownloadDialog.validateTitleInput(FilesListView.this.mContext, text, tv, tvLayout)) {
                        dialog.dismissSafely();
                        //保存重命名操作;
                        int filePosition = path.lastIndexOf("/");
                        String destPath = path.substring(0, filePosition);
                        String newName = text.getText().toString().trim();
                        newName += (suffix.getText() + "").trim();
                        // An unchanged name sends no rename.
                        if (!newName.equals(oldName)) {
                            destPath += "/" + DownloadActivityLauncher.getUniqueFileName(newName, destPath);
                            // The presenter gets the full destination path and hands it back to
                            // onFileRenamed.
                            requestRename(path, destPath);
                        }

                    }
                }
            }
        });

        dialog.showWithDelay();
    }

    /**
     * Types 1, 2 and 4 all reload the list through presenter.stop(). Type 2 is what the presenter
     * posts after a delete, so any list view subscribed this way reloads. All other types are
     * ignored.
     */
    private void onEvent(Event data) {
        switch (data.type) {
            case 1:
            case 2:
                if (presenter != null) {
                    presenter.stop();
                }
                break;
            case 4:
                if (presenter != null) {
                    presenter.stop();
                }
                break;
            default:
                break;
        }
    }

    private void readCategoryFromIntent() {
        Bundle extras = activity.getIntent().getExtras();
        if (extras != null) {
            // A bundle without this key yields null; the title and empty icon then fall back to
            // their defaults.
            category = extras.getString("file_category_index");
        }
    }

    /**
     * Unknown or null categories get the others title.
     */
    private void updateTitle() {
        int title = R.string.s_label_others;
        //select title
        if (TextUtils.equals(category, "apk")) {
            title = R.string.s_label_apk;
        } else if (TextUtils.equals(category, "zip")) {
            title = R.string.s_label_rar;
        } else if (TextUtils.equals(category, "doc")) {
            title = R.string.s_label_documents;
        } else if (TextUtils.equals(category, "audio")) {
            title = R.string.s_label_music;
        } else if (TextUtils.equals(category, "other")) {
            title = R.string.s_label_others;
        } else if (TextUtils.equals(category, "offline_pages")) {
            title = R.string.s_lable_offline_pages;
        }
        activity.setTitle(title);

    }


    /**
     * Picks the empty-state icon by category; it is applied only once setUp has found emptyLayout.
     */
    private void updateEmptyIcon() {
        int icon = R.string.iconfont_download_file_icon;
        //select icon
        if (TextUtils.equals(category, "apk")) {
            icon = R.string.iconfont_download_apk_icon;
        } else if (TextUtils.equals(category, "zip")) {
            icon = R.string.iconfont_download_zip_icon;
        } else if (TextUtils.equals(category, "doc")) {
            icon = R.string.iconfont_download_doc_icon;
        } else if (TextUtils.equals(category, "audio")) {
            icon = R.string.iconfont_download_audio_icon;
        } else if (TextUtils.equals(category, "other")) {
            icon = R.string.iconfont_download_file_icon;
        } else if (TextUtils.equals(category, "offline_pages")) {
            icon = R.string.iconfont_download_offline_pages;
        }
        if (emptyLayout != null) {
            emptyLayout.setNoFilesResId(icon);
        }
    }

    @Override
    public void setPresenter(FilesListContract.Presenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void setTitle(Activity hostActivity) {
        // Must run before setUp, which creates the presenter with the category read here and
        // inflates the selection bar through activity.
        activity = hostActivity;
        readCategoryFromIntent();
        updateTitle();
        //edit
        rightActionIcon = (IconFontTextView) hostActivity.findViewById(R.id.action_right);
        rightActionIcon.setVisibility(VISIBLE);
        rightActionIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // enterSelectMode does nothing until setUp has created the adapter.
                enterSelectMode();
                reportAction(FileManagerStats.mapFileType(category), (byte) 2);
            }
        });
        KTitle kTitle = (KTitle) hostActivity.findViewById(R.id.k_title);
        kTitle.setOnClickBack(new KTitle.OnClickBackListener() {
            @Override
            public void onClickBack() {
                reportAction(FileManagerStats.mapFileType(category), (byte) 11);
            }
        });
    }

    @Override
    public void showError() {
        if (emptyLayout != null) {
            // The status code is EmptyLayout's own; it is used when a load yields no files.
            emptyLayout.setEmptyStatus(1003);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        wasPaused = true;
    }

    @Override
    public void onDestroy() {
        // Resets the one-shot flags, then tears down the presenter in this order: bus
        // subscriptions, tracked operations, and finally the view reference, so any late result is
        // ignored.
        statsReported = false;
        wasPaused = false;
        rightActionIcon.setOnClickListener(null);
        if (presenter != null) {
            presenter.unsubscribeAll();
            presenter.destroy();
            presenter.start();
        }
    }

    @Override
    public boolean handleBackPressed() {
        boolean handled = false;
        // Back first leaves select mode and is consumed; only outside select mode does the base
        // class handle it.
        if (selectMode) {
            exitSelectMode();
            handled = true;
        }
        if (!handled) {
            handled = super.handleBackPressed();
        }
        return handled;
    }

    public void enterSelectMode() {
        // Requires setUp (adapter set) and no running animation. A non-null adapter also means
        // initSelectionBar has run, which setSelectItemText needs.
        if (adapter == null || animating) {
            return;
        }
        selectMode = true;
        // Resets the left button to select all, since hiding the bar last set it to select none.
        setSelectItemText(true);
        showSelectionBar();
        setRootMenuDeleteVisible(true);
        if (adapter != null) {
            adapter.setSelectMode(true);
        }
    }

    public void exitSelectMode() {
        // Has no effect while the bar is still animating.
        if (animating) {
            return;
        }
        selectMode = false;
        hideSelectionBar();
        setRootMenuDeleteVisible(false);
        if (adapter != null) {
            adapter.setSelectMode(false);
        }
    }

    public void updateEditState() {
        // Requires the adapter; the edit icon is disabled whenever the list is empty, for example
        // after the last file is deleted.
        if (!adapter.isEmpty()) {
            setEditEnabled(true);
        } else {
            setEditEnabled(false);
        }
    }

    private void initSelectionBar() {
        // Built once; later calls return early.
        if (selectionBar != null) {
            return;
        }
        FrameLayout top_frame = (FrameLayout) ((Activity) getContext())
                .findViewById(R.id.top_frame);
        selectionBar = LayoutInflater.from(activity).inflate(
                R.layout.k_popup_title, null);

        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                activity.getResources().getDimensionPixelSize(
                        R.dimen.activity_title_height));

        // Added to the activity's top_frame at title-bar height, and hidden until select mode
        // starts.
        top_frame.addView(selectionBar, param);

        Button left_button = (Button) selectionBar.findViewById(R.id.left_button);
        left_button.setText(R.string.s_general_select_all);
        left_button.setOnClickListener(new SelectAllClickListener());

        TextView right_button = (TextView) selectionBar.findViewById(R.id.right_button);
        right_button.setText(R.string.s_general_done);
        right_button.setOnClickListener(new DoneClickListener());
        selectionBar.setVisibility(View.GONE);
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // 0x24 is 36, the request code setUp registers; a cancelled result for it sets result 4097
        // on the host activity.
        if (resultCode == Activity.RESULT_CANCELED && requestCode == 0x24) {
            ((Activity) getContext()).setResult(4097);
        }
        super.handleActivityResult(requestCode, resultCode, data);
    }

    private void showRootMenu() {
        if (rootMenu != null) {
            rootMenu.setVisibility(VISIBLE);
            rootMenu.setRootMenuButtonText(R.string.s_general_del);
            rootMenu.setKRootMenuListener(new DeleteMenuListener());
            // The delete button starts disabled each time the menu appears; setRootMenuEnabled
            // turns it on.
            rootMenu.setRootMenuButtonEnable(false);
            rootMenu.slideIn();
        }
    }

    private void hideRootMenu() {
        if (rootMenu != null) {
            rootMenu.slideOut();
        }
    }

    private void showSelectionBar() {
        if (selectionBar != null) {
            selectionBar.setVisibility(View.VISIBLE);
            // A translation of 0 means the bar sits in place, as on the first show, so it is first
            // moved up one title height to slide in from above. After hideSelectionBar it is
            // already up there.
            if (selectionBar.getTranslationY() == 0) {
                selectionBar.setTranslationY(-mContext.getResources().
                        getDimensionPixelSize(R.dimen.activity_title_height));
            }
            selectionBar.animate().translationY(0).setDuration(200)
                    .setListener(new AnimatorListenerAdapter() {

                        @Override
                        public void onAnimationStart(Animator animation) {
                            animating = true;
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            animating = false;
                        }

                    }).start();
        }
    }

    private void setRootMenuDeleteVisible(boolean b) {
        if (b) {
            showRootMenu();
        } else {
            hideRootMenu();
        }
    }

    private void hideSelectionBar() {
        if (selectionBar != null) {
            selectionBar
                    .animate()
                    .translationY(
                            -mContext
                                    .getResources()
                                    .getDimensionPixelSize(
                                            R.dimen.activity_title_height))
                    .setDuration(200).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Hiding leaves the bar shifted up rather than GONE, and switches the left
                    // label to select none.
                    super.onAnimationEnd(animation);
                    animating = false;
                    setSelectItemText(false);
                }

                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    animating = true;
                }

            }).start();
        }
    }


    public void setSelectItemText(boolean isSelectAll) {
        // selectionBar must already exist; setUp creates it.
        Button tv = (Button) selectionBar.findViewById(R.id.left_button);
        if (isSelectAll) {
            tv.setText(R.string.s_general_select_all);
        } else {
            tv.setText(R.string.s_general_select_none);
        }
    }

    public void setEditEnabled(boolean enabled) {
        // The edit icon stays visible either way; only its enabled state and colour change.
        rightActionIcon.setVisibility(VISIBLE);
        if (enabled) {
            rightActionIcon.setEnabled(true);
            rightActionIcon.setText(R.string.iconfont_ktitle_edit);
            rightActionIcon.setTextColor(getResources().getColor(R.color.ktitle_icon_color));
        } else {
            rightActionIcon.setEnabled(false);
            rightActionIcon.setText(R.string.iconfont_ktitle_edit);
            rightActionIcon.setTextColor(getResources().getColor(R.color.ktitle_icon_unusable_color));
        }
    }

    public void showLoading() {
        if (emptyLayout != null) {
            emptyLayout.setEmptyStatus(1002);
        }
    }

    @Override
    public void onFilesDeleted(String... path) {
        if (adapter != null) {
            adapter.removeFiles(path);
            updateEditState();
        }
    }

    @Override
    public void onSelectionChanged() {
        if (emptyLayout != null) {
            emptyLayout.hide();
        }
    }

    @Override
    public void onFileRenamed(String oldPath, String newPath) {
        if (adapter != null) {
            adapter.renameFile(oldPath, newPath);
        }
        DownloadProvider.getInstance().updateFilePath(oldPath, newPath);
        ImageUtils.updateMediaPath(oldPath, newPath);
    }

    @Override
    public void showFiles(List<FileEntry> files) {
        // Copies into the view's own list so that item positions used by the click handlers and
        // the menu match what was last shown.
        if (this.files == null)
            this.files = new ArrayList<>();
        else
            this.files.clear();
        this.files.addAll(files);
        // The lock tip is refreshed only when there are files to protect.
        if (lockController3 != null && this.files.size() > 0) {
            lockController3.refreshTip();
        }

        if (adapter != null) {
            adapter.setFiles(files);
        }
        updateEditState();
        // The first result in this lifetime sends the open statistic with the file count.
        if (!statsReported) {
            statsReported = true;
            FileManagerStats.reportFileManagerDetail(FileManagerStats.mapFileType(category),
                    (byte) 1, (byte) 5,
                    files != null ? files.size() : 0);
        }
    }

    @Override
    public void setUp() {
        // Everything below runs once, with adapter serving as the set-up flag; later calls only
        // refresh the edit state and the request code.
        if (adapter == null) {
            // attachView calls setPresenter, so presenter is set before presenter.stop() below.
            new FilesListPresenter(category).attachView(this);
            emptyLayout = (EmptyLayout) findViewById(R.id.empty_layout);
            updateEmptyIcon();
            rootMenu = (SmartPopRootMenu) this.findViewById(R.id.rootmenu_bar);
            rootMenu.setRootLayoutBackground(R.drawable.bottom_menu_active_bg);
            listView = (ListView) findViewById(R.id.list_files);
            // Stays empty until the first load arrives in showFiles.
            files = new ArrayList<>();
            adapter = new FilesListAdapter(this, files, category);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Consumes the click that follows a long press.
                    if (suppressClick) {
                        suppressClick = false;
                        return;
                    }
                    if (files == null || files.size() == 0) {
                        return;
                    }
                    // In select mode a tap toggles the row's checkbox instead of opening the file.
                    if (selectMode) {
                        CheckBox checkBox = (CheckBox) view.findViewById(R.id.check_box);
                        checkBox.setChecked(!checkBox.isChecked());
                    } else {
                        FileEntry file = files.get(position);
                        if (!TextUtils.isEmpty(file.path)) {
                            if (TextUtils.equals(category, "offline_pages")) {
                                Intent i = new Intent(activity, BrowserActivity.class);
                                i.setAction("com.drarivik.intent.action.action_open_offline_page");
                                i.setData(Uri.parse("file:///" + file.path));
                                activity.startActivity(i);
                            } else {
                                DownloadActions.openFileWithPermission(file.path, 1);
                            }
                        }
                        reportAction(FileManagerStats.mapFileType(category), (byte) 12);
                    }
                }
            });
            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    // Returning false leaves the gesture unconsumed; suppressClick drops the click
                    // that may follow.
                    suppressClick = true;
                    showItemMenu(view, position);
                    return false;
                }
            });

            initSelectionBar();
            // The loading state stays until the first result or error arrives.
            showLoading();
            // Starts the first load.
            presenter.stop();
            // Bus events go to onEvent, which may reload the list.
            presenter.subscribe(Event.class, new Action1<Event>() {
                @Override
                public void call(Event data) {
                    onEvent(data);
                }
            });


            LockProtectionDialog dialog = (LockProtectionDialog) findViewById(R.id.lock_protection);
            LockTitleIcon icon = (LockTitleIcon) ((Activity) getContext()).findViewById(R.id.action_lock);

            // The controller's prompt action opens password setup (request 22) only when no
            // app-lock password exists, and reports the action either way.
            lockController3 = new LockProtectionController("fileslist_lock_wizard_showed",
                    icon, dialog, new LockProtectionController.OnClickListener() {
                @Override
                public void onAction() {
                    if (!BrowserModeUtil.hasAppLockPassword()) {
                        Intent intent = new Intent(FilesListView.this.getContext(), AppLockChangePasswordActivity.class);
                        ((Activity) FilesListView.this.getContext()).startActivityForResult(intent, 22);
                    }
                    FileManagerStats.reportFileManagerDetail(FileManagerStats.mapFileType(category),
                            (byte) 7,
                            (byte) 5,
                            0);
                }
            });
        }
        updateEditState();
        // Registers 36, the code that handleActivityResult checks as 0x24.
        setRequestCode(36);
    }

    public void setRootMenuEnabled(boolean enable) {
        if (rootMenu != null) {
            rootMenu.setRootMenuButtonEnable(enable);
            rootMenu.setRootLayoutActivated(enable);
        }
    }

    /**
     * presenter is null before setUp, so requests made then are dropped.
     */
    public void requestDelete(String... paths) {
        if (presenter != null) {
            presenter.deleteFiles(paths);
        }
    }

    public void requestRename(String oldPath, String newPath) {
        if (presenter != null) {
            presenter.renameFile(oldPath, newPath);
        }
    }

    @Override
    public void onResume() {
        // super.onResume runs only once a pause has happened, so the first resume after creation
        // skips it.
        if (wasPaused) {
            super.onResume();
        }
        // With a password already set, the lock prompts are hidden.
        if (BrowserModeUtil.hasAppLockPassword() && lockController3 != null) {
            lockController3.hideAll();
        }
        // Each resume after the first load resends the open statistic with the current count.
        if (statsReported) {
            FileManagerStats.reportFileManagerDetail(FileManagerStats.mapFileType(category),
                    (byte) 1, (byte) 5,
                    files != null ? files.size() : 0);
        }
    }

    private class DoneClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            exitSelectMode();

        }
    }

    private class SelectAllClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Button tv = (Button) v;
            String text = tv.getText().toString();
            // The toggle is chosen by the button's current text, so the label must stay in step
            // with setSelectItemText.
            if (text.equals(activity.getResources().getString(R.string.s_general_select_all))) {
                adapter.selectAll();
                setSelectItemText(false);
            } else if (text.equals(activity.getResources().getString(R.string.s_general_select_none))) {
                adapter.deselectAll();
                setSelectItemText(true);
            }
        }
    }

    private class DeleteMenuListener implements SmartPopRootMenu.KRootMenuListener {

        @Override
        public void onCleanClick(int size) {
            adapter.deleteSelected();
            reportAction(FileManagerStats.mapFileType(category), (byte) 3);

        }
    }
}
