/*
 * A folder browser for choosing the download save directory, starting from the intent extra
 * key_choose_download_path. setUp wires the list and the check button, then calls initFromIntent,
 * which stores the start path as both the current and the initial path and takes a root title from
 * a matching storage volume. Tapping a row descends into that subfolder, and handleBackPressed
 * climbs one separator level at a time until it reaches the initial path. The check button
 * verifies the directory with DownloadTitleUtils.ensureDirectory, then saves it to preferences and
 * hands it back through the activity intent.
 */
package com.drarivik.toolkit;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.armorfly.premium.R;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.browser.model.impl.manager.UserBehaviorLogManager;
import com.drarivik.browser.ui.smart.widget.SmartDialog;
import com.drarivik.browser.utils.DeviceUtils;
import com.drarivik.download_refactor.DownloadException;
import com.drarivik.download_refactor.DownloadTitleUtils;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * 自定义存储路径控件
 * 
 */
public class DownloadSaveStorageView extends ToolkitContentView implements
		View.OnClickListener, AdapterView.OnItemClickListener {
	private ListView folderList;
	private FolderAdapter folderAdapter;
	/**
	 * Cleared by finishWithResult; while it is false, handleBackPressed returns false and leaves
	 * the back press to the host.
	 */
	private boolean isActive = true; // 是否继续执行
	/**
	 * Last title passed to setTitle(String); it stays null until the first folder loads, and
	 * setTitle(Activity) then shows an empty title.
	 */
	private String title; // 点击文件夹时的标题

	/**
	 * Fixed start folder; back navigation stops here instead of climbing above it.
	 */
	private String initialPath;
	private String currentPath; // 当前路径
	/**
	 * Set only when a storage volume's path ends with the start path; loadFolder compares against
	 * it to show the volume's display name instead of the folder name.
	 */
	private String rootPath; // 根路径
	private String rootTitle; // 根路径下标题

	public DownloadSaveStorageView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public DownloadSaveStorageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DownloadSaveStorageView(Context context) {
		super(context);
	}

	@Override
	public void setTitle(Activity activity) {
		if (title == null) {
			activity.setTitle("");
		} else {
			activity.setTitle(title);
		}
	}

	// 设置有路径的文件夹界面的标题
	void setTitle(String newTitle) {
		// Stores the title so setTitle(Activity) can show it again later, and applies it to the
		// activity right away; a null or empty title becomes an empty string.
		title = newTitle;
		if (!TextUtils.isEmpty(newTitle)) {
			((Activity) mContext).setTitle(newTitle);
		} else {
			((Activity) mContext).setTitle("");
		}
	}

	@Override
	public void setUp() {
		folderAdapter = new FolderAdapter();
		folderList = (ListView) findViewById(R.id.download_folder_list);
		folderList.setAdapter(folderAdapter);
		folderList.setOnItemClickListener(this);
		Button btnCheck = (Button) findViewById(R.id.btn_check_this_folder);
		btnCheck.setOnClickListener(this);

		initFromIntent();
	}

	private void initFromIntent() {
		Intent intent = ((Activity) getContext()).getIntent();
		String path = intent.getStringExtra("key_choose_download_path");
		currentPath = path;
		initialPath = path;
		if (!TextUtils.isEmpty(currentPath)) {
			// Each matching volume overwrites rootPath and rootTitle, so the last match in
			// getStorageInfos order wins; rootPath takes the start path, not the volume path.
			for (DeviceUtils.StorageInfo storageInfo : DeviceUtils.getStorageInfos(mContext)) {
				if (storageInfo.getPath().endsWith(path)) {
					rootPath = path;
					rootTitle = storageInfo.getDisplayName(mContext);
				}
			}
			loadFolder(path);
		}
	}

	private void loadFolder(String path) {
		if (!TextUtils.isEmpty(path)) {
			List<FolderItem> listFolders = listFolders(path);
			if (listFolders != null) {
				// The root shows the volume's display name, and any deeper folder shows the
				// segment after its last separator, e.g. /storage/emulated/0/Download is titled
				// Download.
				if (rootPath.equals(path)) {
					setTitle(rootTitle);
				} else {
					setTitle(currentPath.substring(currentPath
							.lastIndexOf(File.separatorChar) + 1));
				}
				folderAdapter.setItems(listFolders);
			}
		}
	}

	/**
	 * Always returns a list, which is empty when the path does not exist or listFiles returns
	 * null, for example when the directory cannot be read.
	 */
	private List<FolderItem> listFolders(String path) {
		List<FolderItem> items = new ArrayList<FolderItem>();
		final File dir = new File(path);
		if (dir.exists()) {
			File[] listFiles = dir.listFiles();
			if (listFiles != null) {
				for (File file : listFiles) {
					// Keeps only visible subdirectories and drops lost+found, so plain files never
					// appear as choices.
					if (file.isDirectory()
							&& !file.getName().equals("lost+found")
							&& !file.isHidden()) {
						FolderItem item = new FolderItem();
						item.setPath(file.getAbsolutePath());
						item.setName(file.getName());
						items.add(item);
					}
				}
				Configuration conf = mContext.getResources().getConfiguration();
				final Locale locale = conf.locale;
				// Sorting with the locale's Collator orders names by the current language's rules
				// rather than by raw character codes.
				final Collator collator = Collator.getInstance(locale);
				Collections.sort(items, new Comparator<FolderItem>() {
					@Override
					public int compare(FolderItem object1, FolderItem object2) {
						String compareString1 = object1.getName();
						String compareString2 = object2.getName();
						return collator.compare(compareString1, compareString2);
					}
				});
			}
		}
		return items;
	}

	private void confirmSave() {
		// The path is saved first; finishWithResult then clears isActive before onBackPressed
		// runs, so any later handleBackPressed call returns false.
		PrefSettingsModel.getInstance().saveDownloadFilePath(currentPath);

		finishWithResult();
		UserBehaviorLogManager.report("62", "1");
		((Activity)mContext).onBackPressed();
		if (PrefSettingsModel.getInstance().isNeedShowDownloadConfirm()) {
		}
	}

	/**
	 * show the dialog to notify the user the current folder has no Maximum
	 * Permissions.
	 */
	private void showMissingPermissionDialog() {
		// Closing through the single return button and cancelling both report the same event,
		// labelled with the current path.
		SmartDialog dialog = new SmartDialog(mContext);
		String btnTextlist[] = { mContext
				.getString(R.string.btn_download_return) };
		dialog.showDialogByType(0,
				mContext.getString(R.string.download_save_folder_miss_permission),
				null, btnTextlist);
		dialog.setCloseListener(new SmartDialog.KSmartDialogListener() {
			@Override
			public void onDialogClosed(int which, boolean[] checkState) {
				UserBehaviorLogManager
						.reportWithLabel("70", "4",
								currentPath);
			}
		});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				UserBehaviorLogManager
						.reportWithLabel("70", "4",
								currentPath);
			}
		});
		dialog.showWithDelay();
	}

	private void finishWithResult() {
		isActive = false;
		// The chosen path goes under key_save_file_result on a new intent that replaces the
		// activity's intent.
		Intent intent = new Intent();
		intent.putExtra("key_save_file_result", currentPath);
		((Activity) mContext).setIntent(intent);
	}

	@Override
	public boolean handleBackPressed() {
		if (!isActive) {
			return isActive;
		}

		// At the start folder, back is not consumed, so the host can leave the screen.
		if (TextUtils.equals(currentPath, initialPath)) {
			if (PrefSettingsModel.getInstance().isNeedShowDownloadConfirm()) {
		}
			return false;
		}

		// Drops the last path segment, e.g. /storage/emulated/0/Download/Music becomes
		// /storage/emulated/0/Download, then reloads that folder.
		currentPath = currentPath.substring(0,
				currentPath.lastIndexOf(File.separator));
		loadFolder(currentPath);
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_check_this_folder:
			boolean hasPermission = false;
			try {
				// The returned boolean decides between saving and the warning dialog; a
				// DownloadException leaves hasPermission false, so a failure also shows the
				// missing-permission dialog.
				hasPermission = DownloadTitleUtils.ensureDirectory(currentPath,
						null, true);
			} catch (DownloadException e) {
				e.printStackTrace();
			}
			if (hasPermission) {
				confirmSave();
			} else {
				showMissingPermissionDialog();
			}
			break;
		}
	}

	class FolderAdapter extends BaseAdapter {

		List<FolderItem> items;

		/**
		 * Returns null while no items have been set; otherwise an out-of-range position throws
		 * from List.get.
		 */
		public FolderItem getItemAt(int position) {
			return items != null ? items.get(position) : null;
		}

		public void setItems(List<FolderItem> items) {
			this.items = items;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return items != null ? items.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return getItemAt(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			// Inflates a row only when there is no recycled view to reuse.
			if (convertView == null) {
				view = LayoutInflater.from(mContext).inflate(
                        R.layout.choose_save_path_item, null);
			}
			TextView textView = (TextView) view.findViewById(R.id.folder_name);
			textView.setBackgroundColor(0x00FFFFFF);
			FolderItem item = getItemAt(position);

			textView.setText(item.getName());
			return view;
		}
	}

	class FolderItem {
		String path, name;

		public String getPath() {
			return path;
		}

		public void setPath(String path) {
			this.path = path;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Descends into the tapped folder, so currentPath now differs from initialPath and back
		// climbs again.
		FolderItem item = folderAdapter.getItemAt(position);
		currentPath = item.getPath();
		loadFolder(currentPath);
	}

}
