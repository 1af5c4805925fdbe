/*
 * Shows internal and external storage as download locations, each with its free and total size.
 * Tapping internal opens a location picker for a result, and tapping external asks for
 * confirmation. On confirm, downloads move to the external download folder, a hidden one in
 * private mode. lastPath keeps the storage directory seen at the last onResume, so the picker
 * result and the dialog can report whether the location changed.
 */
package com.drarivik.toolkit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.format.Formatter;
import android.util.AttributeSet;
import android.view.View;

import com.armorfly.premium.R;
import com.drarivik.browser.privatealbum.LocationSelectionActivity;
import com.drarivik.browser.privatealbum.utils.AlbumStorage;
import com.drarivik.browser.privatealbum.utils.StoragePaths;
import com.drarivik.browser.stats.DownloadLocationStats;
import com.drarivik.browser.ui.smart.widget.SmartDialog;
import com.drarivik.browser.utils.BrowserModeUtil;
import com.drarivik.browser.view.impl.KButtonItem;
import com.drarivik.download_refactor.PathUtil;

public class DownloadLocationSettingView extends ToolkitContentView implements
        View.OnClickListener {

    private KButtonItem internalButton;
    private KButtonItem externalButton;

    /**
     * Used as both sizes when a storage path is empty, giving a summary with "0 GB" free of "0
     * GB".
     */
    private static String zeroSize = "0 GB";
    /**
     * Field initializers run after the superclass constructor, so getContext already returns the
     * view's context here.
     */
    private Context context = getContext();
    private String lastPath = "";

    public DownloadLocationSettingView(Context context) {
        super(context);
    }

    public DownloadLocationSettingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DownloadLocationSettingView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode,
            Intent data) {
        super.handleActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        // Matches the request code passed to startActivityForResult in onClick; report 8 is sent
        // when the storage directory equals lastPath, and 9 when it differs.
        case 34:

            if (lastPath.equals(AlbumStorage.getStorageDir())) {
                DownloadLocationStats.reportDownloadLocation(
                        8,
                        DownloadLocationStats.getLocationType(lastPath,
                                AlbumStorage.getStorageDir()));
            } else {
                DownloadLocationStats.reportDownloadLocation(
                        9,
                        DownloadLocationStats.getLocationType(lastPath,
                                AlbumStorage.getStorageDir()));
            }
            break;
        }

    }

    @Override
    public void onResume() {

        // 设置内置选项
        String size = zeroSize;
        String leftSize = zeroSize;
        // An empty path means the storage is not present, and the sizes stay at zeroSize.
        String inPath = PathUtil.getStoragePath(context, true);
        if (!inPath.equals("")) {
            size = Formatter.formatFileSize(context, PathUtil.getTotalSize(inPath));
            leftSize = Formatter.formatFileSize(context, PathUtil.getAvailableSize(inPath));
        }
        // The summary format takes the free size first and the total size second.
        String inSummary = String.format(
                context.getString(R.string.setting_download_location_summary),
                leftSize, size);
        internalButton.setSummary(inSummary);

        // 设置外置选项
        String exPath = PathUtil.getStoragePath(context, false);
        // The external branch sets both sizes in every case, so no value carries over from the
        // internal storage above.
        if (!exPath.equals("")) {
            size = Formatter.formatFileSize(context, PathUtil
                    .getTotalSize(exPath));
            leftSize = Formatter.formatFileSize(context, PathUtil
                    .getAvailableSize(exPath));
        } else {
            leftSize = zeroSize;
            size = zeroSize;
        }
        String exSummary = String.format(
                context.getString(R.string.setting_download_location_summary),
                leftSize, size);
        externalButton.setSummary(exSummary);

        // Stores the directory after the summaries are built. The picker result and the dialog
        // later compare against this value.
        lastPath = AlbumStorage.getStorageDir();
    }

    /**
     * Type 2 is external and type 1 internal; any other type leaves the dialog body empty and is
     * handled like external when the dialog closes.
     */
    private void showLocationDialog(final int type) {
        String title = context
                .getString(R.string.setting_download_location_dialog_title);
        String content = "";

        switch (type) {
        case 2:
            content = context
                    .getString(R.string.setting_download_location_dialog_content_external);

            DownloadLocationStats.reportDownloadLocation(5, 0);
            break;
        case 1:
            content = context
                    .getString(R.string.setting_download_location_dialog_content_internal);
            break;
        }
        final String buttonText = context
                .getString(R.string.s_general_cancel);
        final String buttonText1 = context
                .getString(R.string.s_general_ok);

        final SmartDialog dialog = new SmartDialog(context);
        // OK is at index 0 and cancel at index 1, which is why onDialogClosed treats which 0 as
        // confirm and 1 as cancel.
        String[] items = new String[] { buttonText1, buttonText };
        dialog.setPresetTitle(title);
        dialog.showDialogByType(9, content,
                null, items);

        dialog.setCloseListener(new SmartDialog.KSmartDialogListener() {

            @Override
            public void onDialogClosed(int which, boolean[] checkedItem) {

                boolean isFromInternal = (type == 1);
                if (which == 0) {

                    // Only the external choice changes the download folder here, picking the
                    // hidden external path in private mode and the normal one otherwise.
                    if (!isFromInternal) {

                        AlbumStorage
                                .setupDownloadFolder(BrowserModeUtil.isPrivateMode() ? StoragePaths
                                        .getExternalHiddenDownloadPath()
                                        : StoragePaths
                                                .getExternalDownloadPath());
                    }
                    ((Activity) context).onBackPressed();
                    // Reported after the folder change, so the location type compares the old
                    // lastPath with the new storage directory.
                    DownloadLocationStats.reportDownloadLocation(isFromInternal ? 3 : 6,
                            DownloadLocationStats.getLocationType(lastPath,
                                    AlbumStorage.getStorageDir()));

                } else if (1 == which) {
                    // Cancel only closes the dialog and reports it, and the download folder stays
                    // as it was.
                    dialog.dismissSafely();
                    DownloadLocationStats.reportDownloadLocation(isFromInternal ? 4 : 7, 0);
                }
            }
        });
        dialog.showWithDelay();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.internal: // 点击内置选项处理
            DownloadLocationStats.reportDownloadLocation(2, 0);
            Intent intent = new Intent(getContext(),
                    LocationSelectionActivity.class);
            Activity activity = (Activity) getContext();
            activity.startActivityForResult(intent, 34);
            break;
        case R.id.external: // 点击外置选项处理
            showLocationDialog(2);
            break;
        }

    }

    @Override
    public void setTitle(Activity activity) {
        activity.setTitle(R.string.setting_download_location_select_title);
    }

    @Override
    public void setUp() {

        internalButton = (KButtonItem) findViewById(R.id.internal);
        externalButton = (KButtonItem) findViewById(R.id.external);
        internalButton.setOnClickListener(this);
        externalButton.setOnClickListener(this);
        internalButton.setIsSummaryVisible(true);
        externalButton.setIsSummaryVisible(true);
        // Fills both summaries and lastPath right away instead of waiting for the first onResume.
        onResume();
    }

}
